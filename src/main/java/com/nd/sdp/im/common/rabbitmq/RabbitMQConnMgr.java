/*
 * Opens RabbitMQ channels, declares exchanges, queues and bindings on them, publishes byte
 * payloads and passes deliveries to a caller-supplied hook. Producers register a Declaration with
 * declare, or with the legacy bind. The first publish to an exchange then makes ChannelPool build
 * and cache a channel from that registration; with no registration it uses an exchange and queue
 * of the same name. Consumers call consume, which opens a channel per queue, declares and binds
 * the topology, and routes each delivery through HookConsumer to the ConsumerHook with manual
 * acknowledgement. Every channel here gets its own connection from the shared ConnectionFactory,
 * which the constructor sets to recover automatically.
 */
package com.nd.sdp.im.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQConnMgr {
    private static Logger log = LoggerFactory.getLogger(RabbitMQConnMgr.class);

    private ConnectionFactory connectionFactory;
    /**
     * Holds the consuming channel per queue name; a later consume for the same queue replaces the
     * entry, and only the synchronized consume methods write it.
     */
    private Map<String, Channel> consumingChannelMap;
    private ChannelPool channelPool;
    /**
     * Package-private so ChannelPool can read it; keyed by exchange name, one Declaration per
     * exchange, and a later declare for the same exchange replaces the earlier one.
     */
    Map<String, Declaration> exchangeDeclarationMap;
    /**
     * Parsed once from the comma-separated string given to the constructor and passed to every
     * newConnection call.
     */
    private Address[] addrs;
    @Deprecated
    private Map<String, String> bindingMap;
    
    public interface ConsumerHook {
        /**
         * Receives the channel and delivery tag as well as the body, because consumers start with
         * automatic acknowledgement off and the hook must ack or reject on that channel itself.
         */
        public void handleDelivery(Channel channel, long tag, byte[] body) throws IOException;
    }

    public RabbitMQConnMgr(ConnectionFactory connectionFactory, String addrs) {
        this.connectionFactory = connectionFactory;
        this.connectionFactory.setAutomaticRecoveryEnabled(true);
        // Every connection created later inherits these settings; the shared executor runs
        // consumer callbacks on a fixed pool of twice the processor count plus one, e.g. 9 threads
        // on 4 cores.
        this.connectionFactory.setSharedExecutor(
              Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2 + 1));
        this.addrs = Address.parseAddresses(addrs);
        consumingChannelMap = new HashMap<String, Channel>();
        channelPool = new ChannelPool();
        exchangeDeclarationMap = new ConcurrentHashMap<String, Declaration>();
        bindingMap = new HashMap<String, String>();
    }

    /**
     * Only records the declaration and touches no broker; ChannelPool reads it on the first
     * publish to that exchange, so a declare after that publish does not change the already cached
     * channel.
     */
    public synchronized boolean declare(Declaration declaration) {
        if (declaration == null || declaration.getExchange() == null) {
            return false;
        }
        exchangeDeclarationMap.put(declaration.getExchange(), declaration);
        return true;
    }

    /**
     * Reports failure as false rather than throwing: a missing queue, a null declaration (which
     * fails inside the try) or any broker error is logged and gives false.
     */
    public synchronized boolean consume(Declaration declaration, int qos, ConsumerHook hook) {
        try {
            if (declaration.getQueue() == null) {
                log.error("invalid consuming declaration:{}", declaration.toString());
                return false;
            }
            Channel channel = createChannel(declaration);
            // Prefetch limit: the broker stops sending on this channel once qos messages are
            // unacknowledged.
            channel.basicQos(qos);
            // autoAck is false, so each message stays unacknowledged until the hook acks it with
            // the tag it receives.
            channel.basicConsume(declaration.getQueue(), false, new HookConsumer(channel, hook));
            consumingChannelMap.remove(declaration.getQueue());
            consumingChannelMap.put(declaration.getQueue(), channel);
        } catch (Exception e) {
            log.error(e.getMessage());
            log.error(ExceptionUtils.getFullStackTrace(e));
            return false;
        }

        return true;
    }

    /**
     * Creates one channel per exchange on first use and keeps it for the life of the manager.
     * Nothing removes it. One thread at a time looks up or creates, so an exchange gets one channel.
     */
    class ChannelPool {
        private Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();

        public ChannelPool() {

        }

        /**
         * Synchronized, so concurrent first publishes to one exchange still create just one
         * channel. Lookup order: cached channel, then an exchange known only from bind, then a
         * registered declaration, and last a default one.
         */
        public synchronized Channel getChannel(String exchange) throws IOException, TimeoutException, Declaration.InvalidBooleanValueException {
            if (channels.containsKey(exchange)) {
                return channels.get(exchange);
            }
            // An exchange with a bind but no declaration declares the bound queue too.
            if (!exchangeDeclarationMap.containsKey(exchange) && bindingMap.containsKey(exchange)) {
                Channel channel = createProduceChannel(exchange);
                channels.put(exchange, channel);
                return channel;
            }
            Declaration declaration = null;
            if (exchangeDeclarationMap.containsKey(exchange)) {
                declaration = exchangeDeclarationMap.get(exchange);
            } else {
                // Default names both sides after the exchange, e.g. exchange "orders" gives
                // "exchange=orders,queue=orders".
                declaration = Declaration.parse("exchange=" + exchange + ",queue=" + exchange);
            }
            // Returning null makes publish log and return false without caching anything, so the
            // next publish to this exchange tries again.
            if(declaration == null || declaration.getExchange() == null) {
                log.error("get declaration of exchange[{}] failed", exchange);
                return null;
            }
            Channel channel = createChannel(declaration);
            channels.put(exchange, channel);
            return channel;
        }

        public void putChannel(String exchange, Channel channel) {
            // channels stay cached in the pool after getChannel, nothing to give back
        }
    }

    /**
     * Not synchronized itself; the cached channel is shared by every thread publishing to the
     * exchange. Publishes with an empty routing key and no message properties; errors from channel
     * creation or basicPublish propagate to the caller.
     */
    public boolean publish(String exchange, byte[] packet)
            throws IOException, TimeoutException, Declaration.InvalidBooleanValueException {
        Channel channel = null;
        try {
            channel = channelPool.getChannel(exchange);
            if (channel == null) {
                log.error("failed to publish to exchange {} ", exchange);
                return false;
            }
            channel.basicPublish(exchange, "", null, packet);
        } finally {
            if (channel != null) {
                channelPool.putChannel(exchange, channel);
            }
        }
        return true;
    }

    /**
     * Adapts the client's DefaultConsumer callback to ConsumerHook, passing the channel it was
     * built with so the hook can acknowledge on it.
     */
    class HookConsumer extends DefaultConsumer {
        private ConsumerHook hook;

        public HookConsumer(Channel channel, ConsumerHook hook) {
            super(channel);
            this.hook = hook;
        }

        /**
         * A shutdown is only logged; nothing here reconnects, so resumed delivery rests on the
         * automatic recovery enabled in the constructor.
         */
        public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
            log.error("Shutdown Signal catched.{}", sig.toString());
        }

        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                throws IOException {
            hook.handleDelivery(getChannel(), envelope.getDeliveryTag(), body);
        }
    }

    /**
     * Records at most one queue per exchange; a later bind overwrites it. ChannelPool reads it
     * when it first opens a channel for an exchange that has no declaration.
     */
    @Deprecated
    public RabbitMQConnMgr bind(String queue, String exchange) {
        bindingMap.put(exchange, queue);
        return this;
    }

    /**
     * Uses a fresh connection, closed afterwards, to unbind and then delete the queue. An
     * IOException is ignored.
     */
    @Deprecated
    public RabbitMQConnMgr unbind(String queue, String exchange) {
        // The mapping is removed before the broker calls, so it is gone even when they fail; a
        // channel ChannelPool already cached for the exchange stays in use.
        bindingMap.remove(exchange);

        try {
            Connection connection = connectionFactory.newConnection(addrs);
            Channel channel = connection.createChannel();
            // Uses the same empty routing key as the bind in createProduceChannel and
            // createConsumeChannel.
            channel.queueUnbind(queue, exchange, "");
            channel.queueDelete(queue);
            connection.close();
        } catch (IOException e) {
        }

        return this;
    }

    @Deprecated
    public boolean consume(String queue, int qos, ConsumerHook hook) {
        // Legacy form where the exchange takes the queue's name.
        return consume(queue, queue, qos, hook);
    }

    @Deprecated
    public synchronized boolean consume(String queue, String exchange, int qos, ConsumerHook hook) {
        try {
            Channel channel = createConsumeChannel(queue, exchange);
            channel.basicQos(qos);
            channel.basicConsume(queue, false, new HookConsumer(channel, hook));
            consumingChannelMap.remove(queue);
            consumingChannelMap.put(queue, channel);
        } catch (Exception e) {
            log.error(e.getMessage());
            log.error(ExceptionUtils.getFullStackTrace(e));
            return false;
        }

        return true;
    }

    /**
     * Declares only what the declaration names: the exchange, the queue, and a binding when both
     * are present. The declares run before queueBind because the broker rejects a bind when either
     * side does not exist. Returns null when neither name is set.
     */
    private Channel createChannel(Declaration declaration) throws IOException, TimeoutException {
        if (declaration.getExchange() == null && declaration.getQueue() == null) {
            return null;
        }
        Connection connection = connectionFactory.newConnection(addrs);
        Channel channel = connection.createChannel();

        if (declaration.getExchange() != null) {
            // Exchange type is always the Declaration default, and this two-argument overload
            // leaves durability at the client's non-durable default.
            channel.exchangeDeclare(declaration.getExchange(), Declaration.DEFAULT_EXCHANGE_TYPE);
        }
        if (declaration.getQueue() != null) {
            channel.queueDeclare(
                    declaration.getQueue(),
                    declaration.isDurable(),
                    declaration.isExclusive(),
                    declaration.isAutodelete(),
                    null);
        }
        if (declaration.getQueue() != null && declaration.getExchange() != null) {
            channel.queueBind(declaration.getQueue(), declaration.getExchange(), "");
        }

        return channel;
    }

    @Deprecated
    private Channel createConsumeChannel(String queue, String exchange) throws IOException, TimeoutException {
        Connection connection = connectionFactory.newConnection(addrs);
        Channel channel = connection.createChannel();
        channel.queueDeclare(
                queue,
                Declaration.DEFAULT_QUEUE_DURABLE,
                Declaration.DEFAULT_QUEUE_EXCLUSIVE,
                Declaration.DEFAULT_QUEUE_AUTODELETE,
                null);
        channel.exchangeDeclare(exchange, Declaration.DEFAULT_EXCHANGE_TYPE, Declaration.DEFAULT_EXCHANG_DURABLE);
        channel.queueBind(queue, exchange, "");
        return channel;
    }

    @Deprecated
    private Channel createProduceChannel(String exchange) throws IOException, TimeoutException {
        Connection connection = connectionFactory.newConnection(addrs);
        Channel channel = connection.createChannel();
        channel.exchangeDeclare(exchange, Declaration.DEFAULT_EXCHANGE_TYPE, Declaration.DEFAULT_EXCHANG_DURABLE);
        if (bindingMap.containsKey(exchange)) {
            String queue = bindingMap.get(exchange);
            channel.queueDeclare(
                    queue,
                    Declaration.DEFAULT_QUEUE_DURABLE,
                    Declaration.DEFAULT_QUEUE_EXCLUSIVE,
                    Declaration.DEFAULT_QUEUE_AUTODELETE,
                    null);
            channel.queueBind(queue, exchange, "");
        }

        return channel;
    }
}
