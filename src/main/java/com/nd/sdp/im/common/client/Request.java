/*
 * Holds the state a request shares with its subclasses: the sender, the target list, the request
 * message, a sequence number and the responses gathered so far. Each subclass decides in
 * onResponse when enough responses have arrived, and sets finished.
 */
package com.nd.sdp.im.common.client;

import com.nd.sdp.im.protobuf.rpc.Package;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Request {
    /**
     * Package-private so subclasses in this package can set it; once it is true, the subclasses
     * here ignore further responses.
     */
    boolean finished = false;
    protected Package.Uri from;
    protected List<Package.Uri> targets;
    protected Package.RequestMsg requestMsg;
    /**
     * Copy-on-write lets getResponseMsgs be iterated while onResponse adds to it, without a
     * ConcurrentModificationException.
     */
    protected List<Package.ResponseMsg> responseMsgs = new CopyOnWriteArrayList<Package.ResponseMsg>();
    private int seq;

    Request() {
        // targets stays null until setTargets; the subclasses read its size on every response, so
        // it must be set before any response arrives.
        targets = null;
    }

    public Request setFrom(Package.Uri f) {
        from = f;
        return this;
    }

    public Request setTargets(List<Package.Uri> ts) {
        targets = ts;
        return this;
    }

    public Request setRequestMsg(Package.RequestMsg req) {
        requestMsg = req;
        return this;
    }

    public void setSeq(int s) {
        seq = s;
    }

    public int getSeq() {
        return seq;
    }

    public Package.Uri getFrom() {
        return from;
    }

    public List<Package.Uri> getTargets() {
        return targets;
    }

    public Package.RequestMsg getRequestMsg() {
        return requestMsg;
    }

    public List<Package.ResponseMsg> getResponseMsgs() {
        return responseMsgs;
    }

    public boolean isFinished() {
        return finished;
    }

    public abstract void onResponse(Package.ResponseMsg rm);
}
