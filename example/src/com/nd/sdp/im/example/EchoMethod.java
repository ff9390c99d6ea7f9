/*
 * Registers an RPC method under command id 100, named example.echo, whose onCall replies to the
 * given target with the current request's data unchanged, so each caller gets back what it sent.
 */
package com.nd.sdp.im.example;

import com.nd.sdp.im.common.Method;
import com.nd.sdp.im.common.SessionHandler;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import org.springframework.stereotype.Component;

/**
 * Replies with the request's data.
 */
@Component
public class EchoMethod extends Method {
	public static final int CMDID = 100;

	public EchoMethod() {
		cmdid = CMDID;
		name = "example.echo";
	}

	@Override
	protected void onCall(SessionHandler handler, Uri target) throws Exception {
		reply(handler, target, handler.getRequestMsg().getData());
	}
}
