/*
 * Completes once it holds as many responses as there are targets, hands itself to the callback at
 * that point, and ignores any response after that.
 */
package com.nd.sdp.im.common.client;

import com.nd.sdp.im.protobuf.rpc.Package;

public final class AsyncRequest extends Request {
    private AsyncRequestCallback callback;

    public AsyncRequest(AsyncRequestCallback cb) {
        callback = cb;
    }

    @Override
    public void onResponse(Package.ResponseMsg rm) {
        if (finished) {
            return;
        }

        responseMsgs.add(rm);
        // targets must be set before the first response arrives; with two targets, the callback
        // runs on the second response.
        if (responseMsgs.size() >= targets.size()) {
            finished = true;
            if (callback != null) {
                callback.responseCallback(this);
            }
        }
    }

    public interface AsyncRequestCallback {
        void responseCallback(Request req);
    }
}
