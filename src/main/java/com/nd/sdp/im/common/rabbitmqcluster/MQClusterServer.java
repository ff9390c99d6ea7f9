/*
 * Builds one MQServer lazily from two Spring properties. Each mq.produce declaration is parsed and
 * registered on a connection manager, and each mq.consume declaration is added to the server for
 * consuming. Both properties hold space-separated strings in the form Declaration.parse reads.
 * getMQServer is synchronized and caches the result, so every caller after the first gets the same
 * instance.
 */
package com.nd.sdp.im.common.rabbitmqcluster;

import com.nd.sdp.im.common.component.LocalIpAutoDetect;

import java.io.IOException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MQClusterServer
{
	@Value("${mq.consume}")
	private String consumeDeclarations;

	@Value("${mq.produce}")
	private String produceDeclarations;
	
	private MQServer mqserver;

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    
	public synchronized MQServer getMQServer() throws Declaration.InvalidRabbitDeclaration, IOException {
		LocalIpAutoDetect.getInstance();
		if (null != mqserver) return mqserver;
		// declare exchanges
		RabbitMQConnMgr connMgr = new RabbitMQConnMgr();
		// A produce entry that fails to parse aborts with InvalidRabbitDeclaration before any
		// server exists, and a declare failure is rethrown as IOException.
		for (String declaration_string : produceDeclarations.split(" ")) {
			Declaration declaration = Declaration.parse(declaration_string);
			try {
				connMgr.declare(declaration);
			} catch (Exception e) {
				throw new IOException("declare failed");
			}
		}
		
		mqserver = new MQServer(connMgr);

		// Consuming is optional: an empty mq.consume only logs a warning.
		if (consumeDeclarations.isEmpty()) {
			log.warn("this service do not consume a rabbitmq queue");
		} else {
			for (String declaration_string : consumeDeclarations.split(" ")) {
			    // Each consume entry is handled on its own; a bad one is logged and skipped so the
			    // others are still added.
			    try {
                    Declaration declaration = Declaration.parse(declaration_string);
                    if(declaration == null) {
                        log.error("invalid declation:{}", declaration_string);
                    } else if(declaration.getQueue() == null) {
                        log.error("invalid declation:{}. consumed queue needed.", declaration_string);
                    } else {
                        mqserver.addConsumeDeclaration(declaration);
                    }
                } catch (Exception e) {
                    log.error("invalid declaration:{}. {} ", declaration_string, ExceptionUtils.getFullStackTrace(e));
                }
			}
		}

		return mqserver;
	}
}
