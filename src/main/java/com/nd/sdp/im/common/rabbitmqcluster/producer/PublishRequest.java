/*
 * Carries one publish through the producer: an id for logs, target exchange, queue to declare,
 * auto-declare flag and payload bytes, all in final fields.
 */
package com.nd.sdp.im.common.rabbitmqcluster.producer;

public class PublishRequest {
	
	public final String pubReqId;
	
	public final String exchange;
	
	public final String queuename;
	
	public final boolean bautoDeclare;
	
	public final byte[] msg;
	
	public PublishRequest(String  pubReqId,
			String exchange,
			String queuename,
			boolean  bautoDeclare,
			byte[]   msg) 
	{
		this.pubReqId = pubReqId;
		this.exchange = exchange;	
		this.queuename = queuename;
		this.bautoDeclare = bautoDeclare;
		this.msg = msg;		
	}
}
