/*
 * Tests LocalIpAutoDetect in two ways. The first test checks that the first IP set for a line
 * becomes the default when detection found none, that unset lines fall back to that default, and
 * that refreshAllLocalIps discards set IPs. The second test points the ip-info URL system property
 * at a local KeeperServer and checks the line that getIpInfo reports for each address. It restores
 * the earlier property value in a finally block.
 */
package com.nd.sdp.im.common.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.nd.sdp.im.common.component.LocalIpAutoDetect.LINETYPE;
import com.nd.sdp.im.stubs.KeeperServer;

import java.io.File;

import org.junit.Test;

/**
 * J6: default IP, IPs per line, and the line of an IP by the ip-info lookup.
 */
public class LocalIpAutoDetectTest {

	@Test
	public void firstIpSetIsTheDefaultAndTheFallback() {
		LocalIpAutoDetect detect = new LocalIpAutoDetect();
		String detected = detect.getDefaulIp();
		detect.setIp(LINETYPE.IP_CHU, "203.0.113.5");
		// If detection found no local IP, the first IP set becomes the default. Otherwise the
		// detected IP stays the default. def covers both cases, so the assertions below hold
		// either way.
		String def = detected.isEmpty() ? "203.0.113.5" : detected;
		assertEquals(def, detect.getDefaulIp());
		JSONArray all = detect.setIp(LINETYPE.IP_CHA, "203.0.113.6");
		assertEquals(def, detect.getDefaulIp());
		assertEquals("203.0.113.6", detect.getIp(LINETYPE.IP_CHA));
		assertEquals("203.0.113.5", detect.getIp(LINETYPE.IP_CHU));
		// IP_CHL was never set, so getIp falls back to the default rather than to another line's
		// IP.
		assertEquals(def, detect.getIp(LINETYPE.IP_CHL));
		assertTrue(all.toJSONString().contains("\"ip\":\"203.0.113.6\""));
		assertTrue(all.toJSONString().contains("\"line\":\"IP_CHU\""));

		// the lookup set for the tests answers no line, so detecting again keeps none of the set IPs
		assertEquals(0, detect.refreshAllLocalIps().size());
		// After the refresh, both the default and the earlier-set IP_CHA return to what detection
		// found at construction.
		assertEquals(detected, detect.getDefaulIp());
		assertEquals(detected, detect.getIp(LINETYPE.IP_CHA));
	}

	@Test
	public void lineComesFromTheIspOfTheLookup() throws Exception {
		// The stub is created with port 0, and the port it actually listens on is read back with
		// getPort for the URL.
		KeeperServer ipinfo = new KeeperServer(new File(getClass().getResource("/keeper").toURI()), 0);
		String setting = System.getProperty("sdp.im.ipinfo.url");
		System.setProperty("sdp.im.ipinfo.url", "http://127.0.0.1:" + ipinfo.getPort() + "/ipinfo?ip=");
		try {
			LocalIpAutoDetect detect = LocalIpAutoDetect.getInstance();
			assertEquals(LINETYPE.IP_CHA, lookup(detect, "1.0.0.1"));
			assertEquals(LINETYPE.IP_CHU, lookup(detect, "1.0.0.2"));
			assertEquals(LINETYPE.IP_CHL, lookup(detect, "1.0.0.3"));
			assertEquals(LINETYPE.IP_UNKOWN, lookup(detect, "1.0.0.4"));
			assertEquals(LINETYPE.IP_UNKOWN, lookup(detect, "1.0.0.5"));
		} finally {
			// Runs even when an assertion fails, so the earlier URL setting is back and the stub
			// is stopped before other tests use the shared instance.
			System.setProperty("sdp.im.ipinfo.url", setting);
			ipinfo.stop();
		}
	}

	private static LINETYPE lookup(LocalIpAutoDetect detect, String ip) {
		// LocalIp is an inner class, so it needs the enclosing detector: detect.new LocalIp().
		// Only its ip field is filled before the lookup.
		LocalIpAutoDetect.LocalIp localIp = detect.new LocalIp();
		localIp.ip = ip;
		return detect.getIpInfo(localIp);
	}
}
