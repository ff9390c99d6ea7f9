/*
 * Wraps one broker connection and one channel for a single queue bound to an exchange of the same
 * name. The constructor connects at once; setQueue must come before declare, which opens a new
 * channel and declares the queue, the exchange and the binding using Declaration defaults. publish
 * declares again when the channel is not open, and consume sets the prefetch count and starts
 * consuming with manual acks. Failures are logged and reported as false or as a null channel
 * rather than thrown.
 */
package com.nd.sdp.im.common.rabbitmq;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;

import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @deprecated
 */
@Deprecated
public class RabbitMQ {
	private static Logger log = LoggerFactory.getLogger(RabbitMQ.class);

	// queue name and exchange name
	private String queue;
	private String exchange;
	private Channel rabbitmqChannel;
	private RabbitConnection rabbitmqConnection;

	public RabbitMQ(Conf conf) {
		// A failed connect leaves conn null; createChannel tries to connect again.
		rabbitmqConnection = new RabbitConnection(conf);
	}

	public Channel getRabbitmqChannel() {
		return this.rabbitmqChannel;
	}

	public void setQueue(String queue) {
		this.queue = queue;
		// The exchange name always equals the queue name.
		this.exchange = queue;
	}

	public String getQueue() {
		return queue;
	}

	/**
	 * Synchronized because all publishers share the one channel.
	 */
	public synchronized boolean publish(byte[] out) {

		// declare opens a new channel and declares the queue, exchange and binding again.
		if (!isOk()) {
			// try to create queue,exchange,binding
			declare();
		}

		try {
			// send to exchange
			rabbitmqChannel.basicPublish(exchange, "", null, out);
			return true;
		} catch (Throwable e) {
			log.error("publish to exchange {} exception {}", exchange, e.getMessage());
			return false;
		}

	}

	public boolean consume(Consumer consumer, int qos) {
		try {
			// A consumer that is not a DefaultConsumer throws ClassCastException, which is caught
			// below and gives false.
			DefaultConsumer dcr = (DefaultConsumer) consumer;
			// A mismatch is only logged; consuming still goes ahead on this object's channel.
			if (dcr.getChannel() != rabbitmqChannel) {
				log.error("wrong channel");
			}
			rabbitmqChannel.basicQos(qos);
			// autoAck is false, so each delivery stays unacked until the consumer calls basicAck.
			rabbitmqChannel.basicConsume(queue, false, consumer);
			return true;
		} catch (Throwable e) {
			log.error("consume from queue {} exception {}", queue, e.getMessage());
			return false;
		}
	}

	public void declare() {
		// Each call opens a new channel; when none can be opened the declare calls throw, the
		// error is logged and isOk stays false.
		rabbitmqChannel = rabbitmqConnection.createChannel();
		try {
			rabbitmqChannel.queueDeclare(queue, Declaration.DEFAULT_QUEUE_DURABLE, Declaration.DEFAULT_QUEUE_EXCLUSIVE,
					Declaration.DEFAULT_QUEUE_AUTODELETE, null);
			rabbitmqChannel.exchangeDeclare(exchange, Declaration.DEFAULT_EXCHANGE_TYPE, Declaration.DEFAULT_EXCHANG_DURABLE);
			// Bound with an empty routing key.
			rabbitmqChannel.queueBind(queue, exchange, "");
			log.debug("bind queue {} to exchange {} successfully", queue, exchange);
		} catch (Throwable e) {
			log.error("bind queue {} to exchange {} exception {}", new Object[] { queue, exchange, e.getMessage() });
		}
	}

	public boolean isOk() {
		return (rabbitmqChannel != null) && rabbitmqChannel.isOpen();
	}

	private class RabbitConnection {
		private Connection conn;
		private ConnectionFactory factory = new ConnectionFactory();

		private String addrs;

		public RabbitConnection(Conf conf) {
			factory.setUsername(conf.user);
			factory.setPassword(conf.passwd);
			factory.setVirtualHost(conf.vhost);
			// Each RabbitMQ instance, and so each connection, gets its own pool of 100 threads.
			factory.setSharedExecutor(Executors.newFixedThreadPool(100));
			this.addrs = conf.addrs;
			log.debug("addrs={}, user={}, vhost={}", new Object[] { conf.addrs, conf.user, conf.vhost });
			connect();
		}

		void connect() {
			try {
				// parseAddresses takes a comma-separated host:port list; the client tries the
				// addresses in turn.
				conn = factory.newConnection(Address.parseAddresses(addrs));
			} catch (Throwable e) {
				log.error("get rabbitmq connection exception {}", e.getMessage());
			}

		}

		Channel createChannel() {
			try {
				// Reconnects only when there is no connection or it is closed.
				if (!isOk()) {
					connect();
				}
				return conn.createChannel();
			} catch (Throwable e) {
				log.error("get rabbitmq channel exception {}", e.getMessage());
				return null;
			}

		}

		public boolean isOk() {
			return (conn != null) && conn.isOpen();
		}
	}

	public static class Conf {

		public final String addrs;
		public final String user;
		public final String passwd;
		public final String vhost;

		public Conf(String addrs, String user, String passwd, String vhost) {
			this.addrs = addrs;
			this.user = user;
			this.passwd = passwd;
			this.vhost = vhost;
		}
	}
}
