/*
 * Detects this host's IPv4 addresses once when the class loads and on each refresh, sorting them
 * by carrier line into a map and choosing one default address that other components read through
 * the shared singleton. Each public, non-special IPv4 address is sent to an HTTP lookup by
 * getIpInfo, and only addresses whose ISP name matches one of the three carrier names are kept
 * under that line type. If none matches, later passes fall back to any public IPv4 address and
 * then to a private site-local one as the default. setIp lets callers add or replace an entry by
 * hand, and getIp falls back to the default for a line with no entry.
 */
package com.nd.sdp.im.common.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalIpAutoDetect {
	private Logger log = LoggerFactory.getLogger("LocalIpDaoAutoDetect");

	/**
	 * Created eagerly, so the first use of the class runs a full detection, including blocking
	 * HTTP lookups, before getInstance returns.
	 */
	private static LocalIpAutoDetect singleton = new LocalIpAutoDetect();

	public static LocalIpAutoDetect getInstance() {
		return singleton;
    }

	/**
	 * An empty string means no default has been chosen yet; every pass below tests for that to
	 * decide whether to set one.
	 */
	private AtomicReference<String> defaulIp = new AtomicReference<String>("");
	// 线路类型
	public enum LINETYPE {
		IP_UNKOWN,
		IP_CHA,   // 电信
		IP_CHU,   // 联通
		IP_CHL    // 移动
	}

	// 本机地址
	class LocalIp {
		String ip = "";
		String ispName = "";
	}

	/**
	 * Holds at most one address per line type, so a later address classified to the same line
	 * replaces the earlier one.
	 */
	private ConcurrentHashMap<LINETYPE, LocalIp> allLocalIps = new ConcurrentHashMap<LINETYPE, LocalIp>();

	/**
	 * Each new instance runs its own detection, not only the singleton.
	 */
	LocalIpAutoDetect() {
		detectAllLocalIps();
	}

	public String getDefaulIp() {
		return defaulIp.get();
	}

	/**
	 * A line with no entry gets the default, which is itself "" when detection found nothing.
	 */
	public String getIp( LINETYPE linetype ) {
		LocalIp retLocalIp = allLocalIps.get(linetype);
		if ( retLocalIp != null  ) {
			return retLocalIp.ip;
		}

		return defaulIp.get();
	}

	/** 获取所有ip地址信息
	 *  @return JSONArray*/
	public JSONArray getAllLocalIps() {
		JSONArray jsonArray = new JSONArray();
		// The order of the array follows the map's iteration and is not defined.
		for (Map.Entry<LINETYPE, LocalIp> entry : allLocalIps.entrySet()) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ip",   entry.getValue().ip);
			jsonObject.put("isp",  entry.getValue().ispName);
			jsonObject.put("line", entry.getKey().toString());
			jsonArray.add(jsonObject);
		}
		return jsonArray;
	}

	/** 重新获取ip地址
	 * @return JSONArray*/
	public JSONArray refreshAllLocalIps() {
		detectAllLocalIps();
		return getAllLocalIps();
	}

	/** 设置IP信息
	 *  @return JSONArray*/
	public JSONArray setIp(LINETYPE linetype, String ip ) {
		LocalIp localIp = new LocalIp();
		localIp.ip = ip;

		// A hand-set address becomes the default only when none exists, and its ispName stays
		// empty; it replaces any entry already held for that line.
		if ( defaulIp.get().isEmpty() ) {
			defaulIp.set(localIp.ip);
		}

		allLocalIps.put(linetype, localIp);

		return getAllLocalIps();
	}

	/** 检测本机所有ip地址及线路，并选出默认ip */
	public synchronized void detectAllLocalIps() {
		Enumeration<NetworkInterface> allNetInterfaces = null;
		log.info("start to detectAllLocalIps");

		try {
			// If listing the interfaces fails, the enumeration stays null, the loops below are
			// skipped and the cleared state is kept.
			allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			log.warn("detectAllLocalIps exception {}", e.toString());
		}

		// Cleared before scanning, so readers on other threads can briefly see no IPs and an empty
		// default. One pass runs at a time, so two refreshes do not clear each other's results.
		allLocalIps.clear();
		defaulIp.set("");

		while (allNetInterfaces != null && allNetInterfaces.hasMoreElements()) {
			NetworkInterface netInterface = allNetInterfaces.nextElement();
			Enumeration<InetAddress> addresses = netInterface.getInetAddresses();

			while (addresses.hasMoreElements()) {
				InetAddress ip = addresses.nextElement();

				log.info("get ip {} isany={}, islink={}, isloop={}, ismcglobal={}, ismclinklocal={}, ismcnodelocal={}, ismcorglocal={}, ismcsitelocal={}, ismulticastaddr={}, issitelocaladdr={}",
						ip.getHostAddress(), ip.isAnyLocalAddress(), ip.isLinkLocalAddress(), ip.isLoopbackAddress(),
						ip.isMCGlobal(), ip.isMCLinkLocal(), ip.isMCNodeLocal(), ip.isMCOrgLocal(), ip.isMCSiteLocal(),
						ip.isMulticastAddress(), ip.isSiteLocalAddress() );

				// Site-local private ranges are treated as special too, so this first pass sees
				// only public addresses.
				boolean bisspecialip = ip.isAnyLocalAddress() || ip.isLinkLocalAddress() || ip.isLoopbackAddress() ||
						ip.isMCGlobal() || ip.isMCLinkLocal() || ip.isMCNodeLocal() ||
						ip.isMCOrgLocal() || ip.isMCSiteLocal() || ip.isMulticastAddress() ||
						ip.isSiteLocalAddress();

				// Each address that passes here costs one HTTP request, made while this method
				// holds the lock.
				if (ip != null && ip instanceof Inet4Address && !bisspecialip) {
					LocalIp localIp = new LocalIp();
					localIp.ip = ip.getHostAddress();
					log.info("get global ip {}", localIp.ip);

					LINETYPE linetype = getIpInfo(localIp);
					if ( linetype != LINETYPE.IP_UNKOWN ) {

						// The first address classified to a known line, in interface enumeration
						// order, becomes the default.
						if ( defaulIp.get().isEmpty() ) {
							defaulIp.set(localIp.ip);
							log.info("set default ip {} ", defaulIp.get());
						}

						allLocalIps.put(linetype, localIp);
						log.info("get {} ip {} , ispname {}",
								linetype, localIp.ip, localIp.ispName );
					}
				}
			}
		}

		// 如果还没有找到默认线路，则在找到的IP中找一个
		allNetInterfaces = null;
		// This pass reaches only public IPv4 addresses whose lookup failed or returned an
		// unmatched ISP name.
		if ( defaulIp.get().isEmpty() ) {
			try {
				allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			} catch (SocketException e) {

			}

			while (allNetInterfaces != null && allNetInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = allNetInterfaces.nextElement();
				Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
				// Once a default is set, later interfaces are skipped, but the inner loop goes on,
				// so the last matching address on that interface wins.
				if (defaulIp.get().isEmpty() ) {
					while (addresses.hasMoreElements()) {
						InetAddress ip = addresses.nextElement();

						boolean bisspecialip = ip.isAnyLocalAddress() || ip.isLinkLocalAddress() || ip.isLoopbackAddress() ||
								ip.isMCGlobal() || ip.isMCLinkLocal() || ip.isMCNodeLocal() ||
								ip.isMCOrgLocal() || ip.isMCSiteLocal() || ip.isMulticastAddress() ||
								ip.isSiteLocalAddress();

						if (ip != null && ip instanceof Inet4Address && !bisspecialip) {
							defaulIp.set(ip.getHostAddress());
							log.info("set default ip {} ", defaulIp.get());
						}
					}
				}
			}
		}

		// 如果还没有找到默认线路，在把siteLocal找出来
		allNetInterfaces = null;
		if ( defaulIp.get().isEmpty() ) {
			try {
				allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			} catch (SocketException e) {

			}

			while (allNetInterfaces != null && allNetInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = allNetInterfaces.nextElement();
				Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
				if (defaulIp.get().isEmpty() ) {
					while (addresses.hasMoreElements()) {
						InetAddress ip = addresses.nextElement();

						if (ip != null && ip instanceof Inet4Address && ip.isSiteLocalAddress() ) {
							defaulIp.set(ip.getHostAddress());
							log.info("set default ip {} ", defaulIp.get());
						}
					}
				}
			}
		}

	}

	/**
	 *  通过ipInfo库向taobao请求IP信息，根据运营商返回线路类型
	 */
	public LINETYPE getIpInfo(LocalIp ip) {
		// Preset so that a failed lookup leaves this placeholder as the ISP name.
		ip.ispName = "unkown";

		try {
			// The start of the lookup address is the system property sdp.im.ipinfo.url.
			String url = System.getProperty("sdp.im.ipinfo.url", "http://ip.taobao.com/service/getIpInfo.php?ip=") + ip.ip;
			// A lookup that stalls gives up after 5 s; the client is closed on every outcome.
			CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
					.setConnectTimeout(5000).setConnectionRequestTimeout(5000).setSocketTimeout(5000).build()).build();
			String strResp;
			try {
				HttpGet get = new HttpGet(url);
				HttpResponse httpResponse = client.execute(get);
				strResp = EntityUtils.toString(httpResponse.getEntity());
			} finally {
				client.close();
			}

			// The reply must be a JSON object with a "data" object holding an "isp" string; a
			// missing piece or a failed request throws, is caught below and yields IP_UNKOWN.
			Map<String, Object> map = (Map) JSONObject.parse(strResp);
			JSONObject dataObj = (JSONObject) map.get("data");
			String strIsp = (String) dataObj.get("isp");

			ip.ispName = strIsp;

			String strCHA = "电信";
			String strCHU = "联通";
			String strCHL = "移动";

			log.info("get ip {} info , linetype {}", ip.ip, strIsp);
			// Exact string match only; for an ISP name such as "foo", ispName becomes "foo" but
			// IP_UNKOWN is returned, and detectAllLocalIps drops the address.
			if (strIsp.equals(strCHA)) {
				return LINETYPE.IP_CHA;
			}
			else if (strIsp.equals(strCHU)) {
				return LINETYPE.IP_CHU;
			}
			else if (strIsp.equals(strCHL)) {
				return LINETYPE.IP_CHL;
			}
		} catch (Exception e) {
			log.warn("get ip {} info failed", ip.ip, e.toString());
		}

		//没找到线路
		return LINETYPE.IP_UNKOWN;
	}
}
