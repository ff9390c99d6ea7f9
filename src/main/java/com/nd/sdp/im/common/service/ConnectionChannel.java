/*
 * Wraps one network channel as an RPC endpoint. Incoming packets are dispatched by op: requests go
 * to the Method that the MethodStubs find for their id, responses are matched by seq to pending
 * requests, and heartbeats are answered. Outgoing sync and async requests take a seq from a
 * per-connection counter, wait in a request queue until they report finished or a sync wait fails,
 * and are sent as op 1 packets; replies go out as op 2. The connection also records the time of
 * the last handled packet in seconds, and runs a close callback when the channel closes.
 */
package com.nd.sdp.im.common.service;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.nd.sdp.im.common.Method;
import com.nd.sdp.im.common.MethodStubs;
import com.nd.sdp.im.common.SessionHandler;
import com.nd.sdp.im.common.client.AsyncRequest;
import com.nd.sdp.im.common.client.Request;
import com.nd.sdp.im.common.client.SyncRequest;
import com.nd.sdp.im.common.component.PackageTraceUtil;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.protobuf.rpc.Package.Body;
import com.nd.sdp.im.protobuf.rpc.Package.PackageTrace;
import com.nd.sdp.im.protobuf.rpc.Package.RequestMsg;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.function.Consumer;
import reactor.net.NetChannel;

public class ConnectionChannel {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Seq numbers start at 1, because incrementAndGet is applied to a counter that starts at 0.
     * After Integer.MAX_VALUE they wrap around to negative values, which still work as map keys.
     */
    private class RequestQueue {
        private Map<Integer, Request> reqmap = new ConcurrentHashMap<Integer, Request>();
        private AtomicInteger seq = new AtomicInteger();

        public int getSeq() {
            return this.seq.incrementAndGet();
        }

        public void pushRequestMsg(Request r) {
            // The map is keyed by the request's own seq, so setSeq must be called before pushing.
            // Pushing a second request with the same seq replaces the first.
            int sq = r.getSeq();
            reqmap.put(sq, r);
        }

        /**
         * Returns null for a seq that is unknown, already answered or timed out, because an entry
         * is removed once each of its targets has answered or its sync wait has ended.
         */
        public Request getRequestMsg(int s) {
            return reqmap.get(s);
        }

        public Request popRequestMsg(int s) {
            return reqmap.remove(s);
        }
    }
    private RequestQueue requestQueue = new RequestQueue();
    private NetChannel<SessionPacket, SessionPacket> channel;
    private MethodStubs stubs;

    private boolean isClosed = false;
    private Runnable runOnClose;
    // connection idle timeout
    long lastPacketTime;

    @Override
    public void finalize() {
    }

    public void setCloseRunnable(Runnable runnable) {
        this.runOnClose = runnable;
    }

    /**
     * Marks the connection closed and runs the callback from setCloseRunnable. That callback must
     * be set before the channel can close; ProtocolService sets it straight after construction.
     */
    void onClosed() {
        isClosed = true;
        runOnClose.run();
    }

    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Seconds since the epoch. It is set at construction and after every packet that handle
     * processes without an exception.
     */
    public long getLastPacketTime() {
        return lastPacketTime;
    }

