/*
 * Base for one callable interface method: onCalls runs the subclass's onCall once for each target
 * URI in a SessionHandler and turns anything thrown into an error reply for that target. Results
 * go back through reply, errors through replyError; both answer over the handler's channel to the
 * request's sender, reusing its trace builder and the request's sequence number. MethodStubs looks
 * up instances by cmdid and name.
 */
package com.nd.sdp.im.common;

import com.google.protobuf.ByteString;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口方法基类，子类实现具体的方法调用处理
 *
 */
public abstract class Method {
	/**
	 * getClass() makes the logger carry the concrete subclass name, not Method.
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * 接口方法名称
	 */
	protected String name;
	
	/**
	 * 接口方法的ID号
	 */
	protected int cmdid;

	/**
	 * 处理该方法调用的入口，会捕获异常，并把错误码和错误原因回应给客户端
	 * 请子类们不要覆盖改方法
	 */
	public void onCalls(final SessionHandler handler)
	{
		// The size is read once, so n targets give n onCall runs, and an empty list gives no call
		// and no reply.
		for (int i=0, n=handler.targets.size(); i< n; i++)
		{
			// Each target has its own try, so a failure on one target replies an error for it and
			// the loop goes on to the next.
			try{
				log.debug("onCall Method cmdid={}", this.cmdid);
				onCall(handler, handler.targets.get(i));
			}
			catch(MethodException e)
			{
				log.error("MethodException: {}, {}", e.toString(), e.getMessage());
				log.error("exception stack: {}", ExceptionUtils.getFullStackTrace(e));
				// Only MethodException supplies a chosen code and reason; other failures get the
				// fixed code below with the exception's toString as reason.
				replyError(handler, handler.targets.get(i), e.getCode(), e.getReason());
			}
			catch(Exception e)
			{
				log.error("Exception: {}, {}", e.toString(), e.getMessage());
				log.error("exception stack: {}", ExceptionUtils.getFullStackTrace(e));
				replyError(handler, handler.targets.get(i), -32603, e.toString());
			}
			catch (Throwable e) {
				log.error("Throwable: {}, {}", e.toString(), e.getMessage());
				log.error("exception stack: {}", ExceptionUtils.getFullStackTrace(e));
				replyError(handler, handler.targets.get(i), -32603, e.toString());
			}
		}
	}

	/**
	 * 接口方法处理的具体实现，子类覆盖该方法。
	 */
	protected abstract void onCall(final SessionHandler handler, com.nd.sdp.im.protobuf.rpc.Package.Uri target) throws Exception;

	/**
	 * 接口获取cmdid
	 * @return
	 */
	public final int getCmdid() {
		return cmdid;
	}	
	
	/**
	 * 接口获取method的name
	 * @return
	 */
	public final String getName() {
		return name;
	}

	/**
	 * 接口方法调用回应客户端，发送结果
	 * 注意：子类不要覆盖该方法
	 */
	public final void reply(final SessionHandler handler, com.nd.sdp.im.protobuf.rpc.Package.Uri target, ByteString data)
	{
		// Elapsed time is measured from the SessionHandler's construction, not from this onCall.
		log.info("costs({}ms), then reply to {}", System.currentTimeMillis() - handler.startms, handler.channel.getRemoteAddress());
		// The request's seq is echoed so the client can match this response to its request.
		handler.channel.sendResponse(target, handler.from, handler.packageTrace, data, handler.reqmsg.getSeq());
	}

	/**
	 * 接口方法调用回应客户端，发送错误
	 * 注意：子类不要覆盖该方法
	 */
	public final void replyError(final SessionHandler handler, com.nd.sdp.im.protobuf.rpc.Package.Uri target, int code, String reason)
	{
		log.info("costs({}ms), then replyError to {} {}:{}", System.currentTimeMillis() - handler.startms, handler.channel.getRemoteAddress(), code, reason);
		handler.channel.sendResponseError(target, handler.from, handler.packageTrace, code, reason, handler.reqmsg.getSeq());
	}
}
