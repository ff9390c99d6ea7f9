/*
 * Static converters between the generic Package.Uri, which carries a resource type number, a
 * serialized resource payload, a domain and optional service fields, and typed protobuf IDs. Each
 * Uri-to-type method first checks the resource type and throws a plain Exception naming the type
 * on mismatch, then parses resource_data as the matching message. Each type-to-Uri method sets the
 * type number, stores the serialized resource message as resource_data and, where shown, copies
 * the domain and an optional service type. TransferUriToString gives a short text form for
 * logging.
 */
package com.nd.sdp.im.common;

public final class StructTransfer {
	/**
	 * Conversation Uri to ConversationID: only convid from the payload and domain from the Uri are
	 * kept.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Common.ConversationID TransferConversationId(com.nd.sdp.im.protobuf.rpc.Package.Uri src)
	throws Exception
	{
		// 4: 会话资源
		if (src.getResourceType() != 4)
		{
			throw new Exception("resource_type "+src.getResourceType()+ " not conversation");
		}
		// parseFrom throws if resource_data is not a valid UriResourceConversation; the exception
		// reaches the caller.
		try{
			com.nd.sdp.im.protobuf.rpc.Common.UriResourceConversation sconvid = 
				com.nd.sdp.im.protobuf.rpc.Common.UriResourceConversation.parseFrom(src.getResourceData());
			com.nd.sdp.im.protobuf.rpc.Common.ConversationID.Builder nconvid = 
				com.nd.sdp.im.protobuf.rpc.Common.ConversationID.newBuilder();
				nconvid.setConvid(sconvid.getConvid());
				nconvid.setDomain(src.getDomain());
				return nconvid.build();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Inverse of the method above: builds a type-4 Uri whose payload holds only convid, with the
	 * domain copied; no service type is set.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Package.Uri TransferConversationId(com.nd.sdp.im.protobuf.rpc.Common.ConversationID src)
	throws Exception
	{
		try {
			com.nd.sdp.im.protobuf.rpc.Package.Uri.Builder nres = com.nd.sdp.im.protobuf.rpc.Package.Uri.newBuilder();
			nres.setResourceType(4);
			com.nd.sdp.im.protobuf.rpc.Common.UriResourceConversation.Builder nrescv = com.nd.sdp.im.protobuf.rpc.Common.UriResourceConversation.newBuilder();
			nrescv.setConvid(src.getConvid());
			nres.setResourceData(nrescv.build().toByteString());
			nres.setDomain(src.getDomain());
			return nres.build();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Same as the one-argument form, but also sets the Uri service type when svctype is non-null;
	 * with null it is left unset.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Package.Uri TransferConversationId(com.nd.sdp.im.protobuf.rpc.Common.ConversationID src, String svctype)
	throws Exception
	{
		try {
			com.nd.sdp.im.protobuf.rpc.Package.Uri.Builder nres = com.nd.sdp.im.protobuf.rpc.Package.Uri.newBuilder();
			nres.setResourceType(4);
			if (svctype != null)
			{
				nres.setServiceType(svctype);
			}
			com.nd.sdp.im.protobuf.rpc.Common.UriResourceConversation.Builder nrescv = com.nd.sdp.im.protobuf.rpc.Common.UriResourceConversation.newBuilder();
			nrescv.setConvid(src.getConvid());
			nres.setResourceData(nrescv.build().toByteString());
			nres.setDomain(src.getDomain());
			return nres.build();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Both user (2) and user point (1) Uris map to a UserID; for type 1 only uid is kept, and
	 * point id and platform type are dropped.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Common.UserID TransferUserId(com.nd.sdp.im.protobuf.rpc.Package.Uri src)
	throws Exception {
		// 2: 用户资源，1: 用户终端资源
		if (src.getResourceType() == 2) {
			
			try{
				com.nd.sdp.im.protobuf.rpc.Common.UriResourceUser suserid = com.nd.sdp.im.protobuf.rpc.Common.UriResourceUser
                        .parseFrom(src.getResourceData());
				com.nd.sdp.im.protobuf.rpc.Common.UserID.Builder nuserid = com.nd.sdp.im.protobuf.rpc.Common.UserID.newBuilder();
				nuserid.setUid(suserid.getUid());
				nuserid.setDomain(src.getDomain());
				return nuserid.build();
			}
			catch (Exception e)
			{
				throw e;
			}
			
		}
		else if (src.getResourceType() == 1)
		{
			// A type-1 payload is parsed as UriResourceUserPoint, not UriResourceUser.
			try{
				com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint suserid = com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint
                        .parseFrom(src.getResourceData());
				com.nd.sdp.im.protobuf.rpc.Common.UserID.Builder nuserid = com.nd.sdp.im.protobuf.rpc.Common.UserID.newBuilder();
				nuserid.setUid(suserid.getUid());
				nuserid.setDomain(src.getDomain());
				return nuserid.build();
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		else
		{
			// Any other type, such as a conversation Uri, is rejected here rather than parsed.
			throw new Exception("resource_type " + src.getResourceType() + " not user");
		}

	}

	/**
	 * Always builds a type-2 user Uri, never type 1, even if the UserID came from a user point
	 * Uri.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Package.Uri TransferUserId(com.nd.sdp.im.protobuf.rpc.Common.UserID src)
	throws Exception {
		try {
			com.nd.sdp.im.protobuf.rpc.Package.Uri.Builder nres = com.nd.sdp.im.protobuf.rpc.Package.Uri.newBuilder();
			nres.setResourceType(2);
			com.nd.sdp.im.protobuf.rpc.Common.UriResourceUser.Builder userbuilder =  
                com.nd.sdp.im.protobuf.rpc.Common.UriResourceUser.newBuilder();
				userbuilder.setUid(src.getUid());

			nres.setResourceData(userbuilder.build().toByteString());
			nres.setDomain(src.getDomain());
			
			return nres.build();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Adds the optional service type, set only when svctype is non-null.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Package.Uri TransferUserId(com.nd.sdp.im.protobuf.rpc.Common.UserID src, String svctype)
	throws Exception {
		try {
			com.nd.sdp.im.protobuf.rpc.Package.Uri.Builder nres = com.nd.sdp.im.protobuf.rpc.Package.Uri.newBuilder();
			nres.setResourceType(2);
			if (svctype != null)
			{
				nres.setServiceType(svctype);
			}
				
			com.nd.sdp.im.protobuf.rpc.Common.UriResourceUser.Builder userbuilder =  
                com.nd.sdp.im.protobuf.rpc.Common.UriResourceUser.newBuilder();
				userbuilder.setUid(src.getUid());

			nres.setResourceData(userbuilder.build().toByteString());
			nres.setDomain(src.getDomain());
			return nres.build();
		}
		catch (Exception e)
		{
			throw e;
		}
	}


	/**
	 * Rebuilds the user point from uid, platform type and point id only; other fields of the
	 * parsed payload are not carried over, and the Uri domain is not used.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint TransferUserPointId(com.nd.sdp.im.protobuf.rpc.Package.Uri src)
	throws Exception {
		if (src.getResourceType() == 1) {
			try{
				com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint suserid = com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint
                        .parseFrom(src.getResourceData());

				com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint.Builder nuserid = com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint.newBuilder();				
				nuserid.setUid(suserid.getUid());
				nuserid.setPlatformType(suserid.getPlatformType());
				nuserid.setPointId(suserid.getPointId());

				return nuserid.build();
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		else
		{
			throw new Exception("resource_type " + src.getResourceType() + " not user point");
		}
	}

	/**
	 * Builds a type-1 Uri from uid, point id and platform type; the result carries no domain or
	 * service fields.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Package.Uri TransferUserPointId(com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint src)
	throws Exception {
		try {
			com.nd.sdp.im.protobuf.rpc.Package.Uri.Builder nres = com.nd.sdp.im.protobuf.rpc.Package.Uri.newBuilder();
			nres.setResourceType(1);
			com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint.Builder userbuilder = com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint.newBuilder();
				userbuilder.setUid(src.getUid());
				userbuilder.setPointId(src.getPointId());
				userbuilder.setPlatformType(src.getPlatformType());

			nres.setResourceData(userbuilder.build().toByteString());
			return nres.build();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Unlike the other svctype overloads, service type and service number are set unconditionally
	 * here.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Package.Uri TransferUserPointId(com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint src, String svctype, long svcnumber)
	throws Exception {
		try {
			com.nd.sdp.im.protobuf.rpc.Package.Uri.Builder nres = com.nd.sdp.im.protobuf.rpc.Package.Uri.newBuilder();
			nres.setResourceType(1);
			nres.setServiceType(svctype);
			nres.setServiceNumber(svcnumber);
			com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint.Builder userbuilder = com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint.newBuilder();
				userbuilder.setUid(src.getUid());
				userbuilder.setPointId(src.getPointId());
				userbuilder.setPlatformType(src.getPlatformType());

			nres.setResourceData(userbuilder.build().toByteString());
			return nres.build();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * The device message is serialized whole as the payload of a type-7 Uri; no domain is set.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Package.Uri TransferDevice(com.nd.sdp.im.protobuf.rpc.Common.UriResourceDevice upushid, String svctype)
	throws Exception {
		try {
			com.nd.sdp.im.protobuf.rpc.Package.Uri.Builder nres = com.nd.sdp.im.protobuf.rpc.Package.Uri.newBuilder();
			nres.setResourceType(7);
			
			if (svctype != null)
			{
				nres.setServiceType(svctype);
			}
			nres.setResourceData(upushid.toByteString());
			return nres.build();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Returns the parsed payload itself rather than a rebuilt copy, so every field in it is kept.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Common.UriResourceDevice TransferDevice(com.nd.sdp.im.protobuf.rpc.Package.Uri src)
	throws Exception {
		if (src.getResourceType() == 7) {
			try{
				com.nd.sdp.im.protobuf.rpc.Common.UriResourceDevice sdevid = com.nd.sdp.im.protobuf.rpc.Common.UriResourceDevice
                        .parseFrom(src.getResourceData());
				return sdevid;
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		else
		{
			throw new Exception("resource_type " + src.getResourceType() + " not device");
		}

	}

	/**
	 * The RTC room message becomes the whole payload of a type-5 Uri, with no domain set.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Package.Uri TransferRtcRoom(com.nd.sdp.im.protobuf.rpc.Common.UriResourceRTCRoom rtcroom, String svctype)
	throws Exception
	{
		try {
			com.nd.sdp.im.protobuf.rpc.Package.Uri.Builder nres = com.nd.sdp.im.protobuf.rpc.Package.Uri.newBuilder();
			nres.setResourceType(5);

			if (svctype != null)
			{
				nres.setServiceType(svctype);
			}
			nres.setResourceData(rtcroom.toByteString());
			return nres.build();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Round-trips with the builder above: the payload is parsed and returned as is.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Common.UriResourceRTCRoom TransferRtcRoom(com.nd.sdp.im.protobuf.rpc.Package.Uri src)
	throws Exception
	{
		if (src.getResourceType() == 5) {
			try{
				com.nd.sdp.im.protobuf.rpc.Common.UriResourceRTCRoom sdevid = com.nd.sdp.im.protobuf.rpc.Common.UriResourceRTCRoom
                        .parseFrom(src.getResourceData());
				return sdevid;
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		else
		{
			throw new Exception("resource_type " + src.getResourceType() + " not rtcroom");
		}

	}

	/**
	 * The chat room message becomes the whole payload of a type-6 Uri, with no domain set.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Package.Uri TransferChatRoom(com.nd.sdp.im.protobuf.rpc.Common.UriResourceChatRoom chatroom, String svctype) throws Exception
	{
		try {
			com.nd.sdp.im.protobuf.rpc.Package.Uri.Builder nres = com.nd.sdp.im.protobuf.rpc.Package.Uri.newBuilder();
			nres.setResourceType(6);

			if (svctype != null)
			{
				nres.setServiceType(svctype);
			}
			nres.setResourceData(chatroom.toByteString());
			return nres.build();
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	/**
	 * Type 6 only; the parsed payload is returned directly.
	 */
	static public com.nd.sdp.im.protobuf.rpc.Common.UriResourceChatRoom TransferChatRoom(com.nd.sdp.im.protobuf.rpc.Package.Uri src) throws Exception
	{
		if (src.getResourceType() == 6) {
			try{
				com.nd.sdp.im.protobuf.rpc.Common.UriResourceChatRoom sdevid = com.nd.sdp.im.protobuf.rpc.Common.UriResourceChatRoom
						.parseFrom(src.getResourceData());
				return sdevid;
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		else
		{
			throw new Exception("resource_type " + src.getResourceType() + " not chatroom");
		}

	}

	/**
	 * Never throws: parse failures yield "erroruri", and types other than 1, 2 and 4 yield
	 * "unkown". The domain is not part of the text.
	 */
	static public String TransferUriToString(com.nd.sdp.im.protobuf.rpc.Package.Uri src)
	{
		try {
			switch (src.getResourceType())
			{
			case 1:
				com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint resource1 = com.nd.sdp.im.protobuf.rpc.Common.UriResourceUserPoint.parseFrom(src.getResourceData());					
				// For example uid "abc" gives "abc@" followed by the platform type value.
				return resource1.getUid() + "@" + resource1.getPlatformType();
			case 2:
				com.nd.sdp.im.protobuf.rpc.Common.UriResourceUser resource2 = com.nd.sdp.im.protobuf.rpc.Common.UriResourceUser.parseFrom(src.getResourceData());
				return resource2.getUid();
			case 4:
				com.nd.sdp.im.protobuf.rpc.Common.UriResourceConversation resource4 =  com.nd.sdp.im.protobuf.rpc.Common.UriResourceConversation.parseFrom(src.getResourceData());
				return resource4.getConvid();
			default:
					return "unkown";
			}
		}catch (Exception e)
		{
			// Catches any exception, including a null src, so logging calls cannot fail through
			// this method.
			return "erroruri";
		}

		
	}

}
