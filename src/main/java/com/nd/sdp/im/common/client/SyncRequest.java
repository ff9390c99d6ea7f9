package com.nd.sdp.im.common.client;

import com.nd.sdp.im.protobuf.rpc.Package;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SyncRequest extends Request {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private int millsecond;

    public SyncRequest(int millsec) {
        millsecond = millsec;
    }

    @Override
    public void onResponse(Package.ResponseMsg rm) {
        synchronized (this) {
            if (finished) {
                return;
            }
            responseMsgs.add(rm);
            // For example, with three targets the third response finishes the request and wakes
            // the waiter.
            if (responseMsgs.size() >= targets.size()) {
                finished = true;
                notifyAll();
            }
        }
    }

    public boolean waitResponse() {
        try {
            boolean bret;
            synchronized (this) {
                // Waits at most millsecond ms, and a value of 0 waits with no limit. Responses
                // that arrived before this call already finished the request, so there is no wait,
                // and a wakeup with the request unfinished waits again for the time left.
                long deadline = System.currentTimeMillis() + millsecond;
                while (!finished) {
                    long left = deadline - System.currentTimeMillis();
                    if (millsecond != 0 && left <= 0) {
                        break;
                    }
                    wait(millsecond == 0 ? 0 : left);
                }
                bret = finished;
                // The request is closed even on timeout, so late responses are ignored and the
                // result cannot change.
                finished = true;
            }
            return bret;
        } catch (Exception e) {
            log.warn("waitResponse except {}", e.getMessage());
            return false;
        }
    }
}
