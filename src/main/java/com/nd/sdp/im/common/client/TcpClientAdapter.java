package com.nd.sdp.im.common.client;

import com.nd.sdp.im.common.service.ServiceBase;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Environment;
import reactor.core.composable.Promise;
import reactor.event.dispatch.SynchronousDispatcher;
import reactor.io.Buffer;
import reactor.io.encoding.Codec;
import reactor.net.NetChannel;
import reactor.net.netty.tcp.NettyTcpClient;
import reactor.net.tcp.TcpClient;
import reactor.net.tcp.spec.TcpClientSpec;
import reactor.net.tcp.spec.TcpClients;

public class TcpClientAdapter<IN, OUT> {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private Environment env;
    private Map<String, TcpClientSpec<IN, OUT>> specMap;
    private ServiceBase<IN, OUT> service;
    private Codec<Buffer, IN, OUT> codec;

    public TcpClientAdapter(Environment e) {
        this.env = e;
        specMap = new HashMap<String, TcpClientSpec<IN, OUT>>();
    }

    public TcpClientAdapter<IN, OUT> setCodec(Codec<Buffer, IN, OUT> c) {
        this.codec = c;
        return this;
    }

    public TcpClientAdapter<IN, OUT> setService(ServiceBase<IN, OUT> s) {
        this.service = s;
        return this;
    }

    public ServiceBase<IN, OUT> getService() {
        return service;
    }

    public NetChannel<IN, OUT> newTcpClient(String host, int port) {
        // Specs are cached per key, e.g. "h:8080". Codec and dispatcher are fixed when a key is
        // first seen, so a later setCodec does not change an existing key.
        String key = host + ":" + port;
        TcpClientSpec<IN, OUT> spec = specMap.get(key);
        if (spec == null) {
            spec = TcpClients.create(env, NettyTcpClient.class);
            // SynchronousDispatcher runs channel events on the calling thread instead of passing
            // them to a thread pool.
            spec.codec(codec).dispatcher(new SynchronousDispatcher());
            spec.connect(new InetSocketAddress(host, port));
            specMap.put(key, spec);
        }

        // Every call opens a new channel, even when the spec for this host and port is cached.
        // Each client has its own I/O threads: they are released when its channel closes, or at
        // once when no channel comes of it.
        final TcpClient<IN, OUT> client = spec.get();
        Promise<NetChannel<IN, OUT>> promise = client.open();
        try {
            // Blocks until the connection succeeds or fails. A null channel and an interruption
            // both give null to the caller; an interruption stays set on the thread.
            NetChannel<IN, OUT> channel = promise.await();
            if (channel != null) {
                channel.on().close(new Runnable() {
                    @Override
                    public void run() {
                        client.close();
                    }
                });
                return channel;
            } else {
                log.error("connect to {}:{} fail", host, port);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            client.close();
            throw e;
        }

        client.close();
        return null;
    }
}
