/*
 * Parses a comma-separated key=value string into the exchange, queue, flag and cluster settings
 * used to declare and connect to RabbitMQ. Address, credentials, vhost and connection count are
 * not given inline: the addr value names a cluster whose properties come from the Spring
 * environment in the static context. Spring sets that context through setApplicationContext on
 * this @Configuration bean, so parsing an addr key works only after Spring has created it.
 * ChannelFactory and MQClusterServer read the result through the getters.
 */
package com.nd.sdp.im.common.rabbitmqcluster;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

@Configuration
public class Declaration implements ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(Declaration.class);
	/**
	 * Static so the static parse method can reach it; shared by every instance.
	 */
	private static ConfigurableApplicationContext ctx;
	public static final boolean DEFAULT_QUEUE_EXCLUSIVE = false;
	public static final boolean DEFAULT_QUEUE_DURABLE = true;
	public static final boolean DEFAULT_QUEUE_AUTODELETE = false;
	public static final String DEFAULT_EXCHANGE_TYPE = "fanout";
	public static final boolean DEFAULT_EXCHANG_DURABLE = false;

	private String exchange;
	private String queue;
	private boolean autodelete = DEFAULT_QUEUE_AUTODELETE;
	private boolean durable = DEFAULT_QUEUE_DURABLE;
	private boolean exclusive = DEFAULT_QUEUE_EXCLUSIVE;
	private String clusterName;
	private String addrs;
	private String user;
	private String passwd;
	private String vhost;
	/**
	 * An Integer so a missing connection_size property shows up as null and can be replaced by 4.
	 */
	private Integer connectionSize = 4;
	private String svc = "";
	private String expr = "";
	private int hashSize = 0;
	private boolean autoDeclare = true;
	private boolean randomQueue = false;
	private boolean batch = false;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ctx = (ConfigurableApplicationContext) applicationContext;
	}
	
	public boolean isBatch() {
	    return batch;
	}

	public static class InvalidRabbitDeclaration extends Exception {
	}

	/**
	 * Accepts only the exact lowercase words; "True" or "1" throws InvalidRabbitDeclaration.
	 */
	private static boolean parseBooleanValue(String value) throws InvalidRabbitDeclaration {
		if (value.equals("false")) {
			return false;
		} else if (value.equals("true")) {
			return true;
		} else {
			throw new InvalidRabbitDeclaration();
		}
	}

	/**
	 * Example: "exchange=ex1,addr=${c1},durable=false" gives queue ex1 and reads c1.addrs,
	 * c1.user, c1.passwd, c1.vhost and c1.connection_size. Unknown keys are ignored, and a
	 * repeated key keeps its last value.
	 */
	public static Declaration parse(String param_str) throws InvalidRabbitDeclaration {
		Declaration declaration = new Declaration();

		log.warn("=========rabbitmq declaration begin=============");
		for (String param : param_str.split(",")) {
			// Only the text between the first and second '=' is kept, so "expr=a=b" stores "a";
			// entries without '=' are logged and skipped.
			String param_pair[] = param.split("=");
			if (param_pair.length < 2) {
				log.warn("invaid declaration param :{}", param);
				continue;
			}
			log.warn("declaration key={}, value={}", param_pair[0], param_pair[1]);

			if (param_pair[0].equals("exchange")) {
				declaration.exchange = param_pair[1];
			} else if (param_pair[0].equals("queue")) {
				declaration.queue = param_pair[1];
			} else if (param_pair[0].equals("autodelete")) {
				declaration.autodelete = parseBooleanValue(param_pair[1]);
			} else if (param_pair[0].equals("exclusive")) {
				declaration.exclusive = parseBooleanValue(param_pair[1]);
			} else if (param_pair[0].equals("durable")) {
				declaration.durable = parseBooleanValue(param_pair[1]);
			} else if (param_pair[0].equals("addr")) {
				// Takes the text between the first '{' and the last '}', e.g. "${c1}" gives "c1".
				declaration.clusterName = param_pair[1].substring(param_pair[1].indexOf('{') + 1,
						param_pair[1].lastIndexOf('}'));

				declaration.addrs = ctx.getEnvironment().getProperty(
                        declaration.clusterName + ".addrs");
				declaration.user = ctx.getEnvironment().getProperty(
                        declaration.clusterName + ".user");
				declaration.passwd = ctx.getEnvironment().getProperty(
                        declaration.clusterName + ".passwd");
				declaration.vhost = ctx.getEnvironment().getProperty(
                        declaration.clusterName + ".vhost");
				declaration.connectionSize = ctx.getEnvironment().getProperty(
                        declaration.clusterName + ".connection_size",
                        Integer.class
                );
				if(declaration.connectionSize == null) {
				    declaration.connectionSize = 4;
				}
			} else if (param_pair[0].equals("svc")) {
				declaration.svc = param_pair[1];
			} else if (param_pair[0].equals("hashsize")) {
				// A non-numeric value throws NumberFormatException out of parse.
				declaration.hashSize = Integer.parseInt(param_pair[1]);
			} else if (param_pair[0].equals("declare")) {
				declaration.autoDeclare = parseBooleanValue(param_pair[1]);
			}  else if (param_pair[0].equals("expr")) {
				declaration.expr = param_pair[1];
		    } else if (param_pair[0].equals("randomqueue")) {
				declaration.randomQueue = parseBooleanValue(param_pair[1]);
		    } else if (param_pair[0].equals("batch")) {
		        declaration.batch = parseBooleanValue(param_pair[1]);
		    }
		}
		log.warn("declaration key=addrs, value={}", declaration.addrs);
		log.warn("declaration key=user, value={}", declaration.user);
		// The password is never logged, only whether it is set.
		log.warn("declaration key=passwd, value={}", declaration.passwd == null ? null : "******");
		log.warn("declaration key=vhost, value={}", declaration.vhost);
		log.warn("declaration key=batch, value={}", declaration.batch);
		log.warn("=========rabbitmq declaration end=============");
		// Exchange and queue default to each other, so giving either is enough; with both missing
		// the queue check below throws.
		if (declaration.exchange == null) {
			declaration.exchange = declaration.queue;
		}
		if (declaration.queue == null) {
			declaration.queue = declaration.exchange;
		}

		if (null == declaration.queue) {
			log.error("invaid declaration ,queue is null", declaration.queue);
			throw new InvalidRabbitDeclaration();
		}

		// Missing any of the four cluster properties rejects the declaration, and that includes
		// having no addr key at all.
		if (null == declaration.addrs || null == declaration.user || null == declaration.vhost || null == declaration.passwd) {
			log.error("invaid declaration ,addr is null, placeholder {}", declaration.clusterName);
			throw new InvalidRabbitDeclaration();
		}
		// A random queue gets a 32-character hex name from a UUID with its dashes removed, and
		// hashSize goes to 0.
		if (declaration.randomQueue) {
		    declaration.queue = UUID.randomUUID().toString().replaceAll("-", "");
            declaration.hashSize = 0;
		}

		return declaration;
	}

	@Deprecated
	public Declaration setQueue(String queue) {
		//autocreate表示随机生成queue名
		if (queue.equals("autocreate")) {
			// Same rule as randomqueue in parse: a dashless UUID name and hashSize 0.
			this.queue = UUID.randomUUID().toString().replaceAll("-", "");
			hashSize = 0;
		} else {
			this.queue = queue;
		}
		return this;
	}

	public boolean isAutodelete() {
		return autodelete;
	}

	public boolean isDurable() {
		return durable;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public String getExchange() {
		return exchange;
	}

	public String getQueue() {
		return queue;
	}

	public String getAddrs() {
		return addrs;
	}

	public String getUser() {
		return user;
	}

	public String getPasswd() {
		return passwd;
	}

	public String getVhost() {
		return vhost;
	}

	public String getSvc() {
		return svc;
	}

	public int getHashSize() {
		return hashSize;
	}

	public boolean isAutoDeclare() {
		return autoDeclare;
	}

	public String getClusterName() {
		return clusterName;
	}

	public String getExpr() {
		return expr;
	}

	public void setAutoDeclare(boolean autoDeclare) {
		this.autoDeclare = autoDeclare;
	}

	public int getConnectionSize() {
	    return connectionSize;
	}
}
