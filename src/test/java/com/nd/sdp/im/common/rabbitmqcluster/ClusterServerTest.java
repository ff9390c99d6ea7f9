/*
 * Starts a cluster MQServer from a context whose mq.produce lists five service names. Each name
 * maps to a per-run exchange; one uses batching and one matches names by pattern. The consumed
 * exchange has hashsize 2. Requests are published as encoded frames straight to the broker, and
 * replies are read back by polling a queue and decoding into one shared queue. The tests cover
 * synchronous RPC, consumption of a hash queue, sending by service name and by exchange name, name
 * lookup, a delivery hook that bypasses the methods, resending after a broker nack, and in-order
 * batched delivery.
 */
package com.nd.sdp.im.common.rabbitmqcluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.common.TestServices;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.server.ProtocolService;
import com.nd.sdp.im.common.service.ProtocolCodecs;
import com.nd.sdp.im.common.service.SessionPacket;
import com.nd.sdp.im.common.testmethods.EchoMethod;
import com.nd.sdp.im.protobuf.rpc.Package.Body;
import com.nd.sdp.im.protobuf.rpc.Package.RequestMsg;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import reactor.function.Consumer;
import reactor.io.Buffer;

/**
 * J12: RPC over a RabbitMQ cluster configured under im.*, with confirmed publishing.
 */
public class ClusterServerTest {
	/**
	 * Package-visible so that DeclarationTest builds its queues and requests with the same suffix.
	 */
	static final String RUN = Long.toString(System.nanoTime(), 36);
	static final String SVC = "cdisp" + RUN;
	private static final String REPLY = "creply" + RUN;
	private static final String DIRECT = "cdirect" + RUN;
	private static final String BATCH = "cbatch" + RUN;
	private static ConfigurableApplicationContext ctx;
	private static MQServer server;
	private static Channel broker;
	/**
	 * Holds packets decoded by next. next returns as soon as this queue is non-empty, so it must
	 * be drained by each call.
	 */
	private static final LinkedBlockingQueue<SessionPacket> decoded = new LinkedBlockingQueue<SessionPacket>();
	private static final reactor.function.Function<Buffer, SessionPacket> decoder = new ProtocolCodecs()
			.decoder(new Consumer<SessionPacket>() {
				public void accept(SessionPacket p) {
					decoded.add(p);
				}
			});

	/**
	 * Builds a context from the caller's consume declaration and a fixed produce list. The list
	 * maps svc names disp, reply, direct, batch (batch=true) and expr to exchanges. expr selects
	 * exchanges whose names match the pattern "x"+RUN+"_.*".
	 */
	static ConfigurableApplicationContext context(String consume) {
		return TestServices.context("--mq.consume=" + consume,
				"--mq.produce=exchange=" + SVC + ",addr={im},svc=disp exchange=" + REPLY + ",addr={im},svc=reply"
						+ " exchange=" + DIRECT + ",addr={im},svc=direct exchange=" + BATCH + ",addr={im},svc=batch,batch=true"
						+ " exchange=x" + RUN + ",addr={im},svc=expr,expr=x" + RUN + "_.*");
	}

