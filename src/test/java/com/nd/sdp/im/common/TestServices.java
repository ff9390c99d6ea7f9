package com.nd.sdp.im.common;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.server.ReactorServer;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Starts the library the way a service does: a Spring Boot context over com.nd.sdp.im.common,
 * configured by command-line arguments.
 */
@Configuration
@EnableAutoConfiguration
@ComponentScan("com.nd.sdp.im.common")
public class TestServices {
	public static final String METHODS = "com/nd/sdp/im/common/testmethods";

	public static ConfigurableApplicationContext context(String... args) {
		List<String> all = new ArrayList<String>(Arrays.asList(
				"--reactor.svctype=com.nd.sdp.im.common.server.ReactorServer",
				"--reactor.svcname=disp",
				"--reactor.svcnumber=7",
				"--im.addrs=127.0.0.1:5672", "--im.user=guest", "--im.passwd=guest", "--im.vhost=/",
				"--im.connection_size=1",
				"--mq.consume=exchange=disp,queue=disp,addr={im}",
				"--mq.produce=exchange=disp,addr={im},svc=disp"));
		all.addAll(Arrays.asList(args));
		return new SpringApplicationBuilder(TestServices.class).web(false).run(all.toArray(new String[0]));
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Starts a ReactorServer with the test methods and waits until it accepts connections.
	 */
	public static ReactorServer startServer(int port) throws Exception {
		ReactorServer server = ReactorConfig.createReactorServer();
		server.scanMethodsAndRegist(METHODS);
		server.setHost("127.0.0.1").setPort(port).startServer();
		waitForPort(port);
		return server;
	}

	public static void waitForPort(int port) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	/**
	 * Polls the condition for up to five seconds.
	 */
	public static boolean eventually(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public static Uri target(String svc) {
		return Uri.newBuilder().setServiceType(svc).build();
	}

	public static ResponseMsg call(ConnectionChannel conn, int cmdid, String data, int millsec) {
		List<ResponseMsg> rsp = conn.sendSyncRequest(target("client"), Collections.singletonList(target("disp")),
				cmdid, ByteString.copyFromUtf8(data), millsec);
		return rsp == null ? null : rsp.get(0);
	}
}
