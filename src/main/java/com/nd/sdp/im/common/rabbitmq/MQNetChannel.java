package com.nd.sdp.im.common.rabbitmq;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import reactor.core.Environment;
import reactor.core.Reactor;
import reactor.core.composable.Deferred;
import reactor.core.composable.Promise;
import reactor.event.dispatch.SynchronousDispatcher;
import reactor.function.Consumer;
import reactor.function.Function;
import reactor.io.Buffer;
import reactor.io.encoding.Codec;
import reactor.net.AbstractNetChannel;
import reactor.net.NetChannel;

/**
 * A NetChannel over RabbitMQ instead of a socket: read() decodes a delivered message and hands
 * each packet to the consumers, and every packet sent goes to the Writer with the codec's encoder.
 */
public class MQNetChannel<IN, OUT> extends AbstractNetChannel<IN, OUT> {

	/**
	 * Publishes one outgoing packet; returns false when it could not be sent.
	 */
	public interface Writer<T> {
		boolean doWrite(T packet, Function<T, Buffer> encoder);
	}

	private static Environment environment;

	private Writer<OUT> writer;
	private final List<Runnable> closeHandlers = new CopyOnWriteArrayList<Runnable>();

	private static synchronized Environment getSharedEnvironment() {
		if (environment == null) {
			environment = new Environment();
		}
		return environment;
	}

	public MQNetChannel(Codec<Buffer, IN, OUT> codec) {
		super(getSharedEnvironment(), codec, new SynchronousDispatcher(), new Reactor(new SynchronousDispatcher()));
	}

	public MQNetChannel<IN, OUT> setWriter(Writer<OUT> writer) {
		this.writer = writer;
		return this;
	}

	/**
	 * Messages come through the broker, so there is no peer socket; this gives the wildcard
	 * address.
	 */
	@Override
	public InetSocketAddress remoteAddress() {
		return new InetSocketAddress(0);
	}

	@Override
	protected void send(OUT data, Deferred<Void, Promise<Void>> onComplete) {
		boolean sent = writer.doWrite(data, getEncoder());
		if (onComplete != null) {
			if (sent) {
				onComplete.accept((Void) null);
			} else {
				onComplete.accept(new IllegalStateException("publish failed"));
			}
		}
	}

	/**
	 * Never reached: send() hands every packet to the writer.
	 */
	@Override
	protected void write(ByteBuffer data, Deferred<Void, Promise<Void>> onComplete, boolean flush) {
	}

	@Override
	protected void write(Object data, Deferred<Void, Promise<Void>> onComplete, boolean flush) {
	}

	@Override
	protected void flush() {
	}

	@Override
	public void close(Consumer<Boolean> onClose) {
		for (Runnable r : closeHandlers) {
			r.run();
		}
		if (onClose != null) {
			onClose.accept(true);
		}
	}

	@Override
	public NetChannel.ConsumerSpec on() {
		return new NetChannel.ConsumerSpec() {
			@Override
			public NetChannel.ConsumerSpec close(Runnable onClose) {
				closeHandlers.add(onClose);
				return this;
			}

			@Override
			public NetChannel.ConsumerSpec readIdle(long idleTimeout, Runnable onReadIdle) {
				return this;
			}

			@Override
			public NetChannel.ConsumerSpec writeIdle(long idleTimeout, Runnable onWriteIdle) {
				return this;
			}
		};
	}
}
