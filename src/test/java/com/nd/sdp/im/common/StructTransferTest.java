/*
 * Checks that StructTransfer turns each typed id into a Uri with its resource type and back into
 * an equal id, optionally setting a service type. It also checks that a Uri of another resource
 * type is refused with a message naming both types. The asserted resource types are 1 for a user
 * point, 2 for a user, 4 for a conversation, 5 for an RTC room, 6 for a chat room and 7 for a
 * device.
 */
package com.nd.sdp.im.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.nd.sdp.im.protobuf.rpc.Common.ConversationID;
import com.nd.sdp.im.protobuf.rpc.Common.UriResourceChatRoom;
import com.nd.sdp.im.protobuf.rpc.Common.UriResourceDevice;
import com.nd.sdp.im.protobuf.rpc.Common.UriResourceRTCRoom;
import com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint;
import com.nd.sdp.im.protobuf.rpc.Common.UserID;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import org.junit.Test;

/**
 * J4: typed ids to Uri and back.
 */
public class StructTransferTest {
	private final ConversationID conv = ConversationID.newBuilder().setConvid("c1").setDomain("d").build();
	private final UserID user = UserID.newBuilder().setUid("u1").setDomain("d").build();
	private final UriResourceUserPoint point = UriResourceUserPoint.newBuilder().setUid("u1").setPlatformType(3)
			.setPointId("p1").build();

	@Test
	public void conversationRoundTrips() throws Exception {
		Uri uri = StructTransfer.TransferConversationId(conv);
		assertEquals(4, uri.getResourceType());
		// Neither the one-argument form nor a null service type puts a service type on the Uri.
		assertFalse(uri.hasServiceType());
		assertEquals(conv, StructTransfer.TransferConversationId(uri));
		Uri typed = StructTransfer.TransferConversationId(conv, "disp");
		assertEquals("disp", typed.getServiceType());
		assertEquals(conv, StructTransfer.TransferConversationId(typed));
		assertFalse(StructTransfer.TransferConversationId(conv, null).hasServiceType());
	}

	@Test
	public void userAndUserPointRoundTrip() throws Exception {
		Uri uri = StructTransfer.TransferUserId(user);
		assertEquals(2, uri.getResourceType());
		assertEquals(user, StructTransfer.TransferUserId(uri));
		assertEquals("sync", StructTransfer.TransferUserId(user, "sync").getServiceType());

		// The three-argument form also sets the service number, here 5, besides the service type.
		Uri pointUri = StructTransfer.TransferUserPointId(point, "access", 5);
		assertEquals(1, pointUri.getResourceType());
		assertEquals(5, pointUri.getServiceNumber());
		assertEquals(point, StructTransfer.TransferUserPointId(pointUri));
		// Converting through the one-argument form and back must also give an equal point.
		assertEquals(point, StructTransfer.TransferUserPointId(StructTransfer.TransferUserPointId(point)));
		// A user point Uri can be read as a plain user id, which keeps the uid u1.
		assertEquals("u1", StructTransfer.TransferUserId(pointUri).getUid());
	}

	@Test
	public void deviceRoomsAndChatRoomsRoundTrip() throws Exception {
		UriResourceDevice device = UriResourceDevice.newBuilder().setId("dev").build();
		Uri deviceUri = StructTransfer.TransferDevice(device, "apns");
		assertEquals(7, deviceUri.getResourceType());
		assertEquals("apns", deviceUri.getServiceType());
		assertEquals(device, StructTransfer.TransferDevice(deviceUri));

		UriResourceRTCRoom rtc = UriResourceRTCRoom.newBuilder().setId("rtc").build();
		// A null service type is accepted for RTC rooms as well.
		Uri rtcUri = StructTransfer.TransferRtcRoom(rtc, null);
		assertEquals(5, rtcUri.getResourceType());
		assertEquals(rtc, StructTransfer.TransferRtcRoom(rtcUri));

		UriResourceChatRoom chat = UriResourceChatRoom.newBuilder().setId("chat").build();
		Uri chatUri = StructTransfer.TransferChatRoom(chat, "disp");
		assertEquals(6, chatUri.getResourceType());
		assertEquals(chat, StructTransfer.TransferChatRoom(chatUri));
	}

	@Test
	public void wrongResourceTypeIsRefused() throws Exception {
		Uri userUri = StructTransfer.TransferUserId(user);
		// Each line hands a Uri of the wrong kind to a reader and compares the exact message,
		// which names the found resource type and the wanted kind.
		assertRefused("resource_type 2 not conversation", userUri, 4);
		assertRefused("resource_type 4 not user", StructTransfer.TransferConversationId(conv), 2);
		assertRefused("resource_type 2 not user point", userUri, 1);
		assertRefused("resource_type 2 not device", userUri, 7);
		assertRefused("resource_type 2 not rtcroom", userUri, 5);
		assertRefused("resource_type 2 not chatroom", userUri, 6);
	}

	/**
	 * Maps the resource type to its reader, and any type not listed, 6 here, goes to
	 * TransferChatRoom. fail throws an AssertionError, which is an Error rather than an Exception,
	 * so the catch below lets an accepted Uri fail the test.
	 */
	private static void assertRefused(String message, Uri uri, int type) {
		try {
			switch (type) {
			case 4: StructTransfer.TransferConversationId(uri); break;
			case 2: StructTransfer.TransferUserId(uri); break;
			case 1: StructTransfer.TransferUserPointId(uri); break;
			case 7: StructTransfer.TransferDevice(uri); break;
			case 5: StructTransfer.TransferRtcRoom(uri); break;
			default: StructTransfer.TransferChatRoom(uri); break;
			}
			fail("accepted " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void uriToString() throws Exception {
		// A user point prints as uid@platform type, here u1@3; a user and a conversation print
		// only their id.
		assertEquals("u1@3", StructTransfer.TransferUriToString(StructTransfer.TransferUserPointId(point)));
		assertEquals("u1", StructTransfer.TransferUriToString(StructTransfer.TransferUserId(user)));
		assertEquals("c1", StructTransfer.TransferUriToString(StructTransfer.TransferConversationId(conv)));
		assertEquals("unkown", StructTransfer.TransferUriToString(Uri.newBuilder().setResourceType(6).build()));
		// Type 6 has no printed form and gives "unkown". A user Uri whose resource data does not
		// read back as a user gives "erroruri".
		Uri broken = Uri.newBuilder().setResourceType(2).setResourceData(ByteString.copyFrom(new byte[] { (byte) 0xff })).build();
		assertEquals("erroruri", StructTransfer.TransferUriToString(broken));
	}
}
