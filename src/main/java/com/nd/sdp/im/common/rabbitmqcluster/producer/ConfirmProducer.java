/*
 * Publishes requests to RabbitMQ in publisher-confirm mode from one sending thread per instance.
 * Callers only enqueue with publishMessage; the thread drains the queue, merges consecutive
 * requests for the same exchange into one message when batching is on, records each publish under
 * its delivery tag, then blocks in waitForConfirmsOrDie. Broker acks remove entries from the
 * confirm map and nacks move them back to the send queue. After a failed publish or confirm wait,
 * every unconfirmed entry is re-queued and the channel is aborted and recreated; stopGracefully
 * sets the exit flag and joins the thread, which leaves once both queues are empty.
 */
package com.nd.sdp.im.common.rabbitmqcluster.producer;

import com.nd.sdp.im.common.rabbitmqcluster.ChannelFactory;
import com.nd.sdp.im.common.rabbitmqcluster.Declaration;
import com.nd.sdp.im.common.rabbitmqcluster.RabbitMQConnMgr;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;

import io.netty.util.internal.ConcurrentSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

//针对一个hash-routing-engine的生产者
//连接复用
public class ConfirmProducer implements ConfirmListener {
	
	/**
	 * Sending-thread state below (channel, batching, re-queue flag) is touched only by
	 * publishThread; other threads use only currentChannel, the queues and exitFlag.
	 */
	private static Logger log = LoggerFactory.getLogger("MQPUBLISH");
	
	/**
	 * Named after the producer so each instance's log lines can be told apart.
	 */
	private Marker marker = null;

	private ChannelFactory channelFactory;
	
	private Declaration declaration;
	
	//当前的可使用的channel
	private AtomicReference<Channel> currentChannel = new AtomicReference<Channel>();
	
	//待发消息队列
	private LinkedBlockingQueue<PublishRequest> waiteForPublish = new LinkedBlockingQueue<PublishRequest>();
	
	//等待确认的消息队列
	private ConcurrentSkipListMap<Long, PublishRequest>  waiteForConfirm = new ConcurrentSkipListMap<Long, PublishRequest>();
	
	//已经autodeclare过的集合
	private ConcurrentSet<String> autoDeclared = new ConcurrentSet<String>();
	
	//发送线程使用的channel
	private Channel channel = null;
	
	/**
	 * Once true, publishMessage rejects new requests and the sending thread exits after draining.
	 */
	private AtomicBoolean exitFlag  = new AtomicBoolean(false);
	
	private Thread publishThread = null;
	
	//对exchange发送消息
	@SuppressWarnings("resource")
	public ConfirmProducer(String name, ChannelFactory channelFactory, Declaration declaration)
	{
		marker = MarkerFactory.getMarker(name);
		
		this.channelFactory = channelFactory;
		
		this.declaration = declaration;
		
		// Retries until a channel opens, so the constructor returns only with currentChannel set
		// and publishMessage already accepting requests.
		checkChannel();
		
		publishThread = new Thread(new Runnable(){
			@Override
			public void run() {
	
				publishingThread();
			}
			
		});
		
		publishThread.start();
	}
	
	//在消息队列中等待发送
	public void publishMessage(PublishRequest req) throws Exception
	{
		if(exitFlag.get()) {
			throw new IOException("existing now !!");
		}
		
		Channel channel = currentChannel.get();
		
		// Only an open channel is checked here; the request is merely queued for the sending
		// thread.
		if(null != channel && channel.isOpen()) {
			waiteForPublish.add(req);
		}
		else {
			throw new IOException("channel not open");
		}
	}

	//外部关闭接口，停止发送即可
	void stopGracefully() {
		
		// The sending thread sees the flag after its next poll, about a second at most, and join
		// then waits until everything queued is sent and confirmed.
		exitFlag.set(true);
		
		log.info(marker, "stopping ");
		
		if(publishThread!=null) {
			try {
				publishThread.join();
			}
			catch(InterruptedException e) {
				log.info(marker, "stop failed , join exception {}", ExceptionUtils.getFullStackTrace(e));
			}
		}
		else {
			log.info(marker, "stop failed , thread is null ");
		}
		
		log.info(marker, "stopped ");
	}
	
