/*
 * Covers Router behaviour under three settings, using contexts and the config-server stub from
 * RouterTest. With auto_regist off, nothing registers and no status is reported. With
 * ignore_routingtable_changed on, the server registers and answers the change notice, but never
 * fetches the new service. With no config server listening, startRouting returns with the router
 * unregistered.
 */
package com.nd.sdp.im.common.route;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nd.sdp.im.common.TestServices;
import com.nd.sdp.im.stubs.ConfigServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * J7 rules: auto_regist off, ignored RoutingTableChanged, and no config server.
 */
public class RouterRulesTest {

	@Test
	public void withoutAutoRegistNothingIsRegistered() throws Exception {
		int cfgPort = TestServices.freePort();
		ConfigurableApplicationContext ctx = RouterTest.context(cfgPort, TestServices.freePort(), "--imkeeper.auto_regist=false");
		ConfigServer configServer = RouterTest.startConfigServer(ctx, cfgPort);
		Router router = ctx.getBean(Router.class);
		router.startRouting();
		// Waits 1.5 s, past the one-second alive check set by RouterTest.context, so any
		// registration or status report would have shown up by now.
		Thread.sleep(1500);
		assertFalse(router.isServerRegisted());
		assertTrue(configServer.getRoutingTable().isEmpty());
		assertNull(configServer.getStatus("disp", 0));
		router.stopRouting();
		ctx.close();
	}

	@Test
	public void ignoredChangeIsAnsweredButNotFetched() throws Exception {
		int cfgPort = TestServices.freePort();
		int port = TestServices.freePort();
		ConfigurableApplicationContext ctx = RouterTest.context(cfgPort, port, "--imkeeper.ignore_routingtable_changed=true");
		final ConfigServer configServer = RouterTest.startConfigServer(ctx, cfgPort);
		TestServices.startServer(port);
		Router router = ctx.getBean(Router.class);
		router.startRouting();
		// Registration still happens with the ignore flag on; only change handling differs.
		assertTrue(router.isServerRegisted());
		RouterTest.registerOther(cfgPort, port);
		assertTrue(TestServices.eventually(new Callable<Boolean>() {
			public Boolean call() {
				// The config server counts exactly one answered notification for the "sync"
				// registration.
				return configServer.getNotifyAnswers() == 1;
			}
		}));
		Thread.sleep(300);
		// Even after a further 300 ms, no "sync" channel exists, so the change was answered but
		// the routing table was not fetched.
		assertNull(ctx.getBean(RoutingTable.class).getChannel("sync"));
		router.stopRouting();
		ctx.close();
	}

	@Test
	public void withoutConfigServerStartRoutingReturnsUnregistered() throws Exception {
		// Nothing is started on the config port, so registration cannot succeed.
		ConfigurableApplicationContext ctx = RouterTest.context(TestServices.freePort(), TestServices.freePort());
		Router router = ctx.getBean(Router.class);
		router.startRouting();
		assertFalse(router.isServerRegisted());
		ctx.close();
	}
}
