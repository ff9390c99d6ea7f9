/*
 * Checks over a real TCP connection that the server runs the method registered for a request's
 * cmdid and turns failures into error codes and messages. One Spring context and one test server
 * on a free port are started before all tests and closed after them. Every test shares the single
 * client connection, sends one request through TestServices.call with a 3000 ms wait, and inspects
 * the response.
 */
package com.nd.sdp.im.common;

import static org.junit.Assert.assertEquals;

import com.nd.sdp.im.common.client.ReactorClient;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.common.testmethods.EchoMethod;
import com.nd.sdp.im.common.testmethods.FailingMethod;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * J1: requests reach the method with that cmdid over TCP, and errors come back as codes.
 */
public class ReactorServerTest {
	private static ConfigurableApplicationContext ctx;
	private static ConnectionChannel conn;

	@BeforeClass
	public static void start() throws Exception {
		ctx = TestServices.context();
		int port = TestServices.freePort();
		TestServices.startServer(port);
		ReactorClient client = ReactorConfig.createReactorClient();
		conn = client.setStubs(new MethodStubs()).connect("127.0.0.1", port);
	}

	@AfterClass
	public static void stop() {
		conn.close();
		ctx.close();
	}

	@Test
	public void methodReplyComesBack() {
		ResponseMsg rsp = TestServices.call(conn, EchoMethod.CMDID, "hello", 3000);
		assertEquals(0, rsp.getErrCode());
		assertEquals("hello", rsp.getData().toStringUtf8());
	}

	@Test
	public void methodExceptionGivesItsCodeAndReason() {
		// The same cmdid fails in two ways, chosen by the data. "method" must come back with the
		// method's own code and reason, and "other" with the generic code and the exception's
		// toString as the message.
		ResponseMsg rsp = TestServices.call(conn, FailingMethod.CMDID, "method", 3000);
		assertEquals(1234, rsp.getErrCode());
		assertEquals("bad request", rsp.getErrMsg());
	}

	@Test
	public void otherExceptionGivesInternalError() {
		ResponseMsg rsp = TestServices.call(conn, FailingMethod.CMDID, "other", 3000);
		assertEquals(-32603, rsp.getErrCode());
		assertEquals("java.lang.IllegalStateException: boom", rsp.getErrMsg());
	}

	@Test
	public void unknownCmdidGivesMethodNotFound() {
		// No method is registered for cmdid 999, so the answer carries -32602 and "cmdid not
		// found".
		ResponseMsg rsp = TestServices.call(conn, 999, "x", 3000);
		assertEquals(-32602, rsp.getErrCode());
		assertEquals("cmdid not found", rsp.getErrMsg());
	}
}