	//发送线程
	void publishingThread() {
		
		//初始化占位
		boolean bpubsuccess = true; 
		
		// Zero makes the first pass log the queue size at once.
		long lastReportMilles = 0;
		
		log.info(marker, "publish thread running ");
		
		for(;;) {
			
			//每10秒记录一下消息负载状态, p1 观察数据负载 p2 观察发送线程存活
			if(System.currentTimeMillis()-lastReportMilles > 10000) {
				log.info(marker, "current queue size is {}", waiteForPublish.size());
				lastReportMilles = System.currentTimeMillis();
			}
			
			//上次发送失败了，那么重新发送waitforconfirm队列所有的消息
			if(!bpubsuccess) {
				// Re-queued requests go to the tail, behind requests already waiting.
				for(Entry<Long, PublishRequest> entry : waiteForConfirm.entrySet()) {
					waiteForPublish.offer(entry.getValue());
					log.warn(marker, "{} repub", entry.getValue().pubReqId);
				}
				waiteForConfirm.clear();
				bpubsuccess = true;
			}
			
			//检查可用channel
			checkChannel();
			
			//获取一个消息请求即可
			ArrayList<PublishRequest> batchPublish = new ArrayList<PublishRequest>(100);
			
			PublishRequest pubreq = null;
			
			try {
				// The one-second timeout lets an idle loop still reach the exit check and the
				// status log.
				pubreq = waiteForPublish.poll(1, TimeUnit.SECONDS); 
			}
			catch(InterruptedException e) {
				log.warn(marker, "poll req exception {}", ExceptionUtils.getFullStackTrace(e));
			}
			
			//检查退出情况,初步检查
			if(exitFlag.get()) {
				
				// Exits only when the poll took nothing and both queues are empty; otherwise it keeps
				// sending and waiting for confirms.
				log.warn(marker, "exiting now, still {} pubtasks, {} waitforconfirm", waiteForPublish.size(), waiteForConfirm.size());
				
				if(null == pubreq && waiteForPublish.isEmpty() && waiteForConfirm.isEmpty()) {
					log.info(marker, "publish thread stopped ");
					break;
				}
			}
			
			// Example with batching on and queue A1, A2, B1 (exchanges A, A, B): A1 is added, A2
			// is polled, same exchange, kept; A2 is added, B1 is polled, exchange differs, so A1
			// and A2 go out merged; B1 is added, poll is empty, B1 goes out. A failed send ends
			// the loop with the last polled request still in pubreq.
			while(null != pubreq && bpubsuccess)
			{
				String curPubExchange = pubreq.exchange;
				
				//加入批量处理
				batchPublish.add(pubreq);
				
				pubreq = waiteForPublish.poll();
				
				if(null != pubreq) 
				{
					// Without batching every request is flushed alone as soon as the next one is
					// polled.
					if((!declaration.isBatch()) //没配置批量的强制刷出
							|| batchPublish.size()>=100  //批量限制的强制刷出
							|| !pubreq.exchange.equals(curPubExchange) ) //不同exchange的去下一轮刷出
					{
						//那么开始发送
						bpubsuccess = publishToChannel(channel, batchPublish);
						batchPublish.clear();
					}
				}
				else
				{
					//没有后续消息那么直接发出了
					bpubsuccess = publishToChannel(channel, batchPublish);
					batchPublish.clear();
				}
			}
			
			// A request taken after a failed send goes back to the queue.
			if(null != pubreq) {
				waiteForPublish.offer(pubreq);
			}
			
			//上面刚刚发送失败
			if(!bpubsuccess)
			{
				// The failed channel may still be open; it is closed so that its late confirms
				// cannot reach the tags of the next channel.
				try {
					channel.abort();
				}catch(IOException e) {
					log.warn(marker, "abort channel exception {}", e.toString());
				}
				// Nulling makes the next checkChannel build a new channel; continue goes straight
				// to re-queueing all unconfirmed requests.
				channel = null;
				continue;
			}
			else
			{
				//程序未遇到中断那么等待确认
				try {
					
					// Throws if any message was nacked or confirms fail; setting bpubsuccess false
					// then makes the next pass re-queue everything still in waiteForConfirm.
					channel.waitForConfirmsOrDie();
					
				}catch(Exception e) { 
					
					log.warn(marker, "{} waitfor confirms exception {}", declaration.getClusterName(), ExceptionUtils.getFullStackTrace(e));
					
					bpubsuccess = false;
				}
			}
			
		}
	}
	
