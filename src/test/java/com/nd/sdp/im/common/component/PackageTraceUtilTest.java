/*
 * Starts a test server and a single TCP client channel whose consumer pushes every reply onto one
 * static queue. Each test sends one packet of echo requests from "client" to "disp" and takes
 * exactly one reply from that queue. The tests check three cases: a PackageTrace gaining "in" and
 * "out" steps, a packet whose first message does not parse, and a request sent with no trace.
 * Because all tests share the queue, a reply that arrives too late for its own test would be taken
 * by the next one.
 */
package com.nd.sdp.im.common.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.common.TestServices;
import com.nd.sdp.im.common.client.TcpClientAdapter;
import com.nd.sdp.im.common.service.ProtocolCodecs;
import com.nd.sdp.im.common.service.SessionPacket;
import com.nd.sdp.im.common.testmethods.EchoMethod;
import com.nd.sdp.im.protobuf.rpc.Package.Body;
import com.nd.sdp.im.protobuf.rpc.Package.PackageTrace;
import com.nd.sdp.im.protobuf.rpc.Package.RequestMsg;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.TimeTrace;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import reactor.core.Environment;
import reactor.function.Consumer;
import reactor.net.NetChannel;

/**
 * J9: a request carrying a PackageTrace gets an "in" and an "out" step naming this service; and
 * a packet of several requests, one of which does not parse.
 */
public class PackageTraceUtilTest {
	private static ConfigurableApplicationContext ctx;
	private static NetChannel<SessionPacket, SessionPacket> channel;
	/**
	 * Filled only by the channel consumer registered in start; tests remove one element each with
	 * a five-second wait.
	 */
	private static final LinkedBlockingQueue<SessionPacket> replies = new LinkedBlockingQueue<SessionPacket>();

	@BeforeClass
	public static void start() throws Exception {
		ctx = TestServices.context();
		int port = TestServices.freePort();
		TestServices.startServer(port);
		TcpClientAdapter<SessionPacket, SessionPacket> tcp =
				new TcpClientAdapter<SessionPacket, SessionPacket>(ctx.getBean(Environment.class));
		// ProtocolCodecs frames SessionPackets in both directions on this channel, so sends and
		// replies are whole packets rather than raw buffers.
		channel = tcp.setCodec(new ProtocolCodecs()).newTcpClient("127.0.0.1", port);
		// Registered once for the whole class, so replies to every test go through this one
		// consumer.
		channel.consume(new Consumer<SessionPacket>() {
			@Override
			public void accept(SessionPacket p) {
				replies.add(p);
			}
		});
	}

	@AfterClass
	public static void stop() {
		channel.close();
		ctx.close();
	}

	/**
	 * Builds one serialized echo request with the given sequence number and payload "t". Body
	 * holds its messages as ByteStrings, so the request is serialized here.
	 */
	private static ByteString echo(int seq) {
		return RequestMsg.newBuilder().setMethodId(EchoMethod.CMDID).setSeq(seq)
				.setData(ByteString.copyFromUtf8("t")).build().toByteString();
	}

	private static Body.Builder packet() {
		return Body.newBuilder().addTargets(TestServices.target("disp")).setFrom(TestServices.target("client"));
	}

	/**
	 * Sends a packet with op 1 carrying a single echo with sequence 1. The trace is attached only
	 * when it is non-null. The method then blocks up to five seconds for the next reply and
	 * returns its body.
	 */
	private static Body reply(PackageTrace trace) throws Exception {
		Body.Builder body = packet().addMsgs(echo(1));
		if (trace != null) {
			body.setPackageTrace(trace);
		}
		channel.send(new SessionPacket(1, body.build()));
		return replies.poll(5, TimeUnit.SECONDS).getBody();
	}

	@Test
	public void traceGetsInAndOutSteps() throws Exception {
		TimeTrace origin = TimeTrace.newBuilder().setStep("out").setSvc("client").setSvcnum(1).build();
		PackageTrace trace = reply(PackageTrace.newBuilder().addTrace(origin).build()).getPackageTrace();
		// The one step sent in, plus "in" on arrival and "out" on reply, gives 3. The original
		// step stays first and unchanged.
		assertEquals(3, trace.getTraceCount());
		assertEquals(origin, trace.getTrace(0));
		assertEquals("in", trace.getTrace(1).getStep());
		assertEquals("out", trace.getTrace(2).getStep());
		for (int i = 1; i < 3; i++) {
			// Both steps the service adds must name it, as "disp" with svcnum 7. The client's step
			// at index 0 is left out of the loop.
			assertEquals("disp", trace.getTrace(i).getSvc());
			assertEquals(7, trace.getTrace(i).getSvcnum());
		}
	}

	@Test
	public void aMessageThatDoesNotParseLeavesTheOthersAnswered() throws Exception {
		// A single 0xFF byte does not parse as a RequestMsg. It goes first, ahead of a valid echo
		// with sequence 2, in the same packet.
		channel.send(new SessionPacket(1, packet().addMsgs(ByteString.copyFrom(new byte[] { (byte) 0xFF }))
				.addMsgs(echo(2)).build()));
		// The first response in the reply answers sequence 2, so the broken message added no entry
		// ahead of it and did not stop the valid one from being handled.
		assertEquals(2, ResponseMsg.parseFrom(replies.poll(5, TimeUnit.SECONDS).getBody().getMsgs(0)).getSeq());
	}

	@Test
	public void noTraceGivesNoTrace() throws Exception {
		// With no trace in the request, the reply carries none at all, not an empty one.
		assertFalse(reply(null).hasPackageTrace());
	}
}
