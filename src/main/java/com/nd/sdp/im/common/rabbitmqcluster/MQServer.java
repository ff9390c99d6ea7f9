/*
 * Connects a protocol service to RabbitMQ for both receiving and sending packets. Callers set a
 * codec and a ProtocolService and register queue declarations, then call doStart. doStart builds
 * an MQNetChannel around the codec, gets agentConn from the service, registers a JVM shutdown
 * hook, creates the worker pool if none was set, and consumes each declaration that names a queue.
 * Each delivery becomes a task on methodExecutor that feeds the body into the channel and then
 * acks it. Outgoing packets are encoded with the cached encoder and published through
 * RabbitMQConnMgr in one of three ways: by exchange-name match, by service type, or by the first
 * target Uri of the body.
 */
package com.nd.sdp.im.common.rabbitmqcluster;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.common.rabbitmq.MQNetChannel;
import com.nd.sdp.im.common.rabbitmqcluster.Declaration.InvalidRabbitDeclaration;
import com.nd.sdp.im.common.server.ProtocolService;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.common.service.ServiceBase;
import com.nd.sdp.im.common.service.SessionPacket;
import com.nd.sdp.im.protobuf.rpc.Package.Body;
import com.nd.sdp.im.protobuf.rpc.Package.PackageTrace;
import com.nd.sdp.im.protobuf.rpc.Package.RequestMsg;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.function.Function;
import reactor.io.Buffer;
import reactor.io.encoding.Codec;

public class MQServer {

    /** 
     * 服务类型，通过ProtoBuf传输时对应着Uri.serviceType <br/>
     * SVC_TYPE_DISP		消息分发 <br/>
     * SVC_TYPE_ACCESS		接入层 <br/>
     * SVC_TYPE_SYNC		消息同步(拉取) <br/>
     * SVC_TYPE_APNS		APNS推送 <br/>
     * SVC_TYPE_PST			PST推送 <br/>
     * SVC_TYPE_STATISTICS	统计 <br/>
     * SVC_TYPE_ROAM		消息漫游 <br/>
     */
    public static final String SVC_TYPE_DISP       = "disp";	//消息分发
    public static final String SVC_TYPE_ACCESS     = "access";	//接入
    public static final String SVC_TYPE_SYNC       = "sync";	//同步
    public static final String SVC_TYPE_APNS       = "apns";	//APNS推送
    public static final String SVC_TYPE_PST        = "pst";		//PST推送
    public static final String SVC_TYPE_STATISTICS = "statistics";		//统计日志
    public static final String SVC_TYPE_ROAM       = "roam";		//消息漫游
    
    /**
     * When set through setDeliveryHook, this replaces the normal decode path for every delivery.
     * The implementation gets the channel and delivery tag and must ack the message itself,
     * because the consumer task then skips both of its basicAck calls.
     */
    public interface handleMqDelivery{
    	void onDelivery(Channel channel, long tag, byte[] body);
    }

    
    // 处理请求Method的线程池的大小
    private static final int METHOD_EXECUTOR_POOL_SIZE = 24;
    /**
     * Seconds the default shutdown hook waits, after shutdownNow, for method tasks to end before
     * it stops the producers.
     */
    private static final int SECS_WAITING_FOR_SHUTDOWN = 10;

    private static Logger log = LoggerFactory.getLogger("MQServer");
    private static Logger logPublish = LoggerFactory.getLogger("MQPUBLISH");

    // 注册编解码器
    // Codec简单定义为encoder, decoder的组合
    private Codec<Buffer, SessionPacket, SessionPacket> codec;
    // 编码器，由codec取得
    private Function<SessionPacket, Buffer> encoder;
    // 处理从mq队列读到的请求
    private ServiceBase<SessionPacket, SessionPacket> service;
    /**
     * Read only in doStart, in insertion order, so declarations added after doStart are never
     * consumed.
     */
    private List<Declaration> consumingDeclarations;
    /**
     * Created in doStart around the codec. Each consumed message body is passed to its read
     * method, and its writer sends packets back out through the private sendPacketToQueue.
     */
    private MQNetChannel<SessionPacket, SessionPacket> consumingMQChannel;
    /**
     * Runs one task per delivery. If none is set before doStart, a fixed pool of
     * METHOD_EXECUTOR_POOL_SIZE threads is created there, before any queue is consumed.
     */
    private ExecutorService methodExecutor;
    /**
     * Registered with the JVM in doStart. A caller-supplied thread replaces the default, which
     * interrupts method tasks and stops all producers.
     */
    private Thread shutdownHook;

