/*
 * Turns each channel the TCP server accepts into a ConnectionChannel that is bound to the shared
 * MethodStubs, and keeps the live connections in a set. Each connection gets a close callback that
 * removes it from the set. A connection therefore stays in the set from the moment it is accepted
 * until its channel reports a close.
 */
package com.nd.sdp.im.common.server;

import com.nd.sdp.im.common.MethodStubs;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.common.service.ServiceBase;
import com.nd.sdp.im.common.service.SessionPacket;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.net.NetChannel;

public class ProtocolService implements
        ServiceBase<SessionPacket, SessionPacket> {

    private final Logger log = LoggerFactory
            .getLogger(this.getClass());
    private MethodStubs stubs;
    private Set<ConnectionChannel> connSet = new HashSet<ConnectionChannel>();

    public ProtocolService(MethodStubs stubs) {
        log.info("ProtocolService(MethodStubs stubs={})", stubs);
        this.stubs = stubs;
    }

    @Override
    public ConnectionChannel handler(NetChannel<SessionPacket, SessionPacket> channel) {
        // The removal callback is attached before the connection is stored, so set membership
        // follows the channel's close event, which ConnectionChannel forwards through onClosed.
        final ConnectionChannel conn = new ConnectionChannel(channel, stubs);
        conn.setCloseRunnable(new Runnable() {
            @Override
            public void run() {
                removeChannel(conn);
            }
        });
        connSet.add(conn);
        return conn;
    }

    private void removeChannel(ConnectionChannel conn) {
        log.warn("conn{} on remove.", conn);
        connSet.remove(conn);
    }

    @Override
    public void init() {

    }
}
