/*
 * Holds one ConfirmProducer per hash slot of a single declaration, with at least one, and routes
 * each publish to a slot. With a positive hash size a random slot is picked and the exchange name
 * is derived from the given name and that index by RabbitMQConnMgr.getHashName; otherwise every
 * request goes to slot 0 under the given name. stopGracefully stops the producers one after
 * another.
 */
package com.nd.sdp.im.common.rabbitmqcluster.producer;

import com.nd.sdp.im.common.rabbitmqcluster.ChannelFactory;
import com.nd.sdp.im.common.rabbitmqcluster.Declaration;
import com.nd.sdp.im.common.rabbitmqcluster.RabbitMQConnMgr;

import java.io.IOException;
import java.util.Random;

//用来描述生产者
public class ProducerInfo {
	
	ChannelFactory channelFactory;
	
	Declaration declaration;
	
	ConfirmProducer[] producers;
	
	//按hash数量创建生产者
	public ProducerInfo(Declaration declaration, ChannelFactory channelFactory) throws Exception {
		
		this.declaration = declaration;
		
		this.channelFactory = channelFactory;
		
		// A hash size of zero or less still gets one producer.
		int threadSize = 1;
		
		if(declaration.getHashSize() > 0) {
			
			threadSize = declaration.getHashSize();
		}
		
		producers = new ConfirmProducer[threadSize];
		
		for(int i=0; i<producers.length; i++) {
			
			// The index in the name gives each producer its own log marker.
			producers[i] = new ConfirmProducer(declaration.getClusterName()+"_"+declaration.getExchange()+"_"+i,
					channelFactory, 
					declaration);
		}
	}
	
	public String getClusterName() {
		return declaration.getClusterName();
	}
	
	public String getExchangeName(String subFix) {
		
		return declaration.getExchange()+subFix;
	}
	
	public boolean isExprMatch(String exchangeName) {

		// Empty expression means an exact name match; otherwise String.matches must match the
		// whole name against the pattern.
		if(declaration.getExpr().isEmpty()) {
			return exchangeName.equals(declaration.getExchange());
		}
		else {
			return exchangeName.matches(declaration.getExpr());
		}
	}
	
	public void publish(byte[] packet) throws Exception  {
		
		// Only declarations without an expression have a fixed exchange to default to.
		if(!declaration.getExpr().isEmpty()) {
			throw new IOException("publish to "+declaration.getSvc()+" must specific exchangeName");
		}
		
		publish(declaration.getExchange(), packet, null);
	}
	
	public void publish(String exchangeNameOri, byte[] packet, String pubId) throws Exception  {
		
		if(declaration.getHashSize() > 0) {
			
			Random rdm = new Random(System.nanoTime());
			
			// The remainder's magnitude is below hashSize, so abs gives 0 to hashSize-1: nextInt
			// -7 with size 4 gives -3, then 3.
			int randIndex = Math.abs(rdm.nextInt() % declaration.getHashSize());
			
			String exchangeName = RabbitMQConnMgr.getHashName(exchangeNameOri, randIndex);
			
			publishByExchange(pubId, packet, exchangeName, randIndex);
		}
		else {
			
			publishByExchange(pubId, packet, exchangeNameOri, 0);
		}
	}
	
	public void stopGracefully() {
		
		for(int i=0; i<producers.length; i++) {
			producers[i].stopGracefully();
		}
	}
	
	private void publishByExchange(String pubId, byte[] packet, String exchangeName, int index) throws Exception  {
		
		if(null == pubId) {
			pubId = "nopubid";
		}
		
		// The exchange name doubles as queue name; auto-declare applies only when configured and
		// no expression is set.
		producers[index].publishMessage(new PublishRequest(pubId, exchangeName, exchangeName, declaration.isAutoDeclare() && declaration.getExpr().isEmpty(), packet));
	}
}
