/*
 * Registry that keeps each Method in two HashMaps, one keyed by cmdid and one by name, so callers
 * can dispatch by either.
 */
package com.nd.sdp.im.common;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口方法注册表，可按cmdid或名称查找接口方法
 *
 */
public class MethodStubs {
	/**
	 * 日志
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());

	private Map<Integer, Method> intstubmap;
	private Map<String, Method> strstubmap;

	/**
	 * 构造函数
	 */
	public MethodStubs()
	{
		this.intstubmap = new HashMap<Integer, Method>();
		this.strstubmap = new HashMap<String, Method>();
	}

	/**
	 * 注册接口方法对象
	 * @param method
	 * @return
	 */
	public boolean registeMethod(Method method)
	{
		// Each map replaces any earlier entry under the same key, separately, so a duplicate cmdid
		// or name makes the newer Method win there. A null method throws inside the try, so the
		// result is false.
		try {
			log.info("registeMethod(method={}), cmdid={}, name={}", method, method.getCmdid(), method.getName());
			this.intstubmap.put(method.getCmdid(), method);
			this.strstubmap.put(method.getName(), method);
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
		return true;
	}

	/**
	 * 根据接口方法ID号来查找接口方法对象
	 * @param id
	 * @return 没有返回null
	 */
	public Method findMethod(int id)
	{
		// Returns null for an unregistered id; the map is not synchronized.
		return intstubmap.get(id);
	}

	/**
	 * 根据接口方法名称来查找接口方法对象
	 * @param name
	 * @return 没有返回null
	 */
	public Method findMethod(String name)
	{
		return strstubmap.get(name);
	}
}
