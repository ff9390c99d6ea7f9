/*
 * Static helpers that report this host's IPv4 address and the JVM's thread count.
 */
package com.nd.sdp.im.common.route;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfo {
	private static final Logger log = LoggerFactory.getLogger(SystemInfo.class);

	/**
	 * Caches the address; while it is empty, getIP searches again on each call.
	 */
	private static String ip = "";

	public static String getIP()
	{
		if (ip.isEmpty())
		{
			try
			{
				// Scans every address of every interface without stopping, so the last matching
				// address found is the one kept.
				for (Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces(); netInterfaces.hasMoreElements();)
				{
					NetworkInterface ni = netInterfaces.nextElement();
					log.trace("getIP() ni.getDisplayName()={}", ni.getDisplayName());
					for (Enumeration<InetAddress> nii = ni.getInetAddresses(); nii.hasMoreElements();)
					{
						String nii_ip = nii.nextElement().getHostAddress();
						log.trace("getIP() nii_ip={}", nii_ip);
						// IPv4 only: an IPv6 address such as 2001:db8::1 also starts with a digit
						if(nii_ip.charAt(0)>='0' && nii_ip.charAt(0)<='9' && nii_ip.indexOf(':') < 0 && !nii_ip.equals("127.0.0.1"))
						{
							ip = nii_ip;
						}
					}
				}
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
		}
		return ip;
	}

	public static int getMemUsage()
	{
		return 0;
	}

	public static double getCpuUsage()
	{
		return 0;
	}

	public static int getThreadCount()
	{
		// Counts live threads in the JVM, daemon and non-daemon, at the moment of the call.
		return ManagementFactory.getThreadMXBean().getThreadCount();
	}
}
