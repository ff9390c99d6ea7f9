package com.nd.sdp.im.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the config keeper that ConfigLoader reads over HTTP, and for the ip-info lookup of
 * LocalIpAutoDetect. It is not the real keeper: it serves the files of one folder by URL path, on
 * the JDK's own HTTP server. A query is read as one more path segment, so /ipinfo?ip=1.2.3.4 is
 * answered from the file ipinfo/ip=1.2.3.4. A path with no file is answered by a body starting
 * with "KEEPER/", which is how the keeper tells that a config does not exist.
 *
 * Start: java com.nd.sdp.im.stubs.KeeperServer FOLDER PORT
 */
public class KeeperServer {
	private static final Logger log = LoggerFactory.getLogger(KeeperServer.class);

	private final HttpServer server;

	public KeeperServer(final File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String name = exchange.getRequestURI().getPath();
				if (exchange.getRequestURI().getQuery() != null) {
					name += "/" + exchange.getRequestURI().getQuery();
				}
				File file = new File(folder, name);
				byte[] body;
				int status = 200;
				if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
				} else {
					status = 404;
					body = ("KEEPER/" + name + " not found").getBytes(StandardCharsets.UTF_8);
				}
				log.info("GET {} -> {}", name, status);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		KeeperServer keeper = new KeeperServer(new File(args[0]), Integer.parseInt(args[1]));
		log.warn("keeper stand-in serves {} on 127.0.0.1:{}", args[0], keeper.getPort());
	}
}
