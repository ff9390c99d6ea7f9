package com.nd.sdp.im.common.rabbitmq;

import com.rabbitmq.client.ConnectionFactory;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds the MQServer of a single RabbitMQ broker from the mq.* settings: the exchanges of
 * mq.produce are declared and the declarations of mq.consume are consumed.
 */
@Component
public class MQReactorServer {
	@Value("${mq.consume}")
	private String consumeDeclarations;

	@Value("${mq.produce}")
	private String produceDeclarations;

	@Value("${mq.addrs:127.0.0.1:5672}")
	private String addrs;

	@Value("${mq.user:guest}")
	private String user;

	@Value("${mq.passwd:guest}")
	private String passwd;

	@Value("${mq.vhost:/}")
	private String vhost;

	private MQServer mqserver;

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Builds the server once and returns the same instance afterwards. A bad produce declaration
	 * throws; a bad consume declaration is logged and skipped.
	 */
	public synchronized MQServer getMQServer() throws Declaration.InvalidBooleanValueException {
		if (null != mqserver) return mqserver;
		ConnectionFactory factory = new ConnectionFactory();
		factory.setUsername(user);
		factory.setPassword(passwd);
		factory.setVirtualHost(vhost);
		RabbitMQConnMgr connMgr = new RabbitMQConnMgr(factory, addrs);
		for (String declaration_string : produceDeclarations.split(" ")) {
			connMgr.declare(Declaration.parse(declaration_string));
		}

		mqserver = new MQServer(connMgr);

		if (consumeDeclarations.isEmpty()) {
			log.warn("this service do not consume a rabbitmq queue");
		} else {
			for (String declaration_string : consumeDeclarations.split(" ")) {
				try {
					mqserver.addConsumeDeclaration(Declaration.parse(declaration_string));
				} catch (Exception e) {
					log.error("invalid declaration:{}. {} ", declaration_string, ExceptionUtils.getFullStackTrace(e));
				}
			}
		}

		return mqserver;
	}
}
