package com.nd.sdp.im.common;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.server.ReactorServer;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
		Map<String, String> all = new LinkedHashMap<String, String>();
		for (String arg : Arrays.asList(
				"--reactor.svctype=com.nd.sdp.im.common.server.ReactorServer",
				"--reactor.svcname=disp",
				"--reactor.svcnumber=7",
				"--im.addrs=127.0.0.1:5672", "--im.user=guest", "--im.passwd=guest", "--im.vhost=/",
				"--im.connection_size=1",
				"--mq.consume=exchange=disp,queue=disp,addr={im}",
				"--mq.produce=exchange=disp,addr={im},svc=disp")) {
			all.put(arg.substring(0, arg.indexOf('=')), arg);
		}
		// a key given twice would be read as both values, so the test's own value replaces the default
		for (String arg : args) {
			all.put(arg.substring(0, arg.indexOf('=')), arg);
		}
		return new SpringApplicationBuilder(TestServices.class).web(false).run(all.values().toArray(new String[0]));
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

	/**
	 * A channel of its own on the test broker, for looking at queues and deleting them.
	 */
	public static Channel brokerChannel() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		return factory.newConnection().createChannel();
	}

	/**
	 * Deletes the queues and exchanges of these names, and closes the channel.
	 */
	public static void deleteQueues(Channel channel, String... names) throws Exception {
		for (String name : names) {
			channel.queueDelete(name);
			channel.exchangeDelete(name);
		}
		channel.getConnection().close();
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
