/*
 * Parses one broker's exchange and queue declaration from a comma-separated key=value string.
 * parse starts from a Declaration whose queue flags hold the defaults shared with the cluster
 * Declaration, then overwrites each field named in the string. Exchange and queue stay null unless
 * they are given. A boolean value other than exactly true or false stops parsing with
 * InvalidBooleanValueException, and no Declaration is returned.
 */
package com.nd.sdp.im.common.rabbitmq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exchange and queue declaration of a single broker, parsed from a comma-separated key=value
 * string such as "exchange=e,queue=q,durable=true,exclusive=false,autodelete=false".
 */
public class Declaration {

	private static final Logger log = LoggerFactory.getLogger(Declaration.class);
	/**
	 * These reuse the cluster Declaration's constants, so both parsers start from the same default
	 * settings.
	 */
	public static final boolean DEFAULT_QUEUE_EXCLUSIVE = com.nd.sdp.im.common.rabbitmqcluster.Declaration.DEFAULT_QUEUE_EXCLUSIVE;
	public static final boolean DEFAULT_QUEUE_DURABLE = com.nd.sdp.im.common.rabbitmqcluster.Declaration.DEFAULT_QUEUE_DURABLE;
	public static final boolean DEFAULT_QUEUE_AUTODELETE = com.nd.sdp.im.common.rabbitmqcluster.Declaration.DEFAULT_QUEUE_AUTODELETE;
	public static final String DEFAULT_EXCHANGE_TYPE = com.nd.sdp.im.common.rabbitmqcluster.Declaration.DEFAULT_EXCHANGE_TYPE;
	public static final boolean DEFAULT_EXCHANG_DURABLE = com.nd.sdp.im.common.rabbitmqcluster.Declaration.DEFAULT_EXCHANG_DURABLE;

	private String exchange;
	private String queue;
	private boolean autodelete = DEFAULT_QUEUE_AUTODELETE;
	private boolean durable = DEFAULT_QUEUE_DURABLE;
	private boolean exclusive = DEFAULT_QUEUE_EXCLUSIVE;

	public static class InvalidBooleanValueException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidBooleanValueException(String value) {
			super("invalid boolean value " + value);
		}
	}

	/**
	 * Accepts exactly "true" or "false".
	 */
	private static boolean parseBooleanValue(String value) throws InvalidBooleanValueException {
		// The comparison is exact and case sensitive: "TRUE" or " true" throws.
		if (value.equals("false")) {
			return false;
		} else if (value.equals("true")) {
			return true;
		} else {
			throw new InvalidBooleanValueException(value);
		}
	}

	/**
	 * Pieces without '=' are skipped and unknown keys are ignored.
	 */
	public static Declaration parse(String param_str) throws InvalidBooleanValueException {
		Declaration declaration = new Declaration();

		for (String param : param_str.split(",")) {
			// The piece "queue=a=b" splits into three parts and keeps only "a". The piece "queue="
			// splits into a single part and is skipped, as is the lone empty piece an empty input
			// gives. A later piece overwrites an earlier one with the same key.
			String param_pair[] = param.split("=");
			if (param_pair.length < 2) {
				log.warn("invaid declaration param :{}", param);
				continue;
			}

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
			}
		}
		return declaration;
	}

	public String getExchange() {
		return exchange;
	}

	public String getQueue() {
		return queue;
	}

	public boolean isDurable() {
		return durable;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public boolean isAutodelete() {
		return autodelete;
	}
}
