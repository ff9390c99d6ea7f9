/*
 * Starts one context, the config-server stub and a test server, then begins routing. Routing
 * registers this service as "disp" with the stub. Tests share that router and routing table. They
 * check registration, status reports, pickup of a second service registered later, sync and async
 * calls through the table, unknown targets, channel reuse and replacement, and unregistering on
 * stop. Helpers here are package-visible so RouterRulesTest builds its contexts the same way.
 */
package com.nd.sdp.im.common.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.common.MethodStubs;
import com.nd.sdp.im.common.TestServices;
import com.nd.sdp.im.common.client.AsyncRequest;
import com.nd.sdp.im.common.client.Request;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.common.testmethods.EchoMethod;
import com.nd.sdp.im.protobuf.rpc.Config.Info;
import com.nd.sdp.im.protobuf.rpc.Config.RegisterRequest;
import com.nd.sdp.im.protobuf.rpc.Config.RoutingInfo;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;
import com.nd.sdp.im.stubs.ConfigServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import reactor.core.Environment;

/**
 * J7 and J8: a service registers with the config-server stand-in and calls a service it listed.
 */
public class RouterTest {
	private static ConfigurableApplicationContext ctx;
	private static ConfigServer configServer;
	private static Router router;
	private static RoutingTable routingTable;
	private static int port;

	/**
	 * A context whose Router talks to the config server on cfgPort and announces reactor.port.
	 */
	static ConfigurableApplicationContext context(int cfgPort, int svcPort, String... args) {
		// The three fixed arguments come first, and the caller's arguments are copied in after
		// them.
		String[] all = new String[args.length + 3];
		all[0] = "--imkeeper.port=" + cfgPort;
		all[1] = "--reactor.port=" + svcPort;
		// A one-second alive check makes status reports and change handling show up quickly enough
		// for the tests' waits.
		all[2] = "--imkeeper.alive_check_sec=1";
		System.arraycopy(args, 0, all, 3, args.length);
		return TestServices.context(all);
	}

	static ConfigServer startConfigServer(ConfigurableApplicationContext c, int cfgPort) throws Exception {
		ConfigServer server = new ConfigServer(c.getBean(Environment.class), cfgPort);
		// Waits until the stub accepts connections, so startRouting does not race its startup.
		TestServices.waitForPort(cfgPort);
		return server;
	}

	/**
	 * Registers another service of type "sync" through a plain connection, as a second service
	 * would.
	 */
	static ConnectionChannel registerOther(int cfgPort, int routingPort) {
		// Connects as a plain client with empty stubs. It then sends a RegisterRequest naming
		// service "sync", whose routing port is the given one, to target "cfg" with a 3000 ms
		// timeout.
		ConnectionChannel other = ReactorConfig.createReactorClient().setStubs(new MethodStubs()).connect("127.0.0.1", cfgPort);
		RegisterRequest req = RegisterRequest.newBuilder().setRoutingPort(routingPort)
				.setInfo(Info.newBuilder().setServiceName("sync").build().toByteString()).build();
		other.sendSyncRequest(TestServices.target("sync"), Collections.singletonList(TestServices.target("cfg")),
				8193, req.toByteString(), 3000);
		return other;
	}

	/**
	 * Scans the stub's routing table for any entry with the given service type.
	 */
	static boolean lists(ConfigServer server, String type) {
		for (RoutingInfo info : server.getRoutingTable()) {
			if (info.getServiceType().equals(type)) {
				return true;
			}
		}
		return false;
	}

	@BeforeClass
	public static void start() throws Exception {
		int cfgPort = TestServices.freePort();
		port = TestServices.freePort();
		ctx = context(cfgPort, port);
		configServer = startConfigServer(ctx, cfgPort);
		TestServices.startServer(port);
		router = ctx.getBean(Router.class);
		routingTable = ctx.getBean(RoutingTable.class);
		router.startRouting();
	}

	@AfterClass
	public static void stop() {
		router.stopRouting();
		ctx.close();
	}