    /*
     * 消费端的prefetch数量(basicQos)，为0时表示不限额。
     */
    private int rabbitmqQos = 240;
    /**
     * Set from service.handler in doStart. SendSyncRequest returns null while it is unset or
     * closed.
     */
    private ConnectionChannel agentConn;
    /**
     * Source of RequestMsg seq values. incrementAndGet makes the first request 1 and gives each
     * concurrent caller a distinct value.
     */
    private AtomicInteger requestSeq;

    private RabbitMQConnMgr connMgr;
    private handleMqDelivery deliveryHook;
    
    /**
     * Only connMgr is required here. Codec and service must be set before doStart, or assertReady
     * ends the process.
     */
    public MQServer(RabbitMQConnMgr connMgr) {
        this.connMgr = connMgr;
        requestSeq = new AtomicInteger();
        consumingDeclarations = new ArrayList<Declaration>();
    }
    
    // 注册要监听的mq队列
    public MQServer addConsumeDeclaration(Declaration declaration) {
    	consumingDeclarations.add(declaration);
    	return this;
    }

    public void setMethodExecutor(ExecutorService methodExecutor) {
        this.methodExecutor = methodExecutor;
    }

    /**
     * Applied through basicQos when doStart consumes the declarations, so a value set afterwards
     * does not reach channels already consuming.
     */
    public void setRabbitmqQos(int rabbitmqQos) {
        this.rabbitmqQos = rabbitmqQos;
    }

    public void setShutdownHook(Thread shutdownHook) {
        this.shutdownHook = shutdownHook;
    }
    
    /**
     * Read inside each delivery task, so setting it at runtime changes the handling of deliveries
     * that have not yet started.
     */
    public void setDeliveryHook(handleMqDelivery deliveryHook){
    	this.deliveryHook = deliveryHook;
    }

    /**
     * Stored as a ServiceBase; doStart casts what its handler returns to ConnectionChannel.
     */
    public MQServer setService(ProtocolService service) {
        this.service = service;
        return this;
    }

    @SuppressWarnings("unchecked")
    public MQServer setCodec(Codec<Buffer, SessionPacket, SessionPacket> codec) {
        this.codec = codec;
        // The encoder is cached so every send path uses it. Any send before setCodec fails with a
        // NullPointerException because encoder is still null.
        this.encoder = this.codec.encoder();
        return this;
    }
    
    public Codec<Buffer, SessionPacket, SessionPacket> getCodec(){
    	return codec;
    }
    
    public boolean isSvcName(String svc, String queueName) {
        return connMgr.isSvcName(svc, queueName);
    }

    public String getSvcQueueName(String svc) {
        return connMgr.getSvcQueueName(svc);
    }

    public boolean sendPacketToQueue(String exchangeName, SessionPacket packet) {
    	return sendPacketToQueue(exchangeName, packet, null);
    }
    
