/*
 * Keeps a fixed set of RabbitMQ connections to one cluster and hands out new channels from them in
 * turn, so many channels share a few TCP connections. The constructor builds the connection
 * factory from a Declaration's cluster settings and opens every connection up front;
 * getRabbitmqChannel walks them round-robin and replaces any that has closed.
 */
package com.nd.sdp.im.common.rabbitmqcluster;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 创建rabbitmq channel时需要tcp连接, 复用多个tcp连接
 *
 */
public class ChannelFactory {
    private ConnectionFactory factory;
    private final String addrs;
    /**
     * Only sizes the list; the constructor overwrites it with the declaration's connection count.
     */
    private int connectionSize = 4;
    private ArrayList<Connection> connections = new ArrayList<Connection>(connectionSize);
    private int curIndex = 0;

    public ChannelFactory(Declaration declaration) throws IOException {
        this.addrs = declaration.getAddrs();
         factory = new ConnectionFactory();
         factory.setUsername(declaration.getUser());
         factory.setPassword(declaration.getPasswd());
         factory.setVirtualHost(declaration.getVhost());
         factory.setAutomaticRecoveryEnabled(true);
         factory.setTopologyRecoveryEnabled(true);
         factory.setNetworkRecoveryInterval(5000);
         factory.setRequestedHeartbeat(10);
         connectionSize = declaration.getConnectionSize();
         for(int i = 0; i < connectionSize; i++) {
             connections.add(newConnection());
         }
    }

    private Connection newConnection() throws IOException {
        // Whitespace separators become commas first, e.g. "h1:5672 h2:5672" becomes
        // "h1:5672,h2:5672".
        return factory.newConnection(Address.parseAddresses(addrs.replaceAll("\\s+", ",")));
    }

    public synchronized Channel getRabbitmqChannel() throws IOException {
        // The index advances before use, so with 4 connections the first call takes index 1, then
        // 2, 3, 0, 1.
        curIndex++;
        curIndex %= connections.size();
        Connection conn = connections.get(curIndex);
        // A closed connection is replaced in place under the same lock before a channel is created
        // on it.
        if(!conn.isOpen()){
            conn = newConnection();
            connections.set(curIndex, conn);
        }
        return conn.createChannel();
    }
}
