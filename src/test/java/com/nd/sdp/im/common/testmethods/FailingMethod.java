package com.nd.sdp.im.common.testmethods;

import com.nd.sdp.im.common.Method;
import com.nd.sdp.im.common.MethodException;
import com.nd.sdp.im.common.SessionHandler;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import org.springframework.stereotype.Component;

/**
 * Throws a MethodException for data "method", any other exception otherwise, or never replies
 * for data "silent".
 */
@Component
public class FailingMethod extends Method {
	public static final int CMDID = 2;

	public FailingMethod() {
		cmdid = CMDID;
		name = "test.fail";
	}

	@Override
	protected void onCall(SessionHandler handler, Uri target) throws Exception {
		String data = handler.getRequestMsg().getData().toStringUtf8();
		if (data.equals("silent")) {
			return;
		}
		if (data.equals("method")) {
			throw new MethodException(1234, "bad request");
		}
		throw new IllegalStateException("boom");
	}
}
