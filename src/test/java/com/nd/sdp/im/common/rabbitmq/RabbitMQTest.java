/*
 * Builds a single MQServer from a Spring context whose mq.consume and mq.produce arguments name
 * per-run exchanges and queues. It registers the scanned test methods and adds one extra consumed
 * queue before starting. Tests then exercise a bare RabbitMQ queue, synchronous echo calls
 * answered through the broker, a one-way request read back by a hook consumer, a server built from
 * the MQSpec constructor, and bind's publish-time declaration. Every queue name carries a per-run
 * suffix, and stop deletes them all after closing nothing else on the broker first.
 */
package com.nd.sdp.im.common.rabbitmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.common.MethodStubs;
import com.nd.sdp.im.common.TestServices;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.server.ProtocolService;
import com.nd.sdp.im.common.service.ProtocolCodecs;
import com.nd.sdp.im.common.service.SessionPacket;
import com.nd.sdp.im.common.testmethods.EchoMethod;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import reactor.function.Consumer;

/**
 * J10 and J11: a plain queue and RPC over one RabbitMQ broker.
 */
@SuppressWarnings("deprecation")
public class RabbitMQTest {
	/**
	 * nanoTime written in base 36 gives a short suffix, so queues left on a shared broker by
	 * earlier runs do not collide with this run's.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);
	private static final String SVC = "disp" + RUN;
	private static final String PLAIN = "plain" + RUN;
	private static final String OTHER = "other" + RUN;
	private static final String LEGACY = "legacy" + RUN;
	private static final String ADDED = "added" + RUN;
	private static final String BOUND = "bound" + RUN;
	private static ConfigurableApplicationContext ctx;
	private static MQServer server;
	private static MethodStubs stubs;

	@BeforeClass
	public static void start() throws Exception {
		// The server both consumes and produces on exchange SVC, so a request it sends to SVC is
		// consumed and answered by this same server.
		ctx = TestServices.context("--mq.consume=exchange=" + SVC + ",queue=" + SVC + ",addr={im}",
				"--mq.produce=exchange=" + SVC + ",addr={im},svc=disp");
		stubs = ReactorConfig.scanMethodsAndRegist(TestServices.METHODS);
		server = ReactorConfig.getRabbitmqServer().getMQServer();
		server.setCodec(new ProtocolCodecs()).setService(new ProtocolService(stubs));
		// Added before doStart. The echo to ADDED in syncRequestReachesTheMethodOverTheBroker
		// depends on this queue being consumed.
		server.addConsume(ADDED, ADDED);
		server.doStart();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Lists every per-run queue the tests create, except BOUND+"x", which its own test
		// deletes.
		TestServices.deleteQueues(TestServices.brokerChannel(), SVC, PLAIN, OTHER, LEGACY, ADDED, BOUND);
		ctx.close();
	}

	private static String echo(String svc, String data) {
		// Sends from SVC to one target of type svc with a 5000 ms timeout. A null result passes
		// through as null; otherwise the first response's data is returned as UTF-8.
		List<ResponseMsg> rsp = server.SendSyncRequest(TestServices.target(SVC), Collections.singletonList(TestServices.target(svc)),
				EchoMethod.CMDID, ByteString.copyFromUtf8(data), 5000);
		return rsp == null ? null : rsp.get(0).getData().toStringUtf8();
	}

	@Test
	public void plainQueuePublishAndConsume() throws Exception {
		// Arguments are broker host:port, user, password and virtual host.
		RabbitMQ mq = new MQSpec("127.0.0.1:5672", "guest", "guest", "/").create();
		mq.setQueue(PLAIN);
		mq.declare();
		final LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<byte[]>();
		// The consumer acks each delivery itself by delivery tag, one message at a time
		// (multiple=false), after queuing its body for the assertion.
		assertTrue(mq.consume(new DefaultConsumer(mq.getRabbitmqChannel()) {
			@Override
			public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) throws IOException {
				got.add(body);
				getChannel().basicAck(envelope.getDeliveryTag(), false);
			}
		}, 10));
		assertTrue(mq.publish(new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, got.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void syncRequestReachesTheMethodOverTheBroker() {
		assertEquals("over mq", echo(SVC, "over mq"));
		assertEquals("added queue", echo(ADDED, "added queue"));
	}

	@Test
	public void requestIsPublishedToTheQueueOfItsTarget() throws Exception {
		final LinkedBlockingQueue<SessionPacket> got = new LinkedBlockingQueue<SessionPacket>();
		// The decoder turns raw delivery bodies back into SessionPackets and hands each to the
		// consumer. This lets the test see the packet exactly as it was published.
		final reactor.function.Function<reactor.io.Buffer, SessionPacket> decoder = new ProtocolCodecs()
				.decoder(new Consumer<SessionPacket>() {
					public void accept(SessionPacket p) {
						got.add(p);
					}
				});
		// OTHER is consumed directly through the connection manager, not by the server's methods.
		// The request therefore stays a request and is not answered.
		assertTrue(server.getConnMgr().consume(Declaration.parse("exchange=" + OTHER + ",queue=" + OTHER), 10,
				new RabbitMQConnMgr.ConsumerHook() {
					public void handleDelivery(Channel channel, long tag, byte[] body) throws IOException {
						decoder.apply(reactor.io.Buffer.wrap(body));
						channel.basicAck(tag, false);
					}
				}));
		assertTrue(server.SendRequest(TestServices.target(SVC), Collections.singletonList(TestServices.target(OTHER)),
				EchoMethod.CMDID, ByteString.copyFromUtf8("one way")));
		SessionPacket p = got.poll(5, TimeUnit.SECONDS);
		assertNotNull(p);
		// The packet arrives as it was sent: op 1, with OTHER as the first target's service type.
		assertEquals(1, p.getOp());
		assertEquals(OTHER, p.getBody().getTargets(0).getServiceType());

		Uri access = TestServices.target("access");
		// For the "access" target, SendRequest must report false, here with null data.
		assertFalse(server.SendRequest(TestServices.target(SVC), Collections.singletonList(access), EchoMethod.CMDID, null));
	}

	@Test
	public void deprecatedSpecServerAnswersItsInQueue() throws Exception {
		// setInQueue names the queue this server consumes and answers. echo(LEGACY) then reaches
		// the echo method through it.
		MQServer legacy = new MQServer(new MQSpec("127.0.0.1:5672", "guest", "guest", "/")).setInQueue(LEGACY);
		legacy.setCodec(new ProtocolCodecs()).setService(new ProtocolService(stubs));
		legacy.doStart();
		assertEquals("legacy", echo(LEGACY, "legacy"));
	}

	@Test
	public void bindMakesPublishDeclareTheQueue() throws Exception {
		// After bind, publishing to BOUND+"x" must create queue BOUND and deliver into it. The
		// test reads BOUND directly from a broker channel to check this.
		RabbitMQConnMgr connMgr = server.getConnMgr().bind(BOUND, BOUND + "x");
		assertTrue(connMgr.publish(BOUND + "x", new byte[] { 9 }));
		Channel channel = TestServices.brokerChannel();
		GetResponse got = null;
		// Polls up to 50 times with 50 ms pauses, about 2.5 s in all, because basicGet returns
		// null until the message has been routed.
		for (int i = 0; i < 50 && got == null; i++) {
			got = channel.basicGet(BOUND, true);
			Thread.sleep(50);
		}
		assertArrayEquals(new byte[] { 9 }, got.getBody());
		TestServices.deleteQueues(channel, BOUND + "x");
	}
}
