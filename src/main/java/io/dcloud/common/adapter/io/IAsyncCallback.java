/*
 * Receives the outcome of an operation on another thread as one success flag.
 */
package io.dcloud.common.adapter.io;

public interface IAsyncCallback {
	void done(boolean success);
}
