package com.nd.sdp.im.stubs;

import com.nd.sdp.im.common.Method;
import com.nd.sdp.im.common.MethodStubs;
import com.nd.sdp.im.common.SessionHandler;
import com.nd.sdp.im.common.client.AsyncRequest;
import com.nd.sdp.im.common.client.Request;
import com.nd.sdp.im.common.server.ReactorServer;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.protobuf.rpc.Config.GetRoutingTableResponse;
import com.nd.sdp.im.protobuf.rpc.Config.Info;
import com.nd.sdp.im.protobuf.rpc.Config.RegisterRequest;
import com.nd.sdp.im.protobuf.rpc.Config.RegisterResponse;
import com.nd.sdp.im.protobuf.rpc.Config.RoutingInfo;
import com.nd.sdp.im.protobuf.rpc.Config.Status;
import com.nd.sdp.im.protobuf.rpc.Config.UpdateStatusRequest;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Environment;

/**
 * Stand-in for the config server that route/Router talks to. It is not the real config server: it
 * runs on this library's own ReactorServer, set up in code, with the methods Router calls
 * (8193 register, 8194 unregister, 8195 routing table, 8196 status), and after a register or an
 * unregister it sends config.notify.RoutingTableChanged (-8192) to every other registered
 * connection.
 *
 * Start: java com.nd.sdp.im.stubs.ConfigServer PORT
 */
public class ConfigServer {
	private static final Logger log = LoggerFactory.getLogger(ConfigServer.class);

	private static class Entry {
		RoutingInfo info;
		ConnectionChannel conn;
	}

	private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
	private final Map<String, AtomicInteger> lastNumbers = new ConcurrentHashMap<String, AtomicInteger>();
	private final Map<String, Status> statuses = new ConcurrentHashMap<String, Status>();
	private final AtomicInteger notifyAnswers = new AtomicInteger();

	private static String key(String type, long number) {
		return type + "#" + number;
	}

	public ConfigServer(Environment env, int port) {
		MethodStubs stubs = new MethodStubs();
		stubs.registeMethod(new Register());
		stubs.registeMethod(new Unregister());
		stubs.registeMethod(new GetRoutingTable());
		stubs.registeMethod(new UpdateStatus());
		new ReactorServer(env).setHost("127.0.0.1").setPort(port).setStubs(stubs).startServer();
	}

	public List<RoutingInfo> getRoutingTable() {
		List<RoutingInfo> table = new ArrayList<RoutingInfo>();
		for (Entry e : entries.values()) {
			table.add(e.info);
		}
		return table;
	}

	public Status getStatus(String type, long number) {
		return statuses.get(key(type, number));
	}

	/**
	 * How many RoutingTableChanged notifications were answered.
	 */
	public int getNotifyAnswers() {
		return notifyAnswers.get();
	}

	private void notifyOthers(ConnectionChannel changed) {
		for (final Entry e : entries.values()) {
			if (e.conn == changed || e.conn.isClosed()) {
				continue;
			}
			Uri target = Uri.newBuilder().setServiceType(e.info.getServiceType())
					.setServiceNumber(e.info.getServiceNumber()).build();
			e.conn.sendAsyncRequest(Uri.newBuilder().setServiceType("cfg").build(), Collections.singletonList(target),
					-8192, null, new AsyncRequest.AsyncRequestCallback() {
						@Override
						public void responseCallback(Request req) {
							notifyAnswers.incrementAndGet();
						}
					});
		}
	}

	private class Register extends Method {
		Register() {
			cmdid = 8193;
			name = "config.Register";
		}

		@Override
		protected void onCall(SessionHandler handler, Uri target) throws Exception {
			RegisterRequest req = RegisterRequest.parseFrom(handler.getRequestMsg().getData());
			Info info = Info.parseFrom(req.getInfo());
			String type = info.getServiceName();
			if (!lastNumbers.containsKey(type)) {
				lastNumbers.put(type, new AtomicInteger());
			}
			long number = lastNumbers.get(type).incrementAndGet();
			Entry e = new Entry();
			e.conn = handler.getNetChannel();
			e.info = RoutingInfo.newBuilder().setServiceType(type).setServiceNumber(number)
					.setRoutingAddress(e.conn.getRemoteAddress() + ":" + req.getRoutingPort())
					.setInfo(req.getInfo()).build();
			entries.put(key(type, number), e);
			log.info("register {} {} at {}", type, number, e.info.getRoutingAddress());
			reply(handler, target, RegisterResponse.newBuilder().setServiceNumber(number).build().toByteString());
			notifyOthers(e.conn);
		}
	}

	private class Unregister extends Method {
		Unregister() {
			cmdid = 8194;
			name = "config.Unregister";
		}

		@Override
		protected void onCall(SessionHandler handler, Uri target) throws Exception {
			Uri from = handler.getFrom();
			entries.remove(key(from.getServiceType(), from.getServiceNumber()));
			log.info("unregister {} {}", from.getServiceType(), from.getServiceNumber());
			reply(handler, target, null);
			notifyOthers(handler.getNetChannel());
		}
	}

	private class GetRoutingTable extends Method {
		GetRoutingTable() {
			cmdid = 8195;
			name = "config.GetRoutingTable";
		}

		@Override
		protected void onCall(SessionHandler handler, Uri target) throws Exception {
			reply(handler, target, GetRoutingTableResponse.newBuilder().addAllRoutingTable(getRoutingTable())
					.build().toByteString());
		}
	}

	private class UpdateStatus extends Method {
		UpdateStatus() {
			cmdid = 8196;
			name = "config.UpdateStatus";
		}

		@Override
		protected void onCall(SessionHandler handler, Uri target) throws Exception {
			UpdateStatusRequest req = UpdateStatusRequest.parseFrom(handler.getRequestMsg().getData());
			Uri from = handler.getFrom();
			statuses.put(key(from.getServiceType(), from.getServiceNumber()), Status.parseFrom(req.getStatus()));
			reply(handler, target, null);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		new ConfigServer(new Environment(), Integer.parseInt(args[0]));
		log.warn("config server stand-in on 127.0.0.1:{}", args[0]);
		// the server's threads are daemons: serve until the process is stopped
		Thread.currentThread().join();
	}
}
