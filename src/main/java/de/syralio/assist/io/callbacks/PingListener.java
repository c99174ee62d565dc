/*
 * Callback that receives either a Ping result or an exception instead.
 */
package de.syralio.assist.io.callbacks;

import de.syralio.assist.data.Ping;

public interface PingListener {
	void onPing(Ping ping);

	void onError(Exception error);
}
