/*
 * Checks that ProtocolCodecs' encoder and decoder agree on framing: an 8-byte little-endian header
 * (flag, a byte fixed at 1 in header(), op, body length) followed by the serialized Body. Frames
 * come from the real encoder, or from header() for malformed ones, and go to the decoder. The
 * decoder's consumer collects each packet into a list that the tests inspect.
 */
package com.nd.sdp.im.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.protobuf.rpc.Package.Body;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import reactor.function.Consumer;
import reactor.function.Function;
import reactor.io.Buffer;

/**
 * J3: the 8-byte little-endian header and protobuf Body framing.
 */
public class ProtocolCodecsTest {
	private final ProtocolCodecs codecs = new ProtocolCodecs();
	/**
	 * JUnit 4 builds a new instance for each test method, so this list starts empty in every test.
	 */
	private final List<SessionPacket> decoded = new ArrayList<SessionPacket>();
	private final Function<Buffer, SessionPacket> decoder = codecs.decoder(new Consumer<SessionPacket>() {
		@Override
		public void accept(SessionPacket p) {
			decoded.add(p);
		}
	});

	private static Body body(String text) {
		return Body.newBuilder().addTargets(Uri.newBuilder().setServiceType("disp"))
				.addMsgs(ByteString.copyFromUtf8(text)).build();
	}

	private byte[] frame(int op, Body b) {
		return codecs.encoder().apply(new SessionPacket(op, b)).asBytes();
	}

	/**
	 * The parts must fit the 1024-byte buffer in total, or put throws.
	 */
	private static byte[] concat(byte[]... parts) {
		ByteBuffer all = ByteBuffer.allocate(1024);
		for (byte[] p : parts) {
			all.put(p);
		}
		byte[] out = new byte[all.position()];
		all.flip();
		all.get(out);
		return out;
	}

	private static byte[] header(int flag, int op, int length) {
		ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) flag).put((byte) 1).put((byte) op).putInt(length);
		return b.array();
	}

	@Test
	public void encodedPacketDecodesEqual() {
		byte[] bytes = frame(2, body("a"));
		assertEquals(8 + body("a").getSerializedSize(), bytes.length);
		// The flag 0x4E44 is written little-endian, so its low byte 0x44 comes first.
		assertEquals(0x44, bytes[0]);
		assertEquals(0x4E, bytes[1]);
		decoder.apply(Buffer.wrap(bytes));
		assertEquals(1, decoded.size());
		assertEquals(2, decoded.get(0).getOp());
		assertEquals(body("a"), decoded.get(0).getBody());
	}

	@Test
	public void twoFramesInOneBufferGiveTwoPackets() {
		decoder.apply(Buffer.wrap(concat(frame(1, body("a")), frame(2, body("b")))));
		assertEquals(2, decoded.size());
		assertEquals(body("b"), decoded.get(1).getBody());
	}

	@Test
	public void splitFrameGivesOnePacketOnceTheRestArrives() {
		byte[] bytes = frame(1, body("split"));
		Buffer buf = new Buffer();
		// The first 11 bytes are the 8-byte header plus 3 body bytes, so the decoder emits nothing
		// and leaves the position at 0.
		buf.append(java.util.Arrays.copyOfRange(bytes, 0, 11)).flip();
		decoder.apply(buf);
		assertEquals(0, decoded.size());
		assertEquals(0, buf.position());
		Buffer rest = new Buffer();
		// This buffer holds the whole frame from byte 0, not only the bytes after 11.
		rest.append(bytes).flip();
		decoder.apply(rest);
		assertEquals(1, decoded.size());
		assertEquals(body("split"), decoded.get(0).getBody());
	}

	@Test
	public void wrongFlagSkipsThatFrameOnly() {
		// Flag 0x1234 is rejected, but length 3 lets the decoder skip its 8 + 3 bytes and reach
		// the next frame.
		byte[] bad = concat(header(0x1234, 1, 3), new byte[] { 1, 2, 3 });
		decoder.apply(Buffer.wrap(concat(bad, frame(1, body("next")))));
		assertEquals(1, decoded.size());
		assertEquals(body("next"), decoded.get(0).getBody());
	}

	@Test
	public void negativeLengthDropsTheRest() {
		// After a length of -1 the decoder discards every remaining byte, including the valid
		// frame behind it.
		Buffer buf = Buffer.wrap(concat(header(0x4E44, 1, -1), frame(1, body("lost"))));
		decoder.apply(buf);
		assertEquals(0, decoded.size());
		assertEquals(0, buf.remaining());
	}

	@Test
	public void emptyBodyGivesNullBody() {
		// A null body encodes as a bare 8-byte header and decodes back to null.
		byte[] bytes = frame(3, null);
		assertEquals(8, bytes.length);
		decoder.apply(Buffer.wrap(bytes));
		assertEquals(3, decoded.get(0).getOp());
		assertNull(decoded.get(0).getBody());
	}
}
