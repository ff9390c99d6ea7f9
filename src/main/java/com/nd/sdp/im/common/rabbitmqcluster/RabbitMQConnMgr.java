/*
 * Manages RabbitMQ channels per cluster and service type. It keeps one ChannelFactory per cluster
 * name, a set of channels opened for consuming, and a multimap from service type to the
 * ProducerInfo entries added by declare. consume declares and binds a base queue plus hashSize
 * suffixed copies, attaching a HookConsumer to each. The three publish paths choose producers by
 * service type, by exchange-name expression, or by a target Uri. Each starts one past a random
 * index and moves to the next producer when a publish throws. stop closes the consuming channels,
 * and stopAllProducers stops every producer.
 */
package com.nd.sdp.im.common.rabbitmqcluster;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.nd.sdp.im.common.rabbitmqcluster.Declaration.InvalidRabbitDeclaration;
import com.nd.sdp.im.common.rabbitmqcluster.producer.ProducerInfo;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQConnMgr
{
	private static Logger log = LoggerFactory.getLogger("RabbitMQConnMgr");
	/**
	 * Keyed by cluster name, so declarations on the same cluster share one factory. Entries are
	 * added lazily by getChannelFactory.
	 */
	private Map<String, ChannelFactory> channelFactories;
	/**
	 * Every channel opened by consume or consumeHashQueue, including those opened before a later
	 * failure; stop closes them all.
	 */
	private Set<Channel> consumingChannels;
	/**
	 * One service type can map to several producers, possibly on different clusters; the publish
	 * methods rotate through them.
	 */
	private Multimap<String, ProducerInfo> svcProducerMap;
	
	/**
	 * Names the hash-partitioned copies: queue q with index 2 becomes q_2, and its exchange gets
	 * the same suffix.
	 */
	public static String getHashName(String oriName, int i){
		return oriName + "_" + i;
	}

	/**
	 * Acts only when autoDeclare is set. It then declares the queue with the declaration's flags
	 * and no extra arguments, declares the exchange with the default type and durability, and
	 * binds them with an empty routing key. Otherwise it only logs.
	 */
	public static void declareQueue(Declaration declaration, Channel channel, String queueName, String exchangeName) throws Exception {
		if(declaration.isAutoDeclare()){
			channel.queueDeclare(queueName,
					declaration.isDurable(),
					declaration.isExclusive(),
					declaration.isAutodelete(),
					null);
			// 声明fanout类型的exchange，并把队列绑定到它上面
	    	channel.exchangeDeclare(exchangeName, Declaration.DEFAULT_EXCHANGE_TYPE, Declaration.DEFAULT_EXCHANG_DURABLE);
	        channel.queueBind(queueName, exchangeName, "");
	        log.warn("auto bind rabbtimq queue for produce {} {}", queueName, exchangeName);
		}else{
			log.warn("get rabbtimq queue for produce {} {}, didn't declare", queueName, exchangeName);
		}
	}

	private Channel createChannel(Declaration declaration) throws Exception {
		ChannelFactory factory = getChannelFactory(declaration);
		return factory.getRabbitmqChannel();
	}
	
	/**
	 * Not synchronized itself. Its callers declare and consume hold the instance lock, which keeps
	 * puts into the HashMap from running concurrently.
	 */
	private ChannelFactory getChannelFactory(Declaration declaration) throws IOException {
		ChannelFactory factory;
		if(channelFactories.containsKey(declaration.getClusterName())){
			factory = channelFactories.get(declaration.getClusterName());  
		}else{
			factory = new ChannelFactory(declaration);
			channelFactories.put(declaration.getClusterName(), factory);
		}
		return factory;
	}
	
	public RabbitMQConnMgr(){
		channelFactories = new HashMap<String, ChannelFactory>();
		consumingChannels = new HashSet<Channel>();
		svcProducerMap = HashMultimap.create();
	}

	/**
	 * Adds a producer for declaration.getSvc(). Repeated declarations for the same svc become
	 * alternatives for the publish methods.
	 */
	public synchronized void declare(Declaration declaration) throws Exception {
		svcProducerMap.put(declaration.getSvc(), new ProducerInfo(declaration, getChannelFactory(declaration)));
	}
	
	/**
	 * Sets autoDeclare on the caller's declaration, so every consumed queue and exchange is
	 * declared and bound here. The base queue is consumed first, then hashSize copies.
	 * basicConsume uses manual ack, so each delivery must be acked by the hook side. A failure is
	 * logged and rethrown; channels already consuming keep running.
	 */
	public synchronized void consume(Declaration declaration, int qos, ConsumerHook hook) throws Exception {
		try{
			declaration.setAutoDeclare(true);
			Channel channel = createChannel(declaration);
			declareQueue(declaration, channel, declaration.getQueue(), declaration.getExchange());
			channel.basicQos(qos);
			channel.basicConsume(declaration.getQueue(), false, new HookConsumer(channel, hook));
			this.consumingChannels.add(channel);
			
			log.warn("consume {}", declaration.getQueue());
			for(int i=0; i<declaration.getHashSize(); i++){
				consumeHashQueue(declaration, qos, hook, i);
			}
		}catch(Exception e){
			log.error(ExceptionUtils.getFullStackTrace(e));
			throw e;
		}
	}
	
	/**
	 * With hashSize 3 and queue q, this runs for i = 0, 1, 2 and consumes q_0 to q_2. Each copy is
	 * bound to exchange e_i and gets its own channel with the same qos and hook.
	 */
	private void consumeHashQueue(Declaration declaration, int qos, ConsumerHook hook, int i) throws Exception{
		Channel hashChannel = createChannel(declaration);
		String hashQueueName = getHashName(declaration.getQueue(), i);
		String hashExchangeName = getHashName(declaration.getExchange(), i);
		declareQueue(declaration, hashChannel, hashQueueName, hashExchangeName);
		hashChannel.basicQos(qos);
		hashChannel.basicConsume(hashQueueName, false, new HookConsumer(hashChannel, hook));
		this.consumingChannels.add(hashChannel);
		log.warn("consume hash queue {}", hashQueueName);
	}

	/**
	 * Adapts the client's consumer callback to ConsumerHook, passing only the channel, delivery
	 * tag and body; the consumer tag and properties are dropped.
	 */
	class HookConsumer extends DefaultConsumer {
		private ConsumerHook hook;
		public HookConsumer(Channel channel, ConsumerHook hook) {
			super(channel);
			this.hook = hook;
		}
		/**
		 * Only logs; nothing here re-registers the consumer after its channel shuts down.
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
	 * Picks one producer of svc at random and returns its exchange name with an empty suffix, or
	 * null when svc has no producers.
	 */
	public String getSvcQueueName(String svc){
		Collection<ProducerInfo> channels = svcProducerMap.get(svc);
		if(null != channels && !channels.isEmpty()){
			ProducerInfo[] infos = new ProducerInfo[channels.size()];
			channels.toArray(infos);
			
			Random rdm = new Random(System.nanoTime());
			int randIndex = Math.abs(rdm.nextInt())%infos.length;
			return infos[randIndex].getExchangeName("");
		}
		return null;
	}
	
	/**
	 * True when any producer declared for svc matches queueName by its expression; false for an
	 * unknown svc.
	 */
	public boolean isSvcName(String svc, String queueName){
		Collection<ProducerInfo> channels = svcProducerMap.get(svc);
		if(null != channels && !channels.isEmpty()){
			for(ProducerInfo info:channels){
				if(info.isExprMatch(queueName)){
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Tries each producer of svc once, starting one past a random index and using its default
	 * publish. With 3 producers and a random index of 1, the order is 2, 0, 1. A success breaks
	 * out with i below the length, so only exhausting all attempts throws.
	 */
	public void publishBySvc(String svc, byte []packet) throws IOException, TimeoutException, InvalidRabbitDeclaration {
		Collection<ProducerInfo> channels = svcProducerMap.get(svc);
		if(channels == null || channels.isEmpty()){
			throw new IOException("no svc type " + svc + " declaration");
		}
		
		ProducerInfo[] infos = new ProducerInfo[channels.size()];
		channels.toArray(infos);
		
		Random rdm = new Random(System.nanoTime());
		int randIndex = Math.abs(rdm.nextInt())%infos.length;
		
		// 从随机位置开始依次尝试，直到有一个发送成功
		int i=0;
		for(; i<infos.length; i++){
			randIndex = (randIndex+1)%infos.length;
			
			try{
				infos[randIndex].publish(packet);
				break;
			}catch(Exception e){
				log.warn("publish to cluster {} , exchange {} failed, try another, exception: {}", 
						infos[randIndex].getClusterName(), infos[randIndex].getExchangeName(""), e.toString());
				continue;
			}
		}
		
		if(i >= infos.length){
			throw new IOException("all declaration tried failed");
		}
	}

	/**
	 * Collects the producers of every service type whose expression matches exchangeName. It then
	 * rotates through them as publishBySvc does, but publishes to exchangeName itself along with
	 * pubId. An empty match list throws IOException.
	 */
	public void publish(String exchangeName, byte[] packet, String pubId) throws IOException, TimeoutException, InvalidRabbitDeclaration {
		LinkedList<ProducerInfo> matchProducerInfos = new LinkedList<ProducerInfo>();
		for(Map.Entry<String, ProducerInfo> info: svcProducerMap.entries()){
			if(info.getValue().isExprMatch(exchangeName)){
				matchProducerInfos.add(info.getValue());
			}
		}
		
		if(matchProducerInfos.isEmpty()){
			throw new IOException("no match channels");
		}

		Random rdm = new Random(System.nanoTime());
		int randIndex = Math.abs(rdm.nextInt())%matchProducerInfos.size();
		
		int i=0; 
		for(; i<matchProducerInfos.size(); i++){
			randIndex = (randIndex+1)%matchProducerInfos.size();
			ProducerInfo chooseInfo = matchProducerInfos.get(randIndex);

			try{
				chooseInfo.publish(exchangeName, packet, pubId);
				break;
			}catch(Exception e){
				log.warn("publish to cluster {} , exchange {} failed, try another, exception: {}", 
						chooseInfo.getClusterName(), chooseInfo.getExchangeName(""), e.toString());
				continue;
			}
		}
		
		if(i >= matchProducerInfos.size()){
			throw new IOException("all cluster failed");
		}
	}
	
	/**
	 * Routes by the Uri's service type. For access, the service number becomes a suffix: number 5
	 * publishes to the chosen producer's getExchangeName("_5"). Other types use the producer's
	 * default publish. A missing service type, or a missing number for access, throws before
	 * anything is published.
	 */
	public void publish(Uri uri, byte[] packet) throws TimeoutException, InvalidRabbitDeclaration, IOException {

    	String subFix = "";
        if (!uri.hasServiceType()) {
        	 throw new IOException("have no service type");
        }
        
        String svc = uri.getServiceType();
        if(svc.equals(MQServer.SVC_TYPE_ACCESS)){
                if(!uri.hasServiceNumber()){
                	 throw new IOException("access svc have no num");
                }
                subFix = "_" + uri.getServiceNumber();
        }
		
		Collection<ProducerInfo> channels = svcProducerMap.get(svc);
		if(channels == null || channels.isEmpty()){
			throw new IOException("no svc type " + svc + " declaration");
		}
		
		ProducerInfo[] infos = new ProducerInfo[channels.size()];
		channels.toArray(infos);
		
		Random rdm = new Random(System.nanoTime());
		int randIndex = Math.abs(rdm.nextInt())%infos.length;
		
		int i=0;
		for(; i<infos.length; i++){
			randIndex = (randIndex+1)%infos.length;
			
			try{
				if(subFix.isEmpty()){
					infos[randIndex].publish(packet);
				}else{
					infos[randIndex].publish(infos[randIndex].getExchangeName(subFix), packet, null);
				}
				break;
			}catch(Exception e){
				log.warn("publish to cluster {} , exchange {} failed, try another, exception: {}", 
						infos[randIndex].getClusterName(), infos[randIndex].getExchangeName(subFix), e.toString());
				continue;
			}
		}
		
		if(i >= infos.length){
			throw new IOException("all declaration tried failed");
		}
	}
	
	/**
	 * Called on the client's consumer thread for each delivery. The tag lets the receiver ack on
	 * the same channel.
	 */
	public interface ConsumerHook {
		public void handleDelivery(Channel channel, long tag, byte[] body) throws IOException;
	}

	/**
	 * Leaves producers open; stopAllProducers closes those. A channel that fails to close does
	 * not keep the others open.
	 */
	void stop() throws IOException{
		for (Channel channel: consumingChannels){
			try{
				channel.close();
			}catch(Exception e){
				log.warn("close consuming channel failed, exception: {}", e.toString());
			}
		}
	}
	
	/**
	 * Stops the producers of every service type; MQServer's default shutdown hook calls this after
	 * waiting for method tasks.
	 */
	void stopAllProducers(){
		log.warn("stopping all producers ");
		for(Map.Entry<String, ProducerInfo> info: svcProducerMap.entries()){
			info.getValue().stopGracefully();
		}
		log.warn("stop all producers success");
	}
}
