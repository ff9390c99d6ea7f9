/*
 * Opens TCP client connections whose SessionPacket traffic is encoded and decoded by
 * ProtocolCodecs. Method stubs come either from setStubs or from a package scan, and must be in
 * place before connect. connect builds a fresh ClientService from the stubs held at that moment,
 * opens a channel through the adapter, and wraps the channel with that service's handler.
 */
package com.nd.sdp.im.common.client;

import com.nd.sdp.im.common.MethodStubs;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.common.service.ProtocolCodecs;
import com.nd.sdp.im.common.service.SessionPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Environment;
import reactor.net.NetChannel;

public class ReactorClient {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private MethodStubs stubs;
    TcpClientAdapter<SessionPacket, SessionPacket> tcp;

    public ReactorClient(Environment env) {
        this.tcp = new TcpClientAdapter<SessionPacket, SessionPacket>(env);
        tcp.setCodec(new ProtocolCodecs());
    }

    public ReactorClient setStubs(MethodStubs s) {
        stubs = s;
        return this;
    }

    public ReactorClient scanMethodsAndRegist(String basepath) {
        stubs = ReactorConfig.scanMethodsAndRegist(basepath);
        return this;
    }

    public ConnectionChannel connect(String host, int port) {
        log.info("ReactorClient connect {}:{} ..", host, port);
        try {
            // Each connect replaces the adapter's service with a new one built from the current
            // stubs, so stubs changed later affect only later connections.
            tcp.setService(new ClientService(stubs));
            NetChannel<SessionPacket, SessionPacket> channel = tcp.newTcpClient(host, port);
            return (ConnectionChannel)tcp.getService().handler(channel);
        }
        catch (RuntimeException e) {
            log.error("ReactorClient.connect({}, {}), fail({})", host, port, e.getMessage());
            return null;
        }
    }
}
