package io.dcloud.common.util.net.http;

/** A server that the runtime's net manager starts and stops. */
public interface IServer {
	void start();

	void stop();
}
