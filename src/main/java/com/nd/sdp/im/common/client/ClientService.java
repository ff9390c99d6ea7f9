/*
 * Wraps each new network channel in a ConnectionChannel built from the shared method stubs and
 * keeps every wrapper in a set. Each wrapper gets a close hook that removes that same wrapper from
 * the set, so closed connections drop out of the set.
 */
package com.nd.sdp.im.common.client;

import com.nd.sdp.im.common.MethodStubs;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.common.service.ServiceBase;
import com.nd.sdp.im.common.service.SessionPacket;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.net.NetChannel;

public class ClientService implements ServiceBase<SessionPacket, SessionPacket> {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private MethodStubs stubs;
    /**
     * A plain HashSet keyed on the wrapper objects, added to in handler and removed from by the
     * close hook.
     */
    private Set<ConnectionChannel> connSet = new HashSet<>();

    public ClientService(MethodStubs stubs) {
        this.stubs = stubs;
    }

    @Override
    public void init() {
    }

    @Override
    public ConnectionChannel handler(final NetChannel<SessionPacket, SessionPacket> channel) {
        final ConnectionChannel conn = new ConnectionChannel(channel, stubs);
        // The hook captures conn, so a close removes exactly this wrapper and no other connection.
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
}