	@BeforeClass
	public static void start() throws Exception {
		// hashsize=2 leads to the queues SVC_0 and SVC_1, which stop deletes and
		// hashQueueIsConsumedAndAnswered publishes to.
		ctx = context("exchange=" + SVC + ",queue=" + SVC + ",addr={im},hashsize=2");
		server = ReactorConfig.getRabbitmqClusterServer().getMQServer();
		server.setCodec(new ProtocolCodecs());
		server.setService(new ProtocolService(ReactorConfig.scanMethodsAndRegist(TestServices.METHODS)));
		server.doStart();
		broker = TestServices.brokerChannel();
		// the producers declare these queues when they first publish; the test reads them before
		for (String queue : new String[] { REPLY, DIRECT, BATCH }) {
			broker.queueDeclare(queue, true, false, false, null);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		server.doStop();
		TestServices.deleteQueues(broker, SVC, SVC + "_0", SVC + "_1", REPLY, DIRECT, BATCH);
		ctx.close();
	}

	/**
	 * Encodes an op-1 packet holding one echo request with sequence 77, from "reply" to "disp",
	 * into wire bytes. Publishing these bytes mimics a peer.
	 */
	static byte[] request(String data) {
		RequestMsg req = RequestMsg.newBuilder().setMethodId(EchoMethod.CMDID).setSeq(77).setData(ByteString.copyFromUtf8(data)).build();
		// With "reply" as the sender, the answer is produced to svc "reply", whose exchange is
		// REPLY, so next(REPLY) can read it.
		Body body = Body.newBuilder().addTargets(TestServices.target("disp")).setFrom(TestServices.target("reply"))
				.addMsgs(req.toByteString()).build();
		return new ProtocolCodecs().encoder().apply(new SessionPacket(1, body)).asBytes();
	}

	/**
	 * Reads the queue until the next packet decodes from it.
	 */
	private static SessionPacket next(String queue) throws Exception {
		// Tries up to 100 times and sleeps 50 ms only after an empty get, so the wait is about 5
		// s. It returns null if nothing decoded in that time.
		for (int i = 0; i < 100 && decoded.isEmpty(); i++) {
			GetResponse got = broker.basicGet(queue, true);
			if (got == null) {
				Thread.sleep(50);
			} else {
				decoder.apply(Buffer.wrap(got.getBody()));
			}
		}
		return decoded.poll();
	}

	@Test
	public void syncRequestRoundTrips() {
		List<ResponseMsg> rsp = server.SendSyncRequest(TestServices.target("disp"), Collections.singletonList(TestServices.target("disp")),
				EchoMethod.CMDID, ByteString.copyFromUtf8("cluster"), 5000);
		assertEquals("cluster", rsp.get(0).getData().toStringUtf8());
	}

	@Test
	public void hashQueueIsConsumedAndAnswered() throws Exception {
		// Published straight to the second hash exchange with an empty routing key. This checks
		// that hash queues are consumed, not just the base queue.
		broker.basicPublish(SVC + "_1", "", null, request("hashed"));
		SessionPacket answer = next(REPLY);
		// Op 2 marks the reply. Sequence 77 and the echoed data tie it to the request built above.
		assertEquals(2, answer.getOp());
		ResponseMsg rsp = ResponseMsg.parseFrom(answer.getBody().getMsgs(0));
		assertEquals(77, rsp.getSeq());
		assertEquals("hashed", rsp.getData().toStringUtf8());
	}

	@Test
	public void packetsGoToASvcAndToAnExchange() throws Exception {
		SessionPacket p = new SessionPacket(1, Body.newBuilder().addTargets(TestServices.target("direct")).build());
		// sendPacketToSvc resolves "direct" through the produce list; sendPacketToQueue takes the
		// exchange name DIRECT itself. Each returns false for a name it does not know.
		assertTrue(server.sendPacketToSvc("direct", p));
		assertEquals(p.getBody(), next(DIRECT).getBody());
		assertTrue(server.sendPacketToQueue(DIRECT, p));
		assertEquals(p.getBody(), next(DIRECT).getBody());
		assertFalse(server.sendPacketToSvc("nosuchsvc", p));
		assertFalse(server.sendPacketToQueue("nosuchexchange", p));
	}

	@Test
	public void svcNamesFollowTheDeclarations() {
		assertEquals(SVC, server.getSvcQueueName("disp"));
		assertNull(server.getSvcQueueName("nosuchsvc"));
		assertTrue(server.isSvcName("disp", SVC));
		assertFalse(server.isSvcName("disp", REPLY));
		// The pattern needs the underscore, so x+RUN+"_5" matches and the bare x+RUN does not.
		assertTrue(server.isSvcName("expr", "x" + RUN + "_5"));
		assertFalse(server.isSvcName("expr", "x" + RUN));
	}

	@Test
	public void deliveryHookGetsTheMessageInsteadOfTheMethods() throws Exception {
		final LinkedBlockingQueue<byte[]> hooked = new LinkedBlockingQueue<byte[]>();
		// The hook receives raw deliveries in place of method dispatch, so it must ack them
		// itself.
		server.setDeliveryHook(new MQServer.handleMqDelivery() {
			public void onDelivery(Channel channel, long tag, byte[] body) {
				hooked.add(body);
				try {
					channel.basicAck(tag, false);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		try {
			broker.basicPublish(SVC, "", null, request("hooked"));
			assertEquals(request("hooked").length, hooked.poll(5, TimeUnit.SECONDS).length);
			// Gives any reply time to appear; REPLY must stay empty because no method ran.
			Thread.sleep(300);
			assertNull(broker.basicGet(REPLY, true));
		} finally {
			// Cleared in finally so later tests get method dispatch again.
			server.setDeliveryHook(null);
		}
	}

	@Test
	public void aNackedPacketIsSentAgain() throws Exception {
		String gate = "cgate" + RUN;
		Map<String, Object> full = new HashMap<String, Object>();
		// Capacity one with reject-publish makes the broker nack any publish that arrives while
		// the gate queue is full.
		full.put("x-max-length", 1);
		full.put("x-overflow", "reject-publish");
		broker.exchangeDeclare(DIRECT, "fanout", false);
		broker.queueDeclare(gate, false, false, false, full);
		// DIRECT is a fanout exchange, so every packet sent to "direct" also reaches the gate.
		broker.queueBind(gate, DIRECT, "");
		try {
			for (String data : new String[] { "first", "second" }) {
				assertTrue(server.sendPacketToSvc("direct", new SessionPacket(1, Body.newBuilder().addMsgs(ByteString.copyFromUtf8(data)).build())));
			}
			// the gate holds one message, so the broker nacks the second until there is room
			Thread.sleep(500);
			// Taking "first" frees room in the gate, and then the resent "second" arrives next.
			assertEquals("first", next(gate).getBody().getMsgs(0).toStringUtf8());
			assertEquals("second", next(gate).getBody().getMsgs(0).toStringUtf8());
		} finally {
			broker.queueDelete(gate);
			// Purged so the extra copies on DIRECT do not turn up in other tests' next(DIRECT).
			broker.queuePurge(DIRECT);
		}
	}

	@Test
	public void batchedPacketsAllArrive() throws Exception {
		// All five go to the batch=true service. Each must still arrive, in send order, as its own
		// packet.
		for (int i = 0; i < 5; i++) {
			SessionPacket p = new SessionPacket(1, Body.newBuilder().addMsgs(ByteString.copyFromUtf8("b" + i)).build());
			assertTrue(server.sendPacketToSvc("batch", p));
		}
		for (int i = 0; i < 5; i++) {
			SessionPacket p = next(BATCH);
			assertNotNull(p);
			assertEquals("b" + i, p.getBody().getMsgs(0).toStringUtf8());
		}
	}
}