	//创建或者检查通道状态
	private void checkChannel() {
		
		// Backoff: the first failure sleeps 2 s, each further one a second longer, capped at 30 s
		// (sleepSec 29 becomes 30 and stays).
		int sleepSec = 1;
		
		while(channel == null || (!channel.isOpen())) {
			try {
				// Cleared first so a throw during creation leaves no half-set channel.
				channel = null;
				
				channel = channelFactory.getRabbitmqChannel();
				// Confirm mode makes the broker ack each publish and gives getNextPublishSeqNo
				// meaningful tags; the listener receives those acks and nacks.
				channel.confirmSelect();
				channel.addConfirmListener(this);
				
				// Set only after setup succeeds, so publishMessage never accepts requests for a
				// channel without confirms.
				currentChannel.set(channel);
				
				log.info(marker, "create channel on {} addr {} success",
						declaration.getClusterName(),
						declaration.getAddrs());
				
				//重置一下自动建立的标记
				autoDeclared.clear();
			}
			catch(Exception e) {
				
				log.warn(marker, "create channel on {} addr {} exception {}",
						declaration.getClusterName(),
						declaration.getAddrs(),
						ExceptionUtils.getFullStackTrace(e));
				
				try {
					if(sleepSec<30) {
						++sleepSec;
					}
					TimeUnit.SECONDS.sleep(sleepSec);
				}catch(InterruptedException e2) {
					
					log.error("sleep exception {}", ExceptionUtils.getFullStackTrace(e2));
				}
				
				channel = null;
				// Cleared during an outage so publishMessage rejects requests instead of queueing
				// them.
				currentChannel.set(channel);
				
				continue;
			}
		}
	}

	
	/**
	 * A single request is sent as is. Otherwise payloads are appended in order with no separator
	 * and ids joined by commas plus "--batch", taking exchange, queue name and auto-declare flag
	 * from the first request; ids "a","b" give "a,b--batch" with a's bytes then b's.
	 */
	private boolean publishToChannel(Channel channel, ArrayList<PublishRequest> req)
	{
		if(req.size()==1) {
			return publishToChannel(channel, req.get(0));
		}
		else {
			
			StringBuffer concatPubReqId = new StringBuffer();
			concatPubReqId.append(req.get(0).pubReqId);
			byte[] concatPubData = req.get(0).msg;
			for(int i=1; i<req.size(); i++) {
				concatPubReqId.append(",").append(req.get(i).pubReqId);
				concatPubData = ArrayUtils.addAll(concatPubData, req.get(i).msg);
			}
			concatPubReqId.append("--batch");
			
			//合并成一条发出去
			PublishRequest concatReq = new PublishRequest(concatPubReqId.toString(),
															req.get(0).exchange,
															req.get(0).queuename,
															req.get(0).bautoDeclare,
															concatPubData);
			
			return publishToChannel(channel, concatReq);
		}
	}
	
