/*
 * Checks Declaration.parse against the cluster configuration of a live context. It covers refused
 * declarations, the queue name defaulting to the exchange, the resolved address, and random queue
 * names. A second test starts and immediately stops a cluster server, then checks that a message
 * published afterwards stays in its queue unconsumed.
 */
package com.nd.sdp.im.common.rabbitmqcluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nd.sdp.im.common.TestServices;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.server.ProtocolService;
import com.nd.sdp.im.common.service.ProtocolCodecs;
import com.rabbitmq.client.Channel;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * J12 rules: cluster declarations, and doStop ending consumption.
 */
public class DeclarationTest {

	/**
	 * Passes only when parse throws InvalidRabbitDeclaration. Any other exception propagates and
	 * fails the test.
	 */
	private static void assertRefused(String text) {
		try {
			Declaration.parse(text);
			fail("accepted " + text);
		} catch (Declaration.InvalidRabbitDeclaration expected) {
		}
	}

	@Test
	public void declarationsNeedAnAddrAndBooleans() throws Exception {
		ConfigurableApplicationContext ctx = TestServices.context();
		try {
			// Refused cases, in order: no addr, a durable value that is not a boolean, and an
			// unknown cluster name.
			assertRefused("exchange=e,queue=q");
			assertRefused("exchange=e,addr={im},durable=yes");
			assertRefused("exchange=e,addr={nosuchcluster}");
			Declaration d = Declaration.parse("exchange=e,addr={im},durable=false");
			// With no queue given, the queue name is the exchange name.
			assertEquals("e", d.getQueue());
			assertEquals("127.0.0.1:5672", d.getAddrs());
			assertEquals(1, d.getConnectionSize());
			Declaration random = Declaration.parse("exchange=e,queue=q,addr={im},hashsize=3,randomqueue=true");
			assertEquals("e", random.getExchange());
			// randomqueue replaces the given queue with a new 32-character name on each parse, and
			// hashsize then reads 0.
			assertEquals(32, random.getQueue().length());
			assertNotEquals(random.getQueue(), Declaration.parse("exchange=e,addr={im},randomqueue=true").getQueue());
			assertEquals(0, random.getHashSize());
		} finally {
			ctx.close();
		}
	}

	@Test
	public void doStopEndsConsuming() throws Exception {
		String queue = "cstop" + ClusterServerTest.RUN;
		ConfigurableApplicationContext ctx = ClusterServerTest.context("exchange=" + queue + ",queue=" + queue + ",addr={im}");
		MQServer server = ReactorConfig.getRabbitmqClusterServer().getMQServer();
		server.setCodec(new ProtocolCodecs());
		server.setService(new ProtocolService(ReactorConfig.scanMethodsAndRegist(TestServices.METHODS)));
		server.doStart();
		server.doStop();
		Channel broker = TestServices.brokerChannel();
		// Published after doStop; the message must still be in the queue after 500 ms, which shows
		// nothing consumed it.
		broker.basicPublish(queue, "", null, ClusterServerTest.request("after stop"));
		Thread.sleep(500);
		assertTrue(broker.basicGet(queue, true) != null);
		TestServices.deleteQueues(broker, queue);
		ctx.close();
	}
}
