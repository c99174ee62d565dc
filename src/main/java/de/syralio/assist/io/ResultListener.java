/*
 * Receives either a result, which may be null, or a JSON-RPC exception.
 */
package de.syralio.assist.io;

import org.jetbrains.annotations.Nullable;
import org.jsonrpc.client.JsonRpcException;

public interface ResultListener<Result> {
	void onResult(@Nullable Result result);

	void onError(JsonRpcException error);
}
