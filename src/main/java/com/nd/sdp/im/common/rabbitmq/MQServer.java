/*
 * Connects a request-handling service to RabbitMQ. Each incoming delivery has its header checked,
 * is decoded through one shared MQNetChannel and is handed to the service on a fixed pool of 24
 * worker threads. Packets the service writes back, and those built by SendRequest, are routed by
 * their first target to a queue and published there. Setup is setCodec and setService, then
 * declarations or queue/exchange pairs, then doStart. The first consume call builds the channel
 * and agent_conn, registers a shutdown hook and moves the state from INIT to CONSUMING. A
 * RabbitMQConnMgr drives the broker side, or, for a server built from an MQSpec, one RabbitMQ
 * object per queue does.
 */
package com.nd.sdp.im.common.rabbitmq;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.common.rabbitmq.Declaration.InvalidBooleanValueException;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.common.service.ProtocolCodecs;
import com.nd.sdp.im.common.service.ServiceBase;
import com.nd.sdp.im.common.service.SessionPacket;
import com.nd.sdp.im.protobuf.rpc.Package.Body;
import com.nd.sdp.im.protobuf.rpc.Package.RequestMsg;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
	 * 所有声明过的queue保存在这个表里，再声明同一个queue直接返回结果
	 * @deprecated
	 */
	@Deprecated
	private static final Map<String, RabbitMQ> MQ_MAP = new ConcurrentHashMap<String, RabbitMQ>();
	/**
	 * Fixed size, shared by the deliveries of every queue this server consumes.
	 */
	private static final int METHOD_EXECUTOR_POOL_SIZE = 24; // 处理method的线程池大小
	/**
	 * The shutdown hook waits at most this long for queued and running tasks, then lets the JVM
	 * exit anyway.
	 */
	private static final int SECS_WAITING_FOR_SHUTDOWN = 10;	// 收到退出消息后等待业务处理线程池退出的秒数
	
	/**
	 * 消息队列服务器集群配置
	 * @deprecated
	 */
	@Deprecated
	private MQSpec spec;
	
	/**
	 * 接收输入消息的queue
	 * @deprecated
	 */
	@Deprecated
	private String queue;
	
	/**
	 * 生成agent_conn的编码器/解码器
	 */
	private Codec<Buffer, SessionPacket, SessionPacket> codec;
	
	/**
	 * 编码器，从SessionPacket编码到bytes
	 */
	private Function<SessionPacket, Buffer> encoder;
	
	/**
	 * 运行业务逻辑Service，与SessionChannel搭配，根据数据包做响应业务逻辑处理
	 */
	private ServiceBase<SessionPacket, SessionPacket> service;

	private static Logger log = LoggerFactory.getLogger(MQServer.class);
	
	/**
	 * 接收、输出消息在此channel上交互
	 */
	private MQNetChannel<SessionPacket, SessionPacket> consumingMQChannel;
	
	/**
	 * 每种Service对接Queue不同，建立queue->exchange的map
	 * @deprecated
	 */
	@Deprecated
	private Map<String, String> consumingMQMap;
	
	/**
	 * 每种Service对接Queue不同，保存要消费的Declaration列表
	 */
	private List<Declaration> consumingDeclarations;
	
	/**
	 * Null only for a server built from an MQSpec; sendPacketToQueue and doStart test it to pick
	 * the per-queue RabbitMQ path.
	 */
	private RabbitMQConnMgr connMgr;
	
	/**
	 * 标签，表示后台处理逻辑状态
	 */
	private ConsumeState consumeState;

	/**
	 * 业务逻辑处理线程池
	 */
	private ExecutorService method_executor;
	
	/**
	 * 管理MQNetChannel上的连接
	 */
	private ConnectionChannel agent_conn;
	
	/**
	 * SendRequest内部使用
	 */
	private AtomicInteger request_seq;

	/**
	 * INIT lasts until the first consume builds the channel. The shutdown hook is the only place
	 * that sets STOPPING, after which consume calls return early and MQConsumer drops deliveries.
	 */
	enum ConsumeState {
		INIT, CONSUMING, STOPPING
	}


	/**
	 * @deprecated
	 */
	@Deprecated
	public MQServer(MQSpec spec) {
		// Leaves connMgr null, which selects the per-queue RabbitMQ path for both consuming and
		// publishing.
		this.spec = spec;
		// The pool is created here, not in doStart, and is shut down only by the shutdown hook.
		method_executor = Executors.newFixedThreadPool(METHOD_EXECUTOR_POOL_SIZE);
		request_seq = new AtomicInteger();
		// A HashMap keyed by queue, so adding the same queue twice keeps only the last exchange.
		consumingMQMap = new HashMap<String, String>();
		this.consumeState = ConsumeState.INIT;
		consumingDeclarations = new ArrayList<Declaration>();
	}

	/**
	 * Leaves spec null; getReqMQ and consume(String) need spec, but they are reached only when
	 * connMgr is null.
	 */
	public MQServer(RabbitMQConnMgr mgr) {
		this.connMgr = mgr;
		method_executor = Executors.newFixedThreadPool(METHOD_EXECUTOR_POOL_SIZE);
		request_seq = new AtomicInteger();
		consumingMQMap = new HashMap<String, String>();
		this.consumeState = ConsumeState.INIT;
		consumingDeclarations = new ArrayList<Declaration>();
	}
	
	/**
	 * 设置输入消息的Queue
	 * @param queue Queue Name
	 * @deprecated
	 */
	@Deprecated
	public MQServer setInQueue(String queue) {
		// The queue name is used as the exchange name too.
		addConsume(queue, queue);
		return this;
	}
	
	/**
	 * The list is read only by doStart, so declarations must be added before it runs; they are
	 * consumed in the order added.
	 */
	public MQServer addConsumeDeclaration(Declaration declaration) {
		consumingDeclarations.add(declaration);
		return this;
	}
	
	public MQServer addConsume(String queue, String exchange) {
		consumingMQMap.put(queue, exchange);
		return this;
	}
	
	public RabbitMQConnMgr getConnMgr() {
		return this.connMgr;
	}

	public MQServer setService(ServiceBase<SessionPacket, SessionPacket> service) {
		this.service = service;
		return this;
	}

	/**
	 * The encoder is taken once here and used for every outgoing packet, so this must run before
	 * SendRequest; a null codec throws NullPointerException.
	 */
	public MQServer setCodec(Codec<Buffer, SessionPacket, SessionPacket> codec) {
		this.codec = codec;
		this.encoder = this.codec.encoder();
		return this;
	}
	
	public Codec<Buffer, SessionPacket, SessionPacket> getCodec() {
		return this.codec;
	}

	/**
	 * Returns null before the first consume has created agent_conn, or after it is closed;
	 * otherwise it delegates with a timeout in milliseconds.
	 */
	public List<ResponseMsg> SendSyncRequest(Uri f, List<Uri> ts, int cmdid, ByteString data, int millsec) {
		if (null != agent_conn && !agent_conn.isClosed())
			return agent_conn.sendSyncRequest(f, ts, cmdid, data, millsec);
		return null;
	}
	
	public boolean SendRequest(Uri f, List<Uri> ts, int cmdid, ByteString data) {
		// A fresh AtomicInteger starts at 0, so the first request gets seq 1, the next 2, across
		// all threads.
		int seq = request_seq.incrementAndGet();

		// construct the RequestMsg
		RequestMsg.Builder builder = RequestMsg.newBuilder();
		if (data != null) {
			builder.setData(data);
		}
		builder.setMethodId(cmdid);
		log.debug("MQServer.SendRequest() setMethodId({}), this={}", cmdid, this);
		builder.setSeq(seq);
		
		// construct the body
		Body.Builder bodybuilder = Body.newBuilder();
		// Only the first of these targets picks the queue; if ts is empty, sendPacketToQueue
		// publishes nothing and returns false.
		bodybuilder.addAllTargets(ts);
		if (f != null) {
			bodybuilder.setFrom(f);
		}
		// The request is serialized and carried as the body's single message.
		bodybuilder.addMsgs(builder.build().toByteString());

		// encode the SessionPacket
		SessionPacket pkt = new SessionPacket(1, bodybuilder.build());
		return sendPacketToQueue(pkt, encoder);
	}

	/**
	 * Returns false when there are no targets, when the router has no queue for the first target,
	 * or when encoding or publishing throws one of the caught exceptions.
	 */
	private boolean sendPacketToQueue(SessionPacket packet, Function<SessionPacket, Buffer> encoder) {
		// 把packet扔到queue里
		if (packet.getBody().getTargetsCount() > 0) {
			try {
				
				// Later targets stay in the body but do not affect the queue choice.
				String target_queue = MQRouter.instance().getQueue(packet.getBody().getTargets(0));
				if (null == target_queue) {
					log.error("get queue failed. svc_type={}", packet.getBody().getTargets(0).getServiceType());
					return false;
				}
				// Encoded once; the same bytes go to whichever publishing path is chosen.
				byte[] p = encoder.apply(packet).asBytes();
				log.debug("encoded packet length = " + String.valueOf(p.length));
				// A server built from an MQSpec has no connMgr and publishes through its own MQ.
				if (null == connMgr) {
					// The RabbitMQ for this queue is created and declared on first use and then
					// reused from MQ_MAP.
					return getReqMQ(target_queue).publish(p);
				}
                // Success is reported whenever publish returns without throwing.
                connMgr.publish(target_queue, p);
				return true;
			} catch (IOException e) {
				log.error("IOExcetion err:{}", e.getMessage());
				log.error(ExceptionUtils.getFullStackTrace(e));
				return false;
			} catch (TimeoutException e) {
				log.error("TimeoutException err:{}", e.getMessage());
				log.error(ExceptionUtils.getFullStackTrace(e));
				return false;
			} catch (InvalidBooleanValueException e) {
				log.error("");
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Returns false for a declaration with no queue or once STOPPING is set; otherwise it returns
	 * whatever connMgr.consume reports, which doStart ignores.
	 */
	private boolean consume(Declaration declaration) {
		/**
		 * 业务逻辑生成agent_conn，作为参数给Service，得到的conn作为输出输出消息的接口
		 */
		// 检查Declaration是否有效
		if (declaration.getQueue() == null) {
			return false;
		}
		
		// 正在退出，直接退出
		if (consumeState == ConsumeState.STOPPING)
			return false;
		
		// Runs only once, so every later declaration feeds the same channel and the same service
		// handler.
		if (consumeState == ConsumeState.INIT) {
			
			consumingMQChannel = new MQNetChannel<SessionPacket, SessionPacket>(codec);
			// Whatever the service writes to the channel is published through sendPacketToQueue.
			consumingMQChannel.setWriter(new MQNetChannel.Writer<SessionPacket>() {
				@Override
				public boolean doWrite(SessionPacket packet, Function<SessionPacket, Buffer> encoder) {
					return MQServer.this.sendPacketToQueue(packet, encoder);
				}
			});
			
			// The handler's result must be a ConnectionChannel or the cast throws
			// ClassCastException; SendSyncRequest uses it afterwards.
			agent_conn = (ConnectionChannel)service.handler(consumingMQChannel);
			
			// On JVM exit it marks STOPPING first, so new deliveries are dropped, then lets tasks
			// already queued in the pool finish within the wait limit.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						consumeState = ConsumeState.STOPPING;
						method_executor.shutdown();
						method_executor.awaitTermination(SECS_WAITING_FOR_SHUTDOWN, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			consumeState = ConsumeState.CONSUMING;
		}

		// Each declaration gets its own hook, but all hooks share method_executor and
		// consumingMQChannel.
		return connMgr.consume(declaration, 240, new MQConsumerHook());
	}
	
	/**
	 * Same first-call setup as consume(Declaration), but synchronized, and the return value of
	 * connMgr.consume is ignored.
	 */
	@Deprecated
	private synchronized void consume(String queue, String exchange) {

		if (consumeState == ConsumeState.STOPPING) {
			return;
		}

		if (consumeState == ConsumeState.INIT) {
			
			consumingMQChannel = new MQNetChannel<SessionPacket, SessionPacket>(codec);
			consumingMQChannel.setWriter(new MQNetChannel.Writer<SessionPacket>() {
				@Override
				public boolean doWrite(SessionPacket packet, Function<SessionPacket, Buffer> encoder) {
					return MQServer.this.sendPacketToQueue(packet, encoder);
				}
			});
			
			agent_conn = (ConnectionChannel)service.handler(consumingMQChannel);
			
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						consumeState = ConsumeState.STOPPING;
						method_executor.shutdown();
						method_executor.awaitTermination(SECS_WAITING_FOR_SHUTDOWN, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			consumeState = ConsumeState.CONSUMING;
		}

		connMgr.consume(queue, exchange, 240, new MQConsumerHook());
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	private void startConsuming() {
		try {
			
			if (consumeState == ConsumeState.STOPPING)
				return;

			// Set only by consume(String).
			if (consumingMQ == null) {
				return;
			}

			// 声明Queue
			consumingMQ.declare();

			Channel mqchannel = consumingMQ.getRabbitmqChannel();

			// RabbitMQ.declare leaves the channel null when a channel cannot be opened.
			if (mqchannel == null) {
				return;
			}

			MQConsumer mqConsumer = new MQConsumer(mqchannel, consumingMQChannel, method_executor);
			// RabbitMQ.consume passes 3000 to basicQos as the prefetch count.
			consumingMQ.consume(mqConsumer, 3000);
			
			// On re-entry from a shutdown signal the state is already CONSUMING, so the hook is
			// registered just once.
			if (consumeState == ConsumeState.INIT) {
				consumeState = ConsumeState.CONSUMING;
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						try {
							consumeState = ConsumeState.STOPPING;
							method_executor.shutdown();
							method_executor.awaitTermination(SECS_WAITING_FOR_SHUTDOWN, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	private RabbitMQ consumingMQ;

	/**
	 * @deprecated
	 */
	@Deprecated
	private void consume(String queue) {
		try {
			// Each call replaces consumingMQChannel, agent_conn and consumingMQ, so these fields
			// refer to the queue started last.
			consumingMQChannel = new MQNetChannel<SessionPacket, SessionPacket>(codec);
			consumingMQChannel.setWriter(new MQNetChannel.Writer<SessionPacket>() {
				@Override
				public boolean doWrite(SessionPacket packet, Function<SessionPacket, Buffer> encoder) {
					return MQServer.this.sendPacketToQueue(packet, encoder);
				}
			});
			agent_conn = (ConnectionChannel) service.handler(consumingMQChannel);
			consumingMQ = spec.create();
			consumingMQ.setQueue(queue);
			startConsuming();
		} catch (Exception e) {
			log.error("consume failed.");
			e.printStackTrace();
		}

	}

	/**
	 * 启动服务
	 */
	public void doStart() {
		// Exits the process with status 1 if codec or service was never set. With no declarations
		// and no queues added, nothing is consumed.
		assertReady();
		// Declarations are consumed first, then the queue/exchange pairs.
		for (Declaration declaration : consumingDeclarations) {
			consume(declaration);
		}
		// Queues given with setInQueue or addConsume.
		for (Map.Entry<String, String> entry : consumingMQMap.entrySet()) {
			// Without connMgr the stored exchange is not used; RabbitMQ.setQueue makes the
			// exchange name equal to the queue name.
			if (null == connMgr) {
				consume(entry.getKey());
			} else {
				consume(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * 确保不是没有初始化就运行
	 */
	private void assertReady() {
		// Ends the whole process with status 1 instead of throwing.
		if (null == codec || null == service) {
			log.error("MQServer not ready.");
			System.exit(1);
		}
	}

	/**
	 * A delivery whose handling failed is acked as well, so it does not keep holding a basicQos
	 * prefetch slot. An ack that fails in turn is logged.
	 */
	private static void ackAfterFailure(Channel channel, long tag) {
		try {
			// multiple=false acknowledges only this delivery tag.
			channel.basicAck(tag, false);
		} catch (Exception e) {
			log.error(ExceptionUtils.getFullStackTrace(e));
		}
	}

	/**
	 * 一个Queue对应一个MQ,一个MQ封装了Queue和一部分Broker上MQ的连接、Channel等资源
	 * @param queue
	 * @return
	 * @deprecated
	 */
	@Deprecated
	private RabbitMQ getReqMQ(String queue) {
		try {
			// The first publish to a queue creates and declares its RabbitMQ; later publishes
			// reuse it. Exceptions are printed and null is returned.
			RabbitMQ mq = MQ_MAP.get(queue);
			if (null == mq) {
				mq = spec.create();
				mq.setQueue(queue);
				mq.declare();
				MQ_MAP.put(queue, mq);
			}
			return mq;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 消费RabbitMQ消息的Consumer抽象，封装消息解码解包、MQ层面消息确认分别针对Method和Notification的处理
	 * @deprecated
	 */
	@Deprecated
	public final class MQConsumer extends DefaultConsumer {
		/**
		 * Shadows the outer static logger.
		 */
		private Logger log = LoggerFactory.getLogger(this.getClass());

		final MQNetChannel<SessionPacket, SessionPacket> mqch;
		ExecutorService method_executor;

		public MQConsumer(Channel channel, MQNetChannel<SessionPacket, SessionPacket> mqch,
				ExecutorService executor) {
			super(channel);
			this.mqch = mqch;
			this.method_executor = executor;
		}

		/**
		 * Starts consuming again through startConsuming, which opens a new channel and attaches a
		 * new MQConsumer to it.
		 */
		public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
			log.error("Shutdown Signal catched.{}", sig.toString());
			startConsuming();
		}

		public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
				throws IOException {

			try {
				// Captured here because the ack is sent later from a pool thread.
				final long tag = envelope.getDeliveryTag();
				final Channel channel = getChannel();

				// 程序正在退出不再做任何处理
				if (consumeState == ConsumeState.STOPPING) {
					Thread.sleep(10);
					return;
				}

				// Handing off returns the broker's dispatch thread at once; decoding and the ack
				// happen on a worker thread.
				method_executor.execute(new Runnable() {
					@Override
					public void run() {

						try {
							long method_begin = System.currentTimeMillis();

							Buffer buf = Buffer.wrap(body);

							// A bad header gives -1, so the switch matches nothing and the
							// delivery is acked without being read.
							byte op = parseHeader(buf);

							// 解析失败也安全的ack吧，继续往后
							switch (op) {
								// Only ops 1 and 2 go to the channel; any other op is skipped but
								// still acked.
								case 1 :
								case 2 :
									// The buffer position is back at 0, so the channel receives
									// the whole packet, header included.
									mqch.read(buf);
								break;
							}

							// try to ack
							channel.basicAck(tag, false); // delivery tag
							long method_end = System.currentTimeMillis();
							log.trace("method cost {} msecs.", method_end - method_begin);
						} catch (Exception e) {
							e.printStackTrace();
							ackAfterFailure(channel, tag);
						}

					}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The header is 8 bytes, little-endian: bytes 0-1 flag, byte 2 version, byte 3 op, bytes
		 * 4-7 total size. Returns op only if flag and version are ProtocolCodecs.protocolflag and
		 * ProtocolCodecs.protocolversion, otherwise -1. The position is reset to 0, so the reader
		 * sees the whole packet, header included.
		 */
		public byte parseHeader(Buffer buf) {
			try {
				byte h[] = new byte[8];
				// Reading 8 bytes moves the position to 8; the next line moves it back.
				buf.read(h);
				buf.position(0);
				ByteBuffer bb = ByteBuffer.allocate(8);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.put(h);
				// Little-endian: header bytes 0x34 0x12 read as flag 0x1234.
				short flag = bb.getShort(0);
				byte ver = bb.get(2);
				byte op = bb.get(3);
				if (ProtocolCodecs.protocolflag == flag && ProtocolCodecs.protocolversion == ver) {
					return op;
				}
				log.error("flag{} or ver{} error", flag, ver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}
	}
	
	/**
	 * Callback given to connMgr for each consumed queue. It differs from MQConsumer: it checks
	 * only the flag, not the version; it has no STOPPING check; it catches Throwable. A delivery
	 * that the pool refuses is logged and left unacked.
	 */
	public final class MQConsumerHook implements RabbitMQConnMgr.ConsumerHook {
		public byte parseHeader(Buffer buf) {
			try {
				byte h[] = new byte[8];
				buf.read(h);
				buf.position(0);
				ByteBuffer bb = ByteBuffer.allocate(8);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.put(h);
				short flag = bb.getShort(0);
				byte ver = bb.get(2);
				byte op = bb.get(3);
				// The version is read but only appears in the log when the flag does not match.
				if (ProtocolCodecs.protocolflag == flag) {
					return op;
				}
				log.error("flag{} or ver{} error", flag, ver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		public void handleDelivery(final Channel channel, final long tag, final byte[] body) throws IOException {
			try {
				// Once the shutdown hook has shut the pool down, execute throws
				// RejectedExecutionException and the delivery is never acked here.
				method_executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							long method_begin = System.currentTimeMillis();
							Buffer buf = Buffer.wrap(body);
							byte op = parseHeader(buf);
	
							// 解析失败也安全的ack吧，继续往后
							switch (op) {
								case 1 :
								case 2 :
									// If read throws, the delivery is acked in the catch below.
									consumingMQChannel.read(buf);
								break;
							}
	
							// try to ack
							channel.basicAck(tag, false); // delivery tag
							long method_end = System.currentTimeMillis();
							log.trace("method cost {} msecs.", method_end - method_begin);
						} catch (Throwable e) {
							log.error(ExceptionUtils.getFullStackTrace(e));
							ackAfterFailure(channel, tag);
						}
	
					}
				});
			} catch (RejectedExecutionException reject) {
				log.warn("method_executor is shutting down.");
			}
			
		}
	}
}
