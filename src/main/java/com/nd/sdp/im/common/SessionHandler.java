package com.nd.sdp.im.common;

import com.nd.sdp.im.common.service.ConnectionChannel;

import java.util.List;

/**
 * 接口请求对象，包含网控接收到的一个完整的请求
 * 
 *
 */
public class SessionHandler {
	//网络通道
	final ConnectionChannel channel;
	//链路追踪的跟踪信息
	com.nd.sdp.im.protobuf.rpc.Package.PackageTrace.Builder packageTrace;
	//request消息
	com.nd.sdp.im.protobuf.rpc.Package.RequestMsg reqmsg;
	//来自客户端的uri
	com.nd.sdp.im.protobuf.rpc.Package.Uri from;
	//来自客户端的多个uri
	List<com.nd.sdp.im.protobuf.rpc.Package.Uri> targets;
	//开始执行接口逻辑的时间，用于耗时统计
	long startms;

	/**
	 * 构造函数
	 * @param tch 数据通道
	 * @param packageTrace 链路追踪信息
	 * @param req 请求体
	 * @param userId 用户标识符
	 * @param targets 目标uri列表
	 */
	public SessionHandler(ConnectionChannel tch,
                          com.nd.sdp.im.protobuf.rpc.Package.PackageTrace.Builder packageTrace, com.nd.sdp.im.protobuf.rpc.Package.RequestMsg req,
                          com.nd.sdp.im.protobuf.rpc.Package.Uri userId, List<com.nd.sdp.im.protobuf.rpc.Package.Uri> targets)
	{
		this.channel = tch;
		this.packageTrace = packageTrace;
		this.reqmsg = req;
		this.from = userId;
		// The list is stored as passed in; Method.onCalls iterates it, so its size should stay
		// fixed while a call is handled.
		this.targets = targets;
		// Set at construction, so the costs logged by Method.reply and replyError include any time
		// before onCall runs.
		this.startms = System.currentTimeMillis();
	}

	/**
	 * 获取数据通道
	 * @return 网络通道
	 */
	public final ConnectionChannel getNetChannel() {
		return channel;
	}

	/**
	 * 获取请求消息
	 * @return 请求消息
	 */
	public com.nd.sdp.im.protobuf.rpc.Package.RequestMsg getRequestMsg() {
		return reqmsg;
	}

	public com.nd.sdp.im.protobuf.rpc.Package.Uri getFrom() {
		return from;
	}

	public List<com.nd.sdp.im.protobuf.rpc.Package.Uri> getTargets() {
		return targets;
	}

	/**
	 * 获取链路追踪信息
	 * @return 链路追踪信息
	 */
	public com.nd.sdp.im.protobuf.rpc.Package.PackageTrace.Builder getPackageTrace() {
		// Returns the shared builder that every reply for this request sends, so changes made
		// through it appear in later replies.
		return packageTrace;
	}
	
	
}
