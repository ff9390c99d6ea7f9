/*
 * Registers this service with a configuration server, keeps the routing table filled and reports
 * the service's status until stopped. startRouting opens a channel to the configured host and port
 * and reads the service name. It can then register to get a service number, pulls the routing
 * table into RoutingTable, and starts a thread that resends the status on a fixed period. Every
 * outgoing request goes through one of three send helpers. Each helper addresses the "cfg" service
 * from this service's own Uri and first reopens a closed channel. The service number is shared
 * state: zero means unregistered, which stops status updates and decides whether a reconnect
 * registers again.
 */
package com.nd.sdp.im.common.route;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.nd.sdp.im.common.client.AsyncRequest;
import com.nd.sdp.im.common.client.ReactorClient;
import com.nd.sdp.im.common.client.Request;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.protobuf.rpc.Config.GetRoutingTableRequest;
import com.nd.sdp.im.protobuf.rpc.Config.GetRoutingTableResponse;
import com.nd.sdp.im.protobuf.rpc.Config.Info;
import com.nd.sdp.im.protobuf.rpc.Config.RegisterRequest;
import com.nd.sdp.im.protobuf.rpc.Config.RegisterResponse;
import com.nd.sdp.im.protobuf.rpc.Config.Status;
import com.nd.sdp.im.protobuf.rpc.Config.UnregisterRequest;
import com.nd.sdp.im.protobuf.rpc.Config.UpdateStatusRequest;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class Router {
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private RoutingTable routingTable;

	@Value("${imkeeper.host:127.0.0.1}")
	private String configServerHost;

	@Value("${imkeeper.port:1000}")
	private int configServerPort;

	@Value("${imkeeper.auto_regist:true}")
	private boolean configServerAutoRegist;

	@Value("${imkeeper.alive_check_sec:30}")
	private int configServerAliveCheckSec;

	/**
	 * Set by startRouting, replaced by reconnect and cleared by stopRouting; volatile so the alive
	 * thread and callbacks see the current channel.
	 */
	private volatile ConnectionChannel configServerConnection;

	private volatile Thread aliveThread;

	@Value("${svccfgsec:reactor}")
	private String svccfgsec;

	/**
	 * Empty until startRouting reads it, so a Uri built before then carries an empty service type.
	 */
	private String svcName = "";
	/**
	 * Zero until a register response sets it; unregisterServer puts it back to zero.
	 */
	private long svcNumber = 0;

	/**
	 * Has effect only when called before startRouting, which is the only place the flag is read.
	 */
	public void disableAutoRegist()
	{
		configServerAutoRegist = false;
	}
	public void startRouting()
	{
		ReactorClient reactorClient = ReactorConfig.createReactorClient();
		reactorClient.scanMethodsAndRegist("com/nd/sdp/im/common/route/client_methods");
		configServerConnection = reactorClient.connect(configServerHost, configServerPort);
		log.trace("configServerConnection={}", configServerConnection);
		// A failed connect ends startup quietly: nothing is registered, no alive thread starts,
		// and later sends only log a warning.
		if (configServerConnection == null)
		{
			return;
		}
		// triggers the static initialisation that loads the Sigar native library
		new SigarUtil();
		Environment env = ReactorConfig.getSpringEnvironment();
		// Must come before registerServer, whose Info carries svcName; if the property is missing,
		// getRequiredProperty throws and startup stops here.
		svcName = env.getRequiredProperty(svccfgsec + ".svcname");

		if (configServerAutoRegist)
		{
			registerServer();
		}

		// Runs after registration, so the request's from Uri carries the assigned number rather
		// than zero.
		fetchRoutingTableSync();

		// Sends one status now and does nothing if registration failed or was disabled; the alive
		// thread's first pass sends another straight away.
		updateServerStatus();

		startAliveCheck();

	}

	public void stopRouting()
	{
		// Runs while the channel is still open. It also zeroes svcNumber, so later passes of the
		// alive thread skip sending.
		unregisterServer();

		stopAliveCheck();

		if (configServerConnection != null)
		{
			configServerConnection.close();
			// Nulled so later sends log a warning and return instead of reconnecting.
			configServerConnection = null;
		}
	}

	private void startAliveCheck()
	{
		aliveThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean iCanRun = true;
				try
				{
					while (iCanRun)
					{
						updateServerStatus();

						// Sleeps in one-second steps, so an interrupt is seen within about a
						// second. With the default of 30, a status goes out about every 30
						// seconds. With zero or less there is no sleep, and the status sends run
						// back to back.
						for(int i=0; i<configServerAliveCheckSec; i++)
						{
							Thread.sleep(1000);
							// An interrupt that arrives during sleep throws InterruptedException
							// instead, which the catch below logs as a warning; that also ends the
							// thread.
							if(Thread.currentThread().isInterrupted())
							{
								iCanRun = false;
								break;
							}
						}
					}
					log.debug("aliveThread isInterrupted, then exit.");
				}
				catch (Throwable t)
				{
					log.warn("aliveThread get except: {}", t.getMessage());
				}
			}
		});
		aliveThread.start();
	}

	private void stopAliveCheck()
	{
		// Cleared before interrupting, so a second call finds null and does nothing. The thread is
		// not joined and may finish a send after this returns.
		Thread tmpThread = aliveThread;
		aliveThread = null;
		if (tmpThread != null)
		{
			tmpThread.interrupt();
		}
	}

	/**
	 * Used as the from address of every request; before registration the number is zero.
	 */
	public Uri getServerUri()
	{
		Uri.Builder uri_builder = Uri.newBuilder();
		uri_builder.setServiceType(svcName);
		uri_builder.setServiceNumber(svcNumber);
		return uri_builder.build();
	}

	public void registerServer()
	{
		Environment env = ReactorConfig.getSpringEnvironment();
		Info.Builder info_builder = Info.newBuilder();
		info_builder.setServiceName(svcName);
		if (env.containsProperty(svccfgsec + ".desc"))
		{
			info_builder.setDescription(env.getProperty(svccfgsec + ".desc"));
		}
		String host = "0.0.0.0";
		if (env.containsProperty(svccfgsec + ".host"))
		{
			host = env.getProperty(svccfgsec + ".host").trim();
		}
		if (host.equalsIgnoreCase("0.0.0.0"))
		{
			host = SystemInfo.getIP();
		}
		log.debug("registerServer() host={}", host);
		info_builder.setAddress(host + ":" + env.getRequiredProperty(svccfgsec + ".port"));
		if (env.containsProperty(svccfgsec + ".line"))
		{
			info_builder.setLine(env.getProperty(svccfgsec + ".line"));
		}

		RegisterRequest.Builder req_builder = RegisterRequest.newBuilder();
		// Integer.valueOf throws NumberFormatException for a non-numeric port, before anything is
		// sent.
		req_builder.setRoutingPort(Integer.valueOf(env.getRequiredProperty(svccfgsec + ".port")));
		req_builder.setInfo(info_builder.build().toByteString());

		// Waits up to 5000 ms; null means no channel, and svcNumber keeps its previous value.
		List<ResponseMsg> rspmsg_list = this.sendSyncRequest(8193, req_builder.build().toByteString());
		if (rspmsg_list == null)
		{
			log.warn("registerServer({}) sendSyncRequest fail.", svcName);
			return;
		}
		// Each parsable response overwrites svcNumber, so the last one wins; an empty list leaves
		// the number unchanged.
		for(ResponseMsg rspmsg : rspmsg_list)
		{
			try
			{
				RegisterResponse response = RegisterResponse.parseFrom(rspmsg.getData());
				svcNumber = response.getServiceNumber();
				log.debug("registerServer({}) get service_number={}", svcName, svcNumber);
			}
			catch (final InvalidProtocolBufferException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void unregisterServer()
	{
		// Sent without waiting for a reply, and svcNumber is zeroed whether or not the server
		// receives it.
		this.sendAsyncRequestIgnoreResponse(8194, UnregisterRequest.getDefaultInstance().toByteString());
		svcNumber = 0;
		log.debug("unregisterServer()");
	}

	public boolean isServerRegisted()
	{
		// Zero is the unassigned value, so a server that assigns number 0 leaves this false.
		return (svcNumber != 0);
	}

	public void fetchRoutingTableSync()
	{
		List<ResponseMsg> rspmsg_list = this.sendSyncRequest(8195, GetRoutingTableRequest.getDefaultInstance().toByteString());
		if (rspmsg_list == null)
		{
			log.warn("fetchRoutingTableSync() sendSyncRequest fail.");
			return;
		}
		// RoutingTable only adds or overwrites entries here and never removes them, so instances
		// that leave the server's table stay known.
		for(ResponseMsg rspmsg : rspmsg_list)
		{
			try
			{
				GetRoutingTableResponse response = GetRoutingTableResponse.parseFrom(rspmsg.getData());
				for (int index = 0; index < response.getRoutingTableCount(); index++)
				{
					routingTable.addRoutingInfo(response.getRoutingTable(index));
				}
			}
			catch (final InvalidProtocolBufferException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void fetchRoutingTable()
	{
		// Parses responses the same way as fetchRoutingTableSync, but the table is filled later,
		// on whatever thread runs the callback.
		this.sendAsyncRequest(8195, GetRoutingTableRequest.getDefaultInstance().toByteString(),
				new AsyncRequest.AsyncRequestCallback()
		{
			@Override
			public void responseCallback(Request r)
			{
				List<ResponseMsg> rspmsg_list = r.getResponseMsgs();
				if (rspmsg_list == null)
				{
					log.warn("fetchRoutingTable() sendAsyncRequest fail.");
					return;
				}
				for(ResponseMsg rspmsg : rspmsg_list)
				{
					try
					{
						GetRoutingTableResponse response = GetRoutingTableResponse.parseFrom(rspmsg.getData());
						for (int index = 0; index < response.getRoutingTableCount(); index++)
						{
							routingTable.addRoutingInfo(response.getRoutingTable(index));
						}
					}
					catch (final InvalidProtocolBufferException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void updateServerStatus()
	{
		if (!isServerRegisted())
		{
			return;
		}
		Status.Builder status_builder = Status.newBuilder();
		// The thread count is the JVM's live total, and the Status travels serialized inside a
		// bytes field of the request.
		status_builder.setThreadCount(SystemInfo.getThreadCount());
		UpdateStatusRequest.Builder req_builder = UpdateStatusRequest.newBuilder();
		req_builder.setStatus(status_builder.build().toByteString());
		this.sendAsyncRequestIgnoreResponse(8196, req_builder.build().toByteString());
	}

	private List<ResponseMsg> sendSyncRequest(int cmdid, ByteString data)
	{
		// Null before startRouting connects, after a failed first connect, or after stopRouting;
		// in those cases no reconnect is tried.
		if (configServerConnection == null)
		{
			log.warn("sendSyncRequest encount (configServerConnection == null)");
			return null;
		}
		if (configServerConnection.isClosed())
		{
			// reconnect may register again and change svcNumber before getServerUri reads it
			// below.
			reconnect();
		}
		Uri f = getServerUri();
		List<Uri> ts = new ArrayList<Uri>();
		// The target names only the service type and leaves its number at the default.
		ts.add(Uri.newBuilder().setServiceType("cfg").build());
		return configServerConnection.sendSyncRequest(f, ts, cmdid, data, 5000);
	}

	private void sendAsyncRequestIgnoreResponse(int cmdid, ByteString data)
	{
		if (configServerConnection == null)
		{
			log.warn("sendAsyncRequestIgnoreResponse encount (configServerConnection == null)");
			return;
		}
		if (configServerConnection.isClosed())
		{
			reconnect();
		}
		Uri f = getServerUri();
		List<Uri> ts = new ArrayList<Uri>();
		ts.add(Uri.newBuilder().setServiceType("cfg").build());
		configServerConnection.sendAsyncRequest(f, ts, cmdid, data, null);
	}

	private void sendAsyncRequest(int cmdid, ByteString data,
			AsyncRequest.AsyncRequestCallback callback)
	{
		if (configServerConnection == null)
		{
			log.warn("sendAsyncRequest encount (configServerConnection == null)");
			return;
		}
		if (configServerConnection.isClosed())
		{
			reconnect();
		}
		Uri f = getServerUri();
		List<Uri> ts = new ArrayList<Uri>();
		ts.add(Uri.newBuilder().setServiceType("cfg").build());
		configServerConnection.sendAsyncRequest(f, ts, cmdid, data, callback);
	}

	/**
	 * Re-registers only if this service was registered before. That registration's sendSyncRequest
	 * sees the new open channel, so it does not reconnect again. The server may hand out a
	 * different svcNumber. One thread reconnects at a time, and a thread that waited for another
	 * finds the new channel open and keeps it.
	 */
	private synchronized void reconnect()
	{
		if (configServerConnection != null && !configServerConnection.isClosed())
		{
			return;
		}
		ReactorClient reactorClient = ReactorConfig.createReactorClient();
		reactorClient.scanMethodsAndRegist("com/nd/sdp/im/common/route/client_methods");
		ConnectionChannel newConn = reactorClient.connect(configServerHost, configServerPort);
		log.info("reconnect() get newConn={}", newConn);
		// On failure the closed channel stays in the field, so the next send tries to reconnect
		// again.
		if (newConn != null)
		{
			configServerConnection = newConn;
			if (svcNumber != 0)
			{
				registerServer();
			}
		}
	}
}
