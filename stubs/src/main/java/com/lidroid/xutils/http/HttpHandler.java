// Stand-in for xUtils 2's HttpHandler: cancels a running request; after cancel() no callback of it runs.
package com.lidroid.xutils.http;

public class HttpHandler<T> {
	private volatile boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Only the flag is set here, while xUtils' cancel also stops the running request.
	 */
	public void cancel() {
		cancelled = true;
	}
}
