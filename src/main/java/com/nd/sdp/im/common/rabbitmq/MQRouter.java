package com.nd.sdp.im.common.rabbitmq;

import com.nd.sdp.im.protobuf.rpc.Package.Uri;

/**
 * Names the exchange a packet for a target is published to: the service type, and for the access
 * service the service type followed by "_" and the service number.
 */
public class MQRouter {
	private static final MQRouter singleton = new MQRouter();

	public static MQRouter instance() {
		return singleton;
	}

	/**
	 * Returns null when the target has no service type, or is an access target without a number.
	 */
	public String getQueue(Uri target) {
		if (!target.hasServiceType()) {
			return null;
		}
		String svc = target.getServiceType();
		if (svc.equals("access")) {
			if (!target.hasServiceNumber()) {
				return null;
			}
			return svc + "_" + target.getServiceNumber();
		}
		return svc;
	}
}
