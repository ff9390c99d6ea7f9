/*
 * Holds one RabbitMQ.Conf; each create call returns a new RabbitMQ, which opens its own broker
 * connection.
 */
package com.nd.sdp.im.common.rabbitmq;

/**
 * MQ的spec和create封装，不用每次都去手动输入配置
 * @deprecated
 */
@Deprecated
public class MQSpec {
    private RabbitMQ.Conf mq_conf;
    
    public MQSpec(String addrs, String user, String passwd, String vhost) {
        mq_conf = new RabbitMQ.Conf(addrs, user, passwd, vhost);
    }
    
    public RabbitMQ create() {
        return new RabbitMQ(mq_conf);
    }
    
}
