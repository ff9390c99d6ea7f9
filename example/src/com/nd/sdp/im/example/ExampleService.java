/*
 * Starts a disp service and checks it by calling its own echo method twice. main loads the disp
 * config, starts Spring and then a ReactorServer with the methods found in the example package. It
 * starts routing, then starts the RabbitMQ cluster server, whose ProtocolService is built on the
 * same method stubs as the TCP server. It then sends one echo through the routing table and one
 * over MQ, prints each result, and blocks so the service keeps running.
 */
package com.nd.sdp.im.example;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.common.component.ConfigLoader;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.rabbitmqcluster.MQServer;
import com.nd.sdp.im.common.route.Router;
import com.nd.sdp.im.common.route.RoutingTable;
import com.nd.sdp.im.common.server.ProtocolService;
import com.nd.sdp.im.common.server.ReactorServer;
import com.nd.sdp.im.common.service.ProtocolCodecs;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * An example service of type "disp" built on the library: config from the keeper, an RPC server
 * over TCP registered with the config server, and RPC over a RabbitMQ cluster. It calls its own
 * echo once over each, prints both replies and keeps serving.
 */
@SpringBootApplication(scanBasePackages = { "com.nd.sdp.im.common", "com.nd.sdp.im.example" })
public class ExampleService {

	public static void main(String[] args) throws Exception {
		String text = "hello";
		// The last argument without a leading "--" becomes the echo text; with no such argument it
		// stays "hello". All arguments, this one included, still go to loadConfig.
		for (String arg : args) {
			if (!arg.startsWith("--")) {
				text = arg;
			}
		}
		String[] springArgs = ConfigLoader.loadConfig(args, "disp", new HashMap<String, String>());
		ConfigurableApplicationContext ctx = SpringApplication.run(ExampleService.class, springArgs);

		ReactorServer server = ReactorConfig.createReactorServer();
		server.scanMethodsAndRegist("com/nd/sdp/im/example");
		server.startServer();

		Router router = ctx.getBean(Router.class);
		router.startRouting();

		MQServer mq = ReactorConfig.getRabbitmqClusterServer().getMQServer();
		mq.setCodec(new ProtocolCodecs());
		// Passing the TCP server's stubs lets requests arriving over MQ reach the methods
		// registered above, EchoMethod among them.
		mq.setService(new ProtocolService(server.getStubs()));
		mq.doStart();

		Uri disp = Uri.newBuilder().setServiceType("disp").build();
		ByteString data = ByteString.copyFromUtf8(text);
		List<ResponseMsg> tcp = ctx.getBean(RoutingTable.class).sendSyncRequest(router.getServerUri(), disp,
				EchoMethod.CMDID, data, 5000);
		// A null list is printed as "(no reply)"; otherwise only the first response's data is
		// shown.
		System.out.println("tcp echo: " + (tcp == null ? "(no reply)" : tcp.get(0).getData().toStringUtf8()));
		List<ResponseMsg> overMq = mq.SendSyncRequest(disp, Collections.singletonList(disp), EchoMethod.CMDID, data, 5000);
		System.out.println("mq echo: " + (overMq == null ? "(no reply)" : overMq.get(0).getData().toStringUtf8()));
		System.out.println("serving; stop with Ctrl-C");
		// Joining the current thread never returns, so main keeps the process alive until it is
		// killed.
		Thread.currentThread().join();
	}
}
