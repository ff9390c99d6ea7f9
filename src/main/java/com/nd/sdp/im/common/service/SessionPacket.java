package com.nd.sdp.im.common.service;

import com.nd.sdp.im.protobuf.rpc.Package.Body;

public class SessionPacket {

    // //////////////////////////
    // protocol
    // //////////////////////////

    // header (little endian): flag 协议魔术数字 (2 bytes) + ver (1 byte)
    // + op (1 byte) + body length (4 bytes), followed by Body

    // ver:
    // 1.

    // op:
    // 1. request
    // 2. response
    // 3. heartbeat
    // 4. heartbeat_response
    final short flag;
    final byte ver;
    final byte op;

    final Body body;

    /**
     * op is narrowed to a byte, so values above 127 wrap to negative.
     */
    public SessionPacket(int op, byte ver, short flag, Body b) {
        this.op = (byte) op;
        this.ver = ver;
        this.flag = flag;
        this.body = b;
    }

    /**
     * Outgoing packets always get ProtocolCodecs.protocolflag and ProtocolCodecs.protocolversion.
     */
    public SessionPacket(int o, Body b) {
        op = (byte) o;
        body = b;
        flag = ProtocolCodecs.protocolflag;
        ver = ProtocolCodecs.protocolversion;
    }

    public int getOp() {
        return op;
    }

    public Body getBody() {
        return body;
    }

    public short getFlag() {
        return flag;
    }

    public byte getVer() {
        return ver;
    }
}
