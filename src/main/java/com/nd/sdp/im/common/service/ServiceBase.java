/*
 * Per-server service contract: init runs at start, and handler runs for each accepted channel.
 */
package com.nd.sdp.im.common.service;

import reactor.net.NetChannel;

public interface ServiceBase<IN, OUT> {

    void init();
    Object handler(final NetChannel<IN, OUT> channel);

}
