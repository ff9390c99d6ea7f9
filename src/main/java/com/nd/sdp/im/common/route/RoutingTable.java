/*
 * Records where each service instance can be reached, caches open channels to them, and routes
 * requests to a target Uri. addRoutingInfo is fed entries from the configuration server. It stores
 * each instance's address under its type and number and keeps the list of known numbers for each
 * type. getChannel turns a type, with or without a number, into an open channel: it reuses a
 * pooled channel, or connects to a recorded address and pools the result. The send methods choose
 * the channel this way and address the request to the target alone.
 */
package com.nd.sdp.im.common.route;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.nd.sdp.im.common.client.AsyncRequest;
import com.nd.sdp.im.common.client.ReactorClient;
import com.nd.sdp.im.common.component.ReactorConfig;
import com.nd.sdp.im.common.service.ConnectionChannel;
import com.nd.sdp.im.protobuf.rpc.Config;
import com.nd.sdp.im.protobuf.rpc.Package.ResponseMsg;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RoutingTable {
	private final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Key of mapRoutingInfo; equality and ordering compare type, then number. The hash joins the
	 * two as text, so ("im", 12) and ("im1", 2) share the hash of "im12" but are still unequal
	 * under compareTo.
	 */
	class ServerID implements Comparable<ServerID>
	{
		String svc_type;
		long svc_num;
		public ServerID(String server_type, long server_number)
		{
			svc_type = server_type;
			svc_num = server_number;
		}
		@Override
		public int hashCode()
		{
			return (svc_type + Long.toString(svc_num)).hashCode();
		}
		@Override
		public boolean equals(Object obj)
		{
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			return (this.compareTo((ServerID)obj) == 0);
		}
		@Override
		public int compareTo(ServerID o)
		{
			int ret = svc_type.compareTo(o.svc_type);
			if (ret != 0)
			{
				return ret;
			}
			return Long.compare(svc_num, o.svc_num);
		}
	}

	class RoutingData
	{
		String addr;
		/**
		 * Left null when the info bytes fail to parse; the entry is still stored, and connecting
		 * needs only addr.
		 */
		Config.Info info;
	}

	/**
	 * Maps an instance key to its address and parsed info.
	 */
	private Map<ServerID, RoutingData> mapRoutingInfo = new ConcurrentHashMap<ServerID, RoutingData>();
	/**
	 * Maps a service type to its known numbers in arrival order; the copy-on-write lists let
	 * getChannel iterate while addRoutingInfo appends.
	 */
	private Map<String, List<Long>> mapServerID = new ConcurrentHashMap<String, List<Long>>();
	/**
	 * Maps a service type to a pool of open channels keyed by service number.
	 */
	private Map<String, Map<Long, ConnectionChannel>> mapServerConn = new ConcurrentHashMap<String, Map<Long, ConnectionChannel>>();

	public void addRoutingInfo(Config.RoutingInfo info)
	{
		String service_type = info.getServiceType();
		long service_number = info.getServiceNumber();
		// Duplicate numbers are kept out of the list, but the entry below is always put, so a
		// later entry for the same instance replaces the earlier one.
		if (mapServerID.containsKey(service_type))
		{
			List<Long> num_list = mapServerID.get(service_type);
			if(!num_list.contains(service_number))
			{
				num_list.add(service_number);
			}
		}
		else
		{
			List<Long> num_list = new CopyOnWriteArrayList<Long>();
			num_list.add(service_number);
			mapServerID.put(service_type, num_list);
		}
		ServerID svcid = new ServerID(service_type, service_number);
		RoutingData rd = new RoutingData();
		rd.addr = info.getRoutingAddress();
		try
		{
			rd.info = Config.Info.parseFrom(info.getInfo());
			log.trace("addRoutingInfo() service_type={}, service_number={}, routing_address={}, service_name={}, description={}, address={}, line={}",
					service_type, service_number, info.getRoutingAddress(), 
					rd.info.getServiceName(), rd.info.getDescription(), rd.info.getAddress(), rd.info.getLine());
		}
		catch (InvalidProtocolBufferException e)
		{
			e.printStackTrace();
		}
		mapRoutingInfo.put(svcid, rd);
		log.trace("addRoutingInfo() mapRoutingInfo.put({}, {})", svcid, rd);
	}

	public ConnectionChannel getChannel(String svctype)
	{
		// Returns the first open pooled channel in map order and removes closed ones while
		// scanning.
		if (mapServerConn.containsKey(svctype))
		{
			Map<Long, ConnectionChannel> channel_pool = mapServerConn.get(svctype);
			Iterator<Map.Entry<Long, ConnectionChannel>> it = channel_pool.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<Long, ConnectionChannel> entry = it.next();
				if (!entry.getValue().isClosed())
				{
					return entry.getValue();
				}
				it.remove();
			}
		}
		ConnectionChannel connection = null;
		if (mapServerID.containsKey(svctype))
		{
			List<Long> svcnum_list = mapServerID.get(svctype);

			// Tries the known numbers in order. The first one that connects replaces the type's
			// pool with a new pool holding only that channel. Returns null if none connects or the
			// type is unknown.
			for (long svcnum : svcnum_list)
			{
				connection = newChannel(svctype, svcnum);
				if (connection != null)
				{
					Map<Long, ConnectionChannel> channel_pool = new ConcurrentHashMap<Long, ConnectionChannel>();
					channel_pool.put(svcnum, connection);
					mapServerConn.put(svctype, channel_pool);
					break;
				}
			}
		}
		return connection;
	}

	private ConnectionChannel newChannel(String svctype, long svcnum)
	{
		// Negative numbers never reach an address; getChannel(String, long) relies on this to fall
		// through to its search over all instances.
		if (svcnum<0)
		{
			return null;
		}
		ServerID svcid = new ServerID(svctype, svcnum);
		RoutingData rd = mapRoutingInfo.get(svcid);
		log.debug("newChannel() mapRoutingInfo.containsKey(svcid)={}, rd={}", mapRoutingInfo.containsKey(svcid), rd);
		if (rd == null)
		{
			return null;
		}
		String address = rd.addr;
		String [] addrPieceArray = address.split(":");
		if(addrPieceArray.length != 2)
		{
			return null;
		}
		ReactorClient reactorClient = ReactorConfig.createReactorClient();


		return reactorClient.connect(addrPieceArray[0], Integer.parseInt(addrPieceArray[1]));
	}

	public ConnectionChannel getChannel(String svctype, long svcnum)
	{
		// Zero means any instance of the type.
		if (svcnum == 0)
		{
			return getChannel(svctype);
		}

		ConnectionChannel connection = null;
		if (mapServerConn.containsKey(svctype))
		{
			Map<Long, ConnectionChannel> channel_pool = mapServerConn.get(svctype);
			if(channel_pool.containsKey(svcnum))
			{
				connection = channel_pool.get(svcnum);
				if (!connection.isClosed())
				{
					return connection;
				}
			}
			// Reached when the number is not pooled or its channel has closed; a new channel
			// replaces the old entry.
			connection = newChannel(svctype, svcnum);
			if (connection != null)
			{
				channel_pool.put(svcnum, connection);
				return connection;
			}
			//else continue for loop.
		}
		else
		{
			Map<Long, ConnectionChannel> channel_pool = new ConcurrentHashMap<Long, ConnectionChannel>();
			connection = newChannel(svctype, svcnum);
			if (connection != null)
			{
				channel_pool.put(svcnum, connection);
			}
			// The pool is stored even when empty, so a later getChannel(String) finds the type,
			// scans nothing and falls back to the known numbers.
			mapServerConn.put(svctype, channel_pool);
			if (connection != null)
			{
				return connection;
			}
		}

		// Only a negative number reaches this fallback, because newChannel rejected it above; the
		// first reachable known instance is connected and the type's pool is replaced. A positive
		// number that cannot connect returns null.
		if (svcnum < 0 && mapServerID.containsKey(svctype))
		{
			List<Long> svcnum_list = mapServerID.get(svctype);

			for (long _svcnum : svcnum_list)
			{
				connection = newChannel(svctype, _svcnum);
				if (connection != null)
				{
					Map<Long, ConnectionChannel> channel_pool = new ConcurrentHashMap<Long, ConnectionChannel>();
					channel_pool.put(svcnum, connection);
					mapServerConn.put(svctype, channel_pool);
					break;
				}
			}
		}
		return connection;
	}

	public ConnectionChannel getChannel(Uri target)
	{
		// A Uri with no number set carries 0 and so reaches any instance of the type.
		return getChannel(target.getServiceType(), target.getServiceNumber());
	}

	/**
	 * The target alone is the destination list, and the channel is chosen by its type and number.
	 * Returns null, as a timeout does, when no instance of the target can be reached.
	 */
	public List<ResponseMsg> sendSyncRequest(Uri f, Uri t, int cmdid, ByteString data, int millsec)
	{
		ConnectionChannel connection = this.getChannel(t);
		List<Uri> ts = new ArrayList<Uri>();
		ts.add(t);
		if (connection == null)
		{
			log.warn("sendSyncRequest() no channel to {}:{}", t.getServiceType(), t.getServiceNumber());
			return null;
		}
		return connection.sendSyncRequest(f, ts, cmdid, data, millsec);
	}

	/**
	 * When no instance of the target can be reached, the callback gets the request at once, with
	 * no responses.
	 */
	public void sendAsyncRequest(Uri f, Uri t, int cmdid, ByteString data,
			AsyncRequest.AsyncRequestCallback callback)
	{
		ConnectionChannel connection = this.getChannel(t);
		List<Uri> ts = new ArrayList<Uri>();
		ts.add(t);
		if (connection == null)
		{
			log.warn("sendAsyncRequest() no channel to {}:{}", t.getServiceType(), t.getServiceNumber());
			if (callback != null)
			{
				callback.responseCallback(new AsyncRequest(callback).setFrom(f).setTargets(ts));
			}
			return;
		}
		connection.sendAsyncRequest(f, ts, cmdid, data, callback);
	}
}
