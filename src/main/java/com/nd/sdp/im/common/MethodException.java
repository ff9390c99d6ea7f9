/*
 * Checked exception that onCall throws to make Method.onCalls reply with the given code and reason
 * instead of the generic error.
 */
package com.nd.sdp.im.common;

/**
 *
 *如果在Method.onCall中抛出该异常，接口将以异常码和异常原因回应客户端
 */
public class MethodException extends Exception {

	private static final long serialVersionUID = 1L;
	int code;
	String reason;

	/**
	 * 默认构造函数
	 */
	public MethodException(){}

	/**
	 * 根据异常码和异常原因构造异常对象
	 * @param code 异常码
	 * @param reason 异常的原因
	 */
	public MethodException(int code, String reason)
	{
		this.code = code;
		this.reason = reason;
	}

	/**
	 * 获取异常码
	 * @return 异常码
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 获取异常原因
	 * @return
	 */
	public String getReason() {
		return reason;
	}

	@Override
	public String getMessage() {
		// For example new MethodException(10, "bad") gives "10:bad"; the no-argument constructor
		// leaves code 0 and reason null, giving "0:null".
		return code+":"+reason;
	}

	@Override
	public String toString() {
		return "MethodException{" +
				code +
				":" + reason +
				"}";
	}

}