    /**
     * Encodes once, then lets connMgr pick, among producers of any service type, one whose
     * expression matches exchangeName. pubTag is forwarded as is and may be null. Failures are
     * logged with the full stack trace and reported as false instead of thrown.
     */
    public boolean sendPacketToQueue(String exchangeName, SessionPacket packet, String pubTag) {
        byte[] p = encoder.apply(packet).asBytes();
        try {
            connMgr.publish(exchangeName, p, pubTag);
        } catch (IOException e) {
            log.error("IOExcetion err:{}", ExceptionUtils.getFullStackTrace(e));
            return false;
        } catch (TimeoutException e) {
            log.error("IOExcetion err:{}", ExceptionUtils.getFullStackTrace(e));
            return false;
        } catch (InvalidRabbitDeclaration e) {
            log.error("InvalidRabbitDeclaration err:{}", ExceptionUtils.getFullStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     * Same contract as sendPacketToQueue, but the producer is chosen among those declared for the
     * service type svc, for example SVC_TYPE_DISP.
     */
    public boolean sendPacketToSvc(String svc, SessionPacket packet) {
        byte[] p = encoder.apply(packet).asBytes();
        try {
            connMgr.publishBySvc(svc, p);
        } catch (IOException e) {
            log.error("IOExcetion err:{}", ExceptionUtils.getFullStackTrace(e));
            return false;
        } catch (TimeoutException e) {
            log.error("IOExcetion err:{}", ExceptionUtils.getFullStackTrace(e));
            return false;
        } catch (InvalidRabbitDeclaration e) {
            log.error("InvalidRabbitDeclaration err:{}", ExceptionUtils.getFullStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     * Blocks on agentConn with millsec passed through unchanged. Returns null, not an empty list,
     * when doStart has not yet produced an open connection.
     */
    public List<ResponseMsg> SendSyncRequest(Uri f, List<Uri> ts, int cmdid, ByteString data, int millsec) {
        if (agentConn == null || agentConn.isClosed()) {
            return null;
        }

        return agentConn.sendSyncRequest(f, ts, cmdid, data, millsec);
    }
    
    public boolean SendRequest(Uri f, List<Uri> ts, int cmdid, ByteString data) {
    	return SendRequest(f, ts, cmdid, data, null);
    }

    /**
     * Wraps data in a RequestMsg carrying cmdid as method id and the next seq, then adds its bytes
     * as the only message of a Body addressed to ts. A null data, from or packageTrace leaves that
     * field unset. Publishing goes to the first Uri in ts only, and an empty ts returns false
     * without publishing.
     */
    public boolean SendRequest(Uri f, List<Uri> ts, int cmdid, ByteString data, PackageTrace packageTrace) {
        int seq = requestSeq.incrementAndGet();

        RequestMsg.Builder builder = RequestMsg.newBuilder();

        if (data != null) {
            builder.setData(data);
        }
        builder.setMethodId(cmdid);
        
        log.debug("MQServer.SendRequest() setMethodId({}), this={}", cmdid, this);
        
        builder.setSeq(seq);

        Body.Builder bodybuilder = Body.newBuilder();
        bodybuilder.addAllTargets(ts);
        if (f != null) {
            bodybuilder.setFrom(f);
        }
        bodybuilder.addMsgs(builder.build().toByteString());
        if (packageTrace != null){
        	bodybuilder.setPackageTrace(packageTrace);
        }
        
        SessionPacket pkt = new SessionPacket(1, bodybuilder.build());
        
        return this.sendPacketToQueue(pkt, this.encoder);
    }
    
    /**
     * Shared by SendRequest and the MQNetChannel writer, each passing its own encoder. With
     * targets [a, b], only a's service type decides the exchange; for access, a's service number
     * also matters. Failures log only the exception message, at warn level.
     */
    private boolean sendPacketToQueue(SessionPacket packet, Function<SessionPacket, Buffer> encoder) {

        if (packet.getBody().getTargetsCount() > 0) {
            try {
                byte[] p = encoder.apply(packet).asBytes();
                log.debug("encoded packet length = " + String.valueOf(p.length));
                // 只发送给第一个target
                connMgr.publish(packet.getBody().getTargets(0), p);
            } catch (IOException e) {
                log.warn("public IOExcetion err:{}", e.getMessage());
                return false;
            } catch (TimeoutException e) {
                log.warn("public TimeoutException err:{}", e.getMessage());
                return false;
            } catch (InvalidRabbitDeclaration e) {
            	log.warn("public InvalidRabbitDeclaration err:{}", e.getMessage());
                return false;
            }
            return true;
        }else{
        	return false;
        }
    }

    /**
     * Declarations without a queue are skipped and report false. Otherwise connMgr declares, binds
     * and consumes the queue and its hash-suffixed copies, each feeding a new MQConsumerHook.
     */
    private boolean consume(Declaration declaration) throws Exception {
        if (declaration.getQueue() == null) {
            return false;
        }
        connMgr.consume(declaration, rabbitmqQos, new MQConsumerHook());
        return true;
    }

    /**
     * The order of steps matters: the channel, agentConn and methodExecutor all exist before the
     * first consume call, so no delivery can arrive early. Any exception from consume ends the
     * loop and propagates, leaving later declarations unconsumed.
     */
    public void doStart() throws Exception {

        assertReady();

        // 创建netChannel，注入把数据包发往mq队列的writer
        this.consumingMQChannel = new MQNetChannel<SessionPacket, SessionPacket>(this.codec);
        this.consumingMQChannel.setWriter(new MQNetChannel.Writer<SessionPacket>() {
            @Override
            public boolean doWrite(SessionPacket packet, Function<SessionPacket, Buffer> encoder) {
                return sendPacketToQueue(packet, encoder);
            }

        });

        // 由service处理consumingMQChannel上的请求，并得到用于发送同步请求的连接
        agentConn = (ConnectionChannel) this.service.handler(this.consumingMQChannel);

        // The default hook interrupts workers, waits up to SECS_WAITING_FOR_SHUTDOWN seconds, then
        // stops the producers. Consuming channels are closed only by doStop.
        if (null == this.shutdownHook) {
            this.shutdownHook = new Thread() {
                public void run() {
                    try {
                        methodExecutor.shutdownNow();
                        methodExecutor.awaitTermination(SECS_WAITING_FOR_SHUTDOWN,
                                TimeUnit.SECONDS);
                        connMgr.stopAllProducers();
                    } catch (InterruptedException e) {
                        log.error(ExceptionUtils.getFullStackTrace(e));
                    }
                }
            };
        }
        // Runtime rejects registering the same thread twice with IllegalArgumentException, so a
        // second doStart on the same instance throws here.
        Runtime.getRuntime().addShutdownHook(this.shutdownHook);

        if (null == this.methodExecutor) {
            this.methodExecutor = Executors.newFixedThreadPool(METHOD_EXECUTOR_POOL_SIZE);
        }
        
        for(Declaration declaration : consumingDeclarations){
        	consume(declaration);
        }
    }

	/**
	 * Closes only the consuming channels through connMgr. Producers stay open until
	 * stopAllProducers runs, which the default shutdown hook does.
	 */
	public void doStop() {
        // TODO unbind consumingQueue
        try {
            connMgr.stop();
        } catch (IOException e) {
            log.error(ExceptionUtils.getFullStackTrace(e));
        }
    }
    
    /**
     * A missing codec or service terminates the JVM with status 1 instead of throwing to the
     * caller.
     */
    private void assertReady(){
        if(codec == null || service == null){
        	log.error("MQServer not ready.");
        	System.exit(1);
        }
    }

    /**
     * Runs on the RabbitMQ client's consumer thread and only enqueues a task, so decoding and
     * service work happen on methodExecutor. The basicQos prefetch bounds how many unacked
     * deliveries can be waiting per channel.
     */
    public final class MQConsumerHook implements RabbitMQConnMgr.ConsumerHook {
        public void handleDelivery(final Channel channel, final long tag, final byte[] body) throws IOException {
            try {
                methodExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                        	
                        	// With a hook installed, the delivery skips decoding, timing and
                        	// acking in this task.
                        	if(deliveryHook != null){
                        		deliveryHook.onDelivery(channel, tag, body);
                        		return;
                        	}
                        	
                            long method_begin = System.currentTimeMillis();
                            Buffer buf = Buffer.wrap(body);
                            consumingMQChannel.read(buf);
                            // Acks this one delivery after read returns. On an exception it is acked
                            // below, so it does not keep counting against the basicQos prefetch; a
                            // delivery hook acks its own.
                            channel.basicAck(tag, false);
                            long method_end = System.currentTimeMillis();
                            log.trace("method cost {} msecs.", method_end - method_begin);
                        } catch (Exception e) {
                            log.error(ExceptionUtils.getFullStackTrace(e));
                            if (deliveryHook == null) {
                                try {
                                    channel.basicAck(tag, false);
                                } catch (Exception e2) {
                                    log.error(ExceptionUtils.getFullStackTrace(e2));
                                }
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException reject) {
                // A rejected delivery is neither processed nor acked here, so it stays unacked on
                // its channel.
                log.warn("method_executor is shutting down.");
            }

        }

    }

}