	@Test
	public void registersFetchesReportsAndFollowsChanges() throws Exception {
		assertTrue(router.isServerRegisted());
		// The service number is assigned at registration and used to look up this server's status.
		final long number = router.getServerUri().getServiceNumber();
		assertEquals("disp", router.getServerUri().getServiceType());
		assertTrue(lists(configServer, "disp"));
		assertTrue(TestServices.eventually(new Callable<Boolean>() {
			public Boolean call() {
				return configServer.getStatus("disp", number) != null;
			}
		}));
		assertTrue(configServer.getStatus("disp", number).getThreadCount() > 0);

		assertNull(routingTable.getChannel("sync"));
		// The "sync" entry points at this test's own server port, so once it is picked up, a
		// channel to it can really open.
		registerOther(ctx.getEnvironment().getProperty("imkeeper.port", Integer.class), port);
		assertTrue(TestServices.eventually(new Callable<Boolean>() {
			public Boolean call() {
				return routingTable.getChannel("sync") != null;
			}
		}));
	}

	@Test
	public void callsReachTheListedService() throws Exception {
		Uri from = TestServices.target("client");
		Uri any = TestServices.target("disp");
		// The same "disp" target is used twice, once with any number and once with this server's
		// assigned service number; both must reach the echo method.
		Uri numbered = Uri.newBuilder(any).setServiceNumber(router.getServerUri().getServiceNumber()).build();
		for (Uri t : new Uri[] { any, numbered }) {
			List<ResponseMsg> rsp = routingTable.sendSyncRequest(from, t, EchoMethod.CMDID, ByteString.copyFromUtf8("routed"), 3000);
			assertEquals("routed", rsp.get(0).getData().toStringUtf8());
		}
		final LinkedBlockingQueue<Request> answers = new LinkedBlockingQueue<Request>();
		routingTable.sendAsyncRequest(from, numbered, EchoMethod.CMDID, ByteString.copyFromUtf8("async"),
				new AsyncRequest.AsyncRequestCallback() {
					public void responseCallback(Request req) {
						answers.add(req);
					}
				});
		assertEquals("async", answers.poll(5, TimeUnit.SECONDS).getResponseMsgs().get(0).getData().toStringUtf8());
	}

	@Test
	public void unreachableTargetsGiveNoChannelAndNoResponses() throws Exception {
		Uri nobody = Uri.newBuilder().setServiceType("nosuchsvc").setServiceNumber(5).build();
		assertNull(routingTable.getChannel("nosuchsvc", 5));
		// An unknown target gives no channel and a null sync result. The async call still calls
		// back, with an empty response list.
		assertNull(routingTable.sendSyncRequest(TestServices.target("client"), nobody, EchoMethod.CMDID, null, 1000));
		final LinkedBlockingQueue<Request> answers = new LinkedBlockingQueue<Request>();
		routingTable.sendAsyncRequest(TestServices.target("client"), TestServices.target("nosuchsvc"), EchoMethod.CMDID, null,
				new AsyncRequest.AsyncRequestCallback() {
					public void responseCallback(Request req) {
						answers.add(req);
					}
				});
		assertTrue(answers.poll(1, TimeUnit.SECONDS).getResponseMsgs().isEmpty());
	}

	@Test
	public void poolReusesOpenChannelsAndReplacesClosedOnes() throws Exception {
		final ConnectionChannel first = routingTable.getChannel("disp");
		assertNotNull(first);
		// An open channel is handed out again as the same object.
		assertSame(first, routingTable.getChannel("disp"));
		first.close();
		assertTrue(TestServices.eventually(new Callable<Boolean>() {
			public Boolean call() {
				return first.isClosed();
			}
		}));
		// After the pooled channel closed, a fresh open one replaces it.
		ConnectionChannel second = routingTable.getChannel("disp");
		assertNotSame(first, second);
		assertTrue(!second.isClosed());
	}

	@Test
	public void stopRoutingUnregisters() throws Exception {
		assertTrue(lists(configServer, "disp"));
		router.stopRouting();
		assertTrue(TestServices.eventually(new Callable<Boolean>() {
			public Boolean call() {
				return !lists(configServer, "disp");
			}
		}));
		// Routing is started again so that tests running later still find the service registered.
		router.startRouting();
		assertTrue(router.isServerRegisted());
	}
}