	//发送单条请求，并放入待确认集合
	private boolean publishToChannel(Channel channel, PublishRequest req)
	{
		//current tag
		long devileryTag = channel.getNextPublishSeqNo();
		
		//放入待确认的集合
		waiteForConfirm.put(devileryTag, req);
		
		//ensure declared
		try
		{	
			// The request was recorded under its tag just above, so if declaring or publishing
			// throws it stays in waiteForConfirm and the failure path re-queues it; a failed
			// declare leaves the exchange unmarked, so it is tried again.
			if(req.bautoDeclare && !autoDeclared.contains(req.exchange)) {
				
				//可以申报
				RabbitMQConnMgr.declareQueue(declaration, channel, req.queuename, req.exchange);
				
				autoDeclared.add(req.exchange);
			}
			
			// Empty routing key and no message properties.
			channel.basicPublish(req.exchange, "", null, req.msg);
			
			log.info(marker, "{} publish to {}_{}_tag_{}",
					req.pubReqId,
					declaration.getClusterName(),
					req.exchange,
					devileryTag);
			
			return true;
		}
		catch(Exception e) {
			
			log.warn(marker, "{} publish to {}_{}_tag_{} exception {}",
					req.pubReqId,
					declaration.getClusterName(),
					req.exchange,
					devileryTag,
					ExceptionUtils.getFullStackTrace(e));

			// False makes the sending loop stop batching and abort the channel.
			return false;
		}
	}

	/**
	 * A multiple ack confirms every tag up to and including deliveryTag: with 3, 4 and 5 pending,
	 * a multiple ack of 4 removes 3 and 4 and leaves 5. Removal by key and value leaves untouched
	 * an entry that no longer maps to that request.
	 */
	@Override
	public void handleAck(long deliveryTag, boolean multiple) throws IOException {
		
		if(multiple) {
			
			//批量处理，那么比这个小的tab都移除
			Set<Entry<Long, PublishRequest>> removing = waiteForConfirm.headMap(deliveryTag, true).entrySet();
			
			for(Entry<Long, PublishRequest> entry : removing) {
				
				log.info(marker, "{} pubto {}_{}_tag_{} publish confirmed multiple", 
						entry.getValue().pubReqId,
						declaration.getClusterName(),
						entry.getValue().exchange,
						entry.getKey());
				
				//移除发送确认的消息
				waiteForConfirm.remove(entry.getKey(), entry.getValue());
			}
		}
		else {
			
			// A tag already gone from the map, for example after a failure re-queued it, gives
			// null and is logged as "null".
			PublishRequest rePub = waiteForConfirm.remove(deliveryTag);
			
			log.info(marker, "{} pubto {}_{}_tag_{} publish confirmed", 
					rePub!=null?rePub.pubReqId:"null",
					declaration.getClusterName(),
					rePub!=null?rePub.exchange:"null",
					deliveryTag);
		}
	}

	@Override
	public void handleNack(long deliveryTag, boolean multiple) throws IOException {
		
		if(multiple) {
			
			// Nacked entries are removed and go back to the send queue, to be published again.
			Set<Entry<Long, PublishRequest>> removing = waiteForConfirm.headMap(deliveryTag, true).entrySet();
			
			for(Entry<Long, PublishRequest> entry : removing) {
				
				//移除被nack的消息
				if(waiteForConfirm.remove(entry.getKey(), entry.getValue())) {
					waiteForPublish.offer(entry.getValue());
				}
				
				log.warn(marker, "{} pubto {}_{}_tag_{} publish nack multiple", 
						entry.getValue().pubReqId,
						declaration.getClusterName(),
						entry.getValue().exchange,
						entry.getKey());
			}
		}
		else {
			
			// Null when the tag is no longer pending; then nothing is re-queued.
			PublishRequest rePub = waiteForConfirm.remove(deliveryTag);
			if(rePub != null) {
				waiteForPublish.offer(rePub);
			}
			
			log.warn(marker, "{} pubto {}_{}_tag_{} publish nack", 
					rePub!=null?rePub.pubReqId:"null",
					declaration.getClusterName(),
					rePub!=null?rePub.exchange:"null",
					deliveryTag);
		}
	}
}
