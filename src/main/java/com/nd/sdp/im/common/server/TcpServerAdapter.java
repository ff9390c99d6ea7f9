/*
 * Wraps a Reactor TcpServerSpec for a Netty TCP server. The constructor fixes the environment, a
 * synchronous dispatcher and a consumer for accepted channels. listen and setCodec add to the
 * spec, and doStart builds and starts the server from it. Each accepted channel is passed to the
 * service set through setService, so setService must be called before doStart.
 */
package com.nd.sdp.im.common.server;

import com.nd.sdp.im.common.service.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Environment;
import reactor.event.dispatch.SynchronousDispatcher;
import reactor.function.Consumer;
import reactor.io.Buffer;
import reactor.io.encoding.Codec;
import reactor.net.NetChannel;
import reactor.net.netty.tcp.NettyTcpServer;
import reactor.net.tcp.TcpServer;
import reactor.net.tcp.spec.TcpServerSpec;
import reactor.util.Assert;

public class TcpServerAdapter<IN, OUT> {
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private final TcpServerSpec<IN, OUT> spec;
	private TcpServer<IN, OUT> server;
	private ServiceBase<IN, OUT> service;

	public TcpServerAdapter(Environment env) {
	    log.warn("in TcpServerAdapter thread: " + Thread.currentThread().getId());
		Assert.notNull(env, "Environment cannot be null.");
		this.spec = new TcpServerSpec<IN, OUT>(NettyTcpServer.class)
				.env(env)
				.dispatcher(new SynchronousDispatcher())// set to single thread
				.consume(new Consumer<NetChannel<IN, OUT>>() {
					@Override
					public void accept(NetChannel<IN, OUT> conn){
					    log.warn("accept an channel: " + Thread.currentThread().getId() + conn + this);
					    // The service field is read only when a connection is accepted, not when
					    // this consumer is created, so setService may come after the constructor
					    // as long as it precedes doStart.
					    service.handler(conn);
					}

				});
	}

	public TcpServerAdapter<IN, OUT> listen(int listenPort) {
		this.spec.listen(listenPort);
		return this;
	}
	public TcpServerAdapter<IN, OUT> listen(String host, int listenPort) {
		this.spec.listen(host, listenPort);
		return this;
	}
	public TcpServerAdapter<IN, OUT> setCodec(Codec<Buffer, IN, OUT> codec) {
		this.spec.codec(codec);
		return this;
	}
	public TcpServerAdapter<IN, OUT> setService(ServiceBase<IN, OUT> _service) {
		this.service = _service;
		return this;
	}
	public ServiceBase<IN, OUT> getService() {
		return this.service;
	}
	protected void doStart() {
		// The service is initialised before the server is built and started, so init completes
		// before any handler call for an accepted channel.
		service.init();
		server = spec.get().start(null);
	}

	protected void doStop() {
		try {
			server.shutdown().await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
