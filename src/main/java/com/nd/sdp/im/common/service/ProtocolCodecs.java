/*
 * Frames SessionPackets on the byte stream. Each frame is an 8-byte little-endian header (2-byte
 * flag, 1-byte version, 1-byte op and 4-byte body length) followed by a protobuf Body. The decoder
 * loops over the buffered bytes and passes each complete packet to the next consumer. It skips
 * frames whose flag is wrong and stops at a body that is not yet complete. The encoder writes the
 * packet's own flag and version, and writes a zero length when the packet has no body.
 */
package com.nd.sdp.im.common.service;

import com.nd.sdp.im.protobuf.rpc.Package.Body;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.function.Consumer;
import reactor.function.Function;
import reactor.io.Buffer;
import reactor.io.encoding.Codec;

public class ProtocolCodecs implements
        Codec<Buffer, SessionPacket, SessionPacket> {
    /**
     * The flag and version that every outgoing SessionPacket carries (0x4E44 = 20036).
     */
    public final static short protocolflag = 0x4E44;
    public final static byte protocolversion = 1;

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public Function<Buffer, SessionPacket> decoder(Consumer<SessionPacket> next) {
        return new ProtocolDecoder(next);
    }

    @Override
    public Function<SessionPacket, Buffer> encoder() {
        return new ProtocolEncoder();
    }

    private class ProtocolDecoder implements Function<Buffer, SessionPacket> {
        private final Consumer<SessionPacket> next;

        ProtocolDecoder(Consumer<SessionPacket> _next) {
            this.next = _next;
        }

        @Override
        public SessionPacket apply(Buffer bytes) {
            // A full header is needed before anything is read; when fewer than 8 bytes remain, the
            // call ends and those bytes are left unconsumed.
            while (bytes.remaining() >= 8) {
                byte[] header = new byte[8];
                bytes.read(header);
                // The header is copied into a little-endian ByteBuffer so that absolute reads can
                // decode it. For example, the bytes 44 4E 01 01 05 00 00 00 give flag 0x4E44, ver
                // 1, op 1 and body_size 5.
                ByteBuffer b = ByteBuffer.allocate(8);
                b.order(ByteOrder.LITTLE_ENDIAN);
                b.put(header);
                short flag = b.getShort(0);
                byte ver = b.get(2);
                byte op = b.get(3);
                int body_size = b.getInt(4);
                // This position lies just after the header and is the base for both skipping a
                // body and rewinding to the header.
                int position = bytes.position();
                // A negative length gives no way to find the next frame, so all remaining bytes
                // are discarded and decoding stops.
                if (body_size < 0) {
                    log.error("protocolcodec:apply invalid body_size {}", body_size);
                    bytes.position(position + bytes.remaining());
                    break;
                }
                // Only the flag is checked; the version is logged but any value is accepted. On a
                // mismatch the declared body, or as much of it as is buffered, is skipped, and the
                // loop tries the next header.
                if (protocolflag != flag) {
                    log.error("flag{} or ver{} error", flag, ver);
                    bytes.position(position + Math.min(body_size, bytes.remaining()));
                } else {
                    if (bytes.remaining() >= body_size) {
                        byte[] body = null;
                        // A zero length still yields a packet, with a null Body, which is how
                        // heartbeats and heartbeat responses are sent.
                        if (body_size > 0) {
                            body = new byte[body_size];
                            bytes.read(body);
                        } else {
                            log.error("protocolcodec:apply body_size==0");
                        }

                        // Parse errors and exceptions from the consumer are only logged. The body
                        // bytes have already been consumed, so the loop goes on with the next
                        // frame.
                        try {
                            SessionPacket pkt;
                            if (body == null) {
                                pkt = new SessionPacket(op, ver, flag, null);
                            } else {
                                pkt = new SessionPacket(op, ver, flag,
                                    Body.parseFrom(new ByteArrayInputStream(
                                        body)));
                            }
                            this.next.accept(pkt);
                        } catch (Exception e) {
                            log.error(ExceptionUtils.getFullStackTrace(e));
                        }
                    } else {
                        // incomplete body: rewind to the header and wait for more data
                        bytes.position(position - 8);
                        break;
                    }
                }

            }
            // Packets are delivered through next.accept rather than returned, so the return value
            // is always null.
            return null;
        }
    }

    private class ProtocolEncoder implements Function<SessionPacket, Buffer> {

        @Override
        public Buffer apply(SessionPacket out) {
            // Flag and version are taken from the packet itself, so a decoded packet re-encodes
            // with the values it arrived with.
            ByteBuffer b = ByteBuffer.allocate(8);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putShort(out.getFlag());
            b.put(out.getVer());
            b.put(out.op);
            if (out.getBody() != null) {
                byte[] data = out.getBody().toByteArray();
                b.putInt(data.length);
                b.flip();
                // For example, a 5-byte body yields a 13-byte direct buffer whose length field is
                // 5.
                Buffer buffer = new Buffer(ByteBuffer.allocateDirect(8
                        + data.length));
                buffer.append(b);
                buffer.append(data);
                buffer.flip();
                return buffer;
            } else {
                // With no body the frame is just the 8-byte header with a length of 0.
                b.putInt(0);
                b.flip();
                Buffer buffer = new Buffer();
                buffer.append(b);
                buffer.flip();
                return buffer;
            }
        }
    }
}
