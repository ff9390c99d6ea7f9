/*
 * Runs a ReactorClient against a ReactorServer of the same library on a free local port. It covers
 * sync and async echo calls, timeouts, replies from two targets, heartbeats, refused connections
 * and the release of I/O threads. The context and server start once for the class, and most tests
 * open and close their own connection. Two tests drive SyncRequest directly, without a network, to
 * check how waitResponse treats an answer already present and a wakeup that brings none.
 */
package com.nd.sdp.im.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.common.MethodStubs;
import com.nd.sdp.im.common.TestServices;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.common.testmethods.EchoMethod;
import com.nd.sdp.im.common.testmethods.FailingMethod;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * J2: a ReactorClient calling a ReactorServer of the same library.
 */
public class ReactorClientTest {
	private static ConfigurableApplicationContext ctx;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		ctx = TestServices.context();
		port = TestServices.freePort();
		TestServices.startServer(port);
	}

	@AfterClass
	public static void stop() {
		ctx.close();
	}

	/**
	 * Gives null when nothing accepts on the port, which the closed-port tests rely on.
	 */
	private static ConnectionChannel connect(int p) {
		return ReactorConfig.createReactorClient().setStubs(new MethodStubs()).connect("127.0.0.1", p);
	}

	/**
	 * Sends an async echo request and gives every callback call that came within five seconds.
	 */
	private static List<Request> asyncCalls(ConnectionChannel conn, List<Uri> ts, String data) throws Exception {
		// The callback runs on another thread, hence the copy-on-write list. The latch opens on
		// the first callback, and the extra 200 ms sleep gives a second callback time to arrive,
		// so callers can assert there was exactly one.
		final List<Request> calls = new CopyOnWriteArrayList<Request>();
		final CountDownLatch done = new CountDownLatch(1);
		conn.sendAsyncRequest(TestServices.target("client"), ts, EchoMethod.CMDID, ByteString.copyFromUtf8(data),
				new AsyncRequest.AsyncRequestCallback() {
					@Override
					public void responseCallback(Request req) {
						calls.add(req);
						done.countDown();
					}
				});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		Thread.sleep(200);
		return calls;
	}

	@Test
	public void syncRequestReturnsTheReplyPromptly() {
		ConnectionChannel conn = connect(port);
		long begin = System.currentTimeMillis();
		ResponseMsg rsp = TestServices.call(conn, EchoMethod.CMDID, "ping", 10000);
		assertEquals("ping", rsp.getData().toStringUtf8());
		// The 10000 ms timeout is only a ceiling; a reply must end the wait within 5000 ms.
		assertTrue(System.currentTimeMillis() - begin < 5000);
		conn.close();
	}

	@Test
	public void syncRequestGivesNullWhenNoReplyInTime() {
		ConnectionChannel conn = connect(port);
		// No reply is expected for "silent", so the 300 ms wait must end with null.
		assertNull(TestServices.call(conn, FailingMethod.CMDID, "silent", 300));
		conn.close();
	}

	@Test(timeout = 5000)
	public void waitResponseDoesNotWaitForAnswersAlreadyThere() {
		// With a timeout of 0 and the answer delivered first, waitResponse must return true at
		// once; the 5000 ms test timeout catches a wait that blocks.
		SyncRequest req = new SyncRequest(0);
		req.setTargets(Collections.singletonList(TestServices.target("disp")));
		req.onResponse(ResponseMsg.newBuilder().setSeq(1).build());
		assertTrue(req.waitResponse());
		assertEquals(1, req.getResponseMsgs().size());
	}

	@Test
	public void waitResponseWaitsOnAfterAWakeupWithoutAnswers() throws Exception {
		final SyncRequest req = new SyncRequest(5000);
		req.setTargets(Collections.singletonList(TestServices.target("disp")));
		// The helper thread first wakes the waiter with notifyAll and no answer, then delivers one
		// 200 ms later. waitResponse must keep waiting after the bare wakeup and return true once
		// the answer arrives.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(200);
					synchronized (req) {
						req.notifyAll();
					}
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
				req.onResponse(ResponseMsg.newBuilder().setSeq(1).build());
			}
		}).start();
		assertTrue(req.waitResponse());
	}

	private static Set<Thread> ioThreads() {
		Set<Thread> io = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("reactor-tcp-io")) {
				io.add(t);
			}
		}
		return io;
	}

	@Test
	public void closedAndFailedConnectionsReleaseTheirThreads() throws Exception {
		// first every I/O thread of the server gets a connection, so none of them starts later
		for (int i = 0; i < 2 * Runtime.getRuntime().availableProcessors(); i++) {
			connect(port).close();
		}
		// The snapshot is taken once every I/O thread exists. After one more closed connection and
		// two failed connects, polling must find no reactor-tcp-io thread outside it.
		final Set<Thread> before = ioThreads();
		connect(port).close();
		assertNull(connect(TestServices.freePort()));
		assertNull(connect(TestServices.freePort()));
		assertTrue(TestServices.eventually(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return before.containsAll(ioThreads());
			}
		}));
	}

	@Test
	public void asyncRequestCallsBackOnceWithTheResponse() throws Exception {
		ConnectionChannel conn = connect(port);
		List<Request> calls = asyncCalls(conn, Collections.singletonList(TestServices.target("disp")), "async");
		assertEquals(1, calls.size());
		assertEquals("async", calls.get(0).getResponseMsgs().get(0).getData().toStringUtf8());
		conn.close();
	}

	@Test
	public void requestsToTwoTargetsGetBothReplies() throws Exception {
		ConnectionChannel conn = connect(port);
		List<Uri> ts = Arrays.asList(TestServices.target("north"), TestServices.target("south"));
		List<ResponseMsg> rsp = conn.sendSyncRequest(TestServices.target("client"), ts, EchoMethod.CMDID,
				ByteString.copyFromUtf8("both"), 5000);
		// One request to two targets yields two responses; the async form below must call back
		// once, carrying both.
		assertEquals(2, rsp.size());
		assertEquals("both", rsp.get(1).getData().toStringUtf8());

		List<Request> calls = asyncCalls(conn, ts, "both");
		assertEquals(1, calls.size());
		assertEquals(2, calls.get(0).getResponseMsgs().size());
		conn.close();
	}

	@Test
	public void heartbeatIsAnswered() throws Exception {
		ConnectionChannel conn = connect(port);
		// Sleeping past a second before the heartbeat lets its answer bring a later packet time.
		// The loop then polls up to 50 times, 100 ms apart, for that time to move.
		long first = conn.getLastPacketTime();
		Thread.sleep(1100);
		conn.sendHeartbeat();
		for (int i = 0; i < 50 && conn.getLastPacketTime() == first; i++) {
			Thread.sleep(100);
		}
		assertTrue(conn.getLastPacketTime() > first);
		conn.close();
	}

	@Test
	public void connectToAClosedPortGivesNull() throws Exception {
		assertNull(connect(TestServices.freePort()));
	}
}
