/*
 * Handles the routing-table-changed notification, which is registered under method id -8192.
 * Unless a config flag says to ignore it, it asks the Router to fetch a fresh routing table, but
 * only once the server has registered. In every case it then sends an empty reply, so the
 * notifying side always gets an answer.
 */
package com.nd.sdp.im.common.route.client_methods;

import com.nd.sdp.im.common.Method;
import com.nd.sdp.im.common.SessionHandler;
import com.nd.sdp.im.common.route.Router;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Fetch router table
 */
@Component
public final  class RoutingTableChangedMethod extends Method {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private Router router;

    // IGNORE RoutingTableChanges
    @Value("${imkeeper.ignore_routingtable_changed:false}")
    private boolean configIgnoreRoutingtableChanged;

    public RoutingTableChangedMethod () {
        cmdid =  -8192;
        name = "config.notify.RoutingTableChanged";
    }

    @Override
    protected void onCall(SessionHandler handler, Uri target)
            throws Exception {

        // With the property imkeeper.ignore_routingtable_changed set (the default is false), no
        // fetch happens at all, but the reply at the end of the method is still sent.
        if (configIgnoreRoutingtableChanged) {
            // ignore callback
            log.trace("RoutingTableChangedMethod.onCall() ignore routingtable changed");
        } else {
            log.debug("RoutingTableChangedMethod.onCall()");
            if (router.isServerRegisted()) {
                // only refresh routingtable after registed
                router.fetchRoutingTable();
            }
        }

        // notify must reply
        reply(handler, target, null);
    }
}