    public ConnectionChannel(
            final NetChannel<SessionPacket, SessionPacket> c,
            MethodStubs s) {
        this.channel = c;
        this.stubs = s;
        // Starts the idle clock in whole seconds, so a connection that never sends a packet still
        // has a reference time.
        lastPacketTime = System.currentTimeMillis() / 1000;
        // Every decoded packet goes to handle. Stream errors are only logged, and the close hook
        // marks this connection closed.
        c.consume(new Consumer<SessionPacket>() {
            @Override
            public void accept(SessionPacket in) {
                handle(in);
            }
        }).when(Throwable.class, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                log.error("conn{} consume error {}", channel, t.toString());
            }
        });
        this.channel.on().close(new Runnable() {
            @Override
            public void run() {
                log.warn("conn{} on close.", channel);
                onClosed();
            }
        });
    }

    public void handle(SessionPacket in) {
        try {
            // The op values follow SessionPacket: 1 is a request, 2 a response and 3 a heartbeat.
            // Any other op, including 4 (heartbeat response), does nothing but still refreshes
            // lastPacketTime.
            switch (in.getOp()) {
            case 1: {
                // One trace builder is shared by all messages in the packet and is stamped "in"
                // once. It stays null when the body carries no trace, and the replies then carry
                // none either.
                PackageTrace.Builder packageTrace = null;
                if (in.getBody().hasPackageTrace()) {
                    packageTrace = in.getBody().getPackageTrace().toBuilder();
                    PackageTraceUtil.addTraceStep(packageTrace, "in");
                }
                List<ByteString> msglist = in.getBody().getMsgsList();
                for (int k = 0; k < msglist.size(); k++) {
                    RequestMsg reqmsg;
                    try {
                        reqmsg = RequestMsg.parseFrom(msglist.get(k));
                    } catch (InvalidProtocolBufferException e) {
                        // A message that does not parse has no seq to answer; the others still run.
                        log.error("bad request msg {} from {}: {}", k, in.getBody().getFrom(), e.getMessage());
                        continue;
                    }
                    // Each message gets its own SessionHandler, which carries this connection, the
                    // shared trace, the parsed request, and the packet's from and targets.
                    SessionHandler handler = new SessionHandler(this,
                            packageTrace, reqmsg, in.getBody().getFrom(),
                            in.getBody().getTargetsList());
                    Method method = stubs.findMethod(reqmsg.getMethodId());
                    // send package_trace_id for find not found method
                    if (method == null) {
                        // An unknown method id is answered with an error sent from the server's
                        // own Uri back to the sender. The error reuses the request's seq so that
                        // the sender can match it to its pending request.
                        sendResponseError(ReactorConfig.getServerUri(), in
                                .getBody().getFrom(), packageTrace,
                                -32602, "cmdid not found",
                                reqmsg.getSeq());
                    } else {
                        method.onCalls(handler);
                    }
                }
                break;
            }
            case 2: {
                List<ByteString> msglist = in.getBody().getMsgsList();
                for (int k = 0; k < msglist.size(); k++) {
                    ResponseMsg rspmsg;
                    try {
                        rspmsg = ResponseMsg.parseFrom(msglist.get(k));
                    } catch (InvalidProtocolBufferException e) {
                        log.error("bad response msg {} from {}: {}", k, in.getBody().getFrom(), e.getMessage());
                        continue;
                    }
                    // The entry is removed once one response per target has arrived, so a
                    // duplicate response with the same seq after that is logged as unknown.
                    Request reqmsg = requestQueue.getRequestMsg(rspmsg.getSeq());
                    if (reqmsg == null) {
                        log.error("unknown response");
                        // 重复包 ,出错 , 已经有结果的会忽略
                    } else {
                        // A request sent to several targets stays queued across responses; each
                        // response is passed to onResponse until the request reports that it is
                        // finished.
                        reqmsg.onResponse(rspmsg);
                        if (reqmsg.isFinished()) {
                            requestQueue.popRequestMsg(rspmsg.getSeq());
                        }
                    }
                }

                // refresh idle time
                break;
            }
            case 3: {
                // A heartbeat is answered at once with an op 4 packet that has no body, which the
                // encoder writes as a bare 8-byte header.
                SessionPacket rsppkt = new SessionPacket(
                        4, null);
                this.channel.send(rsppkt);
                // refresh idle time
                break;
            }
            default:
                // unknow packet;
            }
            // Not reached when dispatch throws, so such a packet does not refresh the idle time.
            lastPacketTime = System.currentTimeMillis() / 1000;
        } catch (Exception ex) {
            // An exception thrown by a method or by a send is caught here and only logged. The
            // remaining messages in that packet are not processed, and lastPacketTime is left
            // unchanged.
            log.error("handle packet op {} exception {}", in.getOp(), ExceptionUtils.getFullStackTrace(ex));
        }
        
    }

    /**
     * Sends one request message to all targets and blocks in waitResponse. It returns null when
     * waitResponse reports false, and otherwise the responses collected through handle. A null f
     * or null data is simply left out of the message.
     */
    public List<ResponseMsg> sendSyncRequest(Uri f, List<Uri> ts, int cmdid,
            ByteString data, int millsec) {
        SyncRequest syncreq = new SyncRequest(millsec);
        int seq = requestQueue.getSeq();
        syncreq.setSeq(seq);
        if (f != null) {
            syncreq.setFrom(f);
        }
        syncreq.setTargets(ts);

        RequestMsg.Builder builder = RequestMsg.newBuilder();

        if (data != null) {
            builder.setData(data);
        }
        builder.setMethodId(cmdid);
        builder.setSeq(seq);

        Body.Builder bodybuilder = Body.newBuilder();
        bodybuilder.addAllTargets(ts);
        if (f != null) {
            bodybuilder.setFrom(f);
        }

        bodybuilder.addMsgs(builder.build().toByteString());

        // The entry is stored before the packet is sent, so a response that arrives straight after
        // the send still finds it.
        requestQueue.pushRequestMsg(syncreq);

        SessionPacket pkt = new SessionPacket(1,
                bodybuilder.build());
        this.channel.send(pkt);

        if (syncreq.waitResponse() == false) {
            // Timed out: the entry leaves the queue, and late responses are logged as unknown.
            requestQueue.popRequestMsg(seq);
            return null;
        }
        return syncreq.getResponseMsgs();
    }

    /**
     * Builds the same packet as sendSyncRequest but returns at once. Responses reach the
     * AsyncRequest through onResponse in handle, and the entry is removed from the queue when the
     * request reports that it is finished.
     */
    public void sendAsyncRequest(Uri f, List<Uri> ts, int cmdid,
            ByteString data, AsyncRequest.AsyncRequestCallback callback) {

        AsyncRequest asyncreq = new AsyncRequest(callback);
        int seq = requestQueue.getSeq();
        asyncreq.setSeq(seq);
        if (f != null) {
            asyncreq.setFrom(f);
        }
        asyncreq.setTargets(ts);

        RequestMsg.Builder builder = RequestMsg.newBuilder();

        if (data != null) {
            builder.setData(data);
        }
        builder.setMethodId(cmdid);
        builder.setSeq(seq);
        // The built RequestMsg is also kept on the AsyncRequest, which the sync path does not do.
        asyncreq.setRequestMsg(builder.build());

        Body.Builder bodybuilder = Body.newBuilder();
        bodybuilder.addAllTargets(ts);
        if (f != null) {
            bodybuilder.setFrom(f);
        }
        bodybuilder.addMsgs(builder.build().toByteString());

        requestQueue.pushRequestMsg(asyncreq);

        SessionPacket pkt = new SessionPacket(1,
                bodybuilder.build());
        this.channel.send(pkt);
    }

    /**
     * Sends an op 2 packet from f to t that carries the request's seq, so the peer can match it to
     * its pending request. When f has an idx, that idx is added to the response's target index
     * list.
     */
    public void sendResponse(Uri f, Uri t,
            PackageTrace.Builder packageTrace, ByteString data, int seq) {
        ResponseMsg.Builder builder = ResponseMsg.newBuilder();
        builder.setSeq(seq);
        if (f.hasIdx()) {
            builder.addTargetIdx(f.getIdx());
        }

        if (data != null) {
            builder.setData(data);
        }

        Body.Builder bodybuilder = Body.newBuilder();
        bodybuilder.addTargets(t);
        if (f != null) {
            bodybuilder.setFrom(f);
        }
        bodybuilder.addMsgs(builder.build().toByteString());
        // A copy of the shared trace builder is stamped "out", so each reply carries one "out" step.
        if (packageTrace != null) {
            PackageTrace.Builder out = packageTrace.clone();
            PackageTraceUtil.addTraceStep(out, "out");
            bodybuilder.setPackageTrace(out);
        }
        SessionPacket pkt = new SessionPacket(2,
                bodybuilder.build());
        this.channel.send(pkt);
    }

    /**
     * Works like sendResponse, but sends an error code and message instead of data. A null reason
     * is sent as an empty errMsg, because protobuf setters reject null.
     */
    public void sendResponseError(Uri f, Uri t,
            PackageTrace.Builder packageTrace, int code, String reason, int seq) {
        ResponseMsg.Builder builder = ResponseMsg.newBuilder();
        builder.setSeq(seq);
        if (f.hasIdx()) {
            builder.addTargetIdx(f.getIdx());
        }

        builder.setErrCode(code);

        if (reason != null) {
            builder.setErrMsg(reason);
        } else {
            builder.setErrMsg("");
        }

        Body.Builder bodybuilder = Body.newBuilder();
        bodybuilder.addTargets(t);
        bodybuilder.setFrom(f);
        bodybuilder.addMsgs(builder.build().toByteString());
        if (packageTrace != null) {
            PackageTrace.Builder out = packageTrace.clone();
            PackageTraceUtil.addTraceStep(out, "out");
            bodybuilder.setPackageTrace(out);
        }
        SessionPacket pkt = new SessionPacket(2,
                bodybuilder.build());
        this.channel.send(pkt);
    }

    /**
     * Sends an op 3 packet with no body. A peer that runs handle answers it with an op 4 packet.
     */
    public void sendHeartbeat() {
        SessionPacket pkt = new SessionPacket(
                3, null);
        this.channel.send(pkt);
    }

    /**
     * Returns only the IP text of the remote address; the port is dropped.
     */
    public String getRemoteAddress() {
        return this.channel.remoteAddress().getAddress().getHostAddress();
    }
    
    public void close() {
        channel.close();
    }
}
