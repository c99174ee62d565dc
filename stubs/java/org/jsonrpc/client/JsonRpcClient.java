/*
 * Stand-in for the JSON-RPC client library, which no reachable registry serves: JSON-RPC over
 * HTTP POST through the library's SecureHttpClient. Only the members the library calls.
 */
package org.jsonrpc.client;

import android.content.Context;

import de.syralio.assist.SecureHttpClient;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRpcClient {
    private static final AtomicLong nextId = new AtomicLong(1);

    private final String url;
    private final JsonRpcVersion version;
    private final SecureHttpClient httpClient;

    private JsonRpcClient(String url, JsonRpcVersion version, SecureHttpClient httpClient) {
        this.url = url;
        this.version = version;
        this.httpClient = httpClient;
        // Without this every POST first waits for a 100-continue reply.
        HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
    }

    public static JsonRpcClient create(String url, JsonRpcVersion version, Context context) {
        return new JsonRpcClient(url, version, new SecureHttpClient(context));
    }

    public void setConnectionTimeout(int milliseconds) {
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), milliseconds);
    }

    public void setSocketTimeout(int milliseconds) {
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), milliseconds);
    }

    /**
     * Calls the remote method and returns the reply's result (null if it has none). A reply
     * error or a failed transport throws; a malformed address throws IllegalArgumentException.
     */
    public Object call(String method, JSONObject params) throws JsonRpcException {
        HttpPost post = new HttpPost(url);
        try {
            JSONObject request = new JSONObject();
            request.put("jsonrpc", version.value);
            request.put("id", nextId.getAndIncrement());
            request.put("method", method);
            request.put("params", params != null ? params : new JSONObject());
            StringEntity entity = new StringEntity(request.toString(), "UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);

            HttpResponse response = httpClient.execute(post);
            JSONObject reply = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            Object error = reply.opt("error");
            if (error != null && error != JSONObject.NULL) {
                throw new JsonRpcException("Server error in " + method, new IOException(error.toString()));
            }
            Object result = reply.opt("result");
            return result == JSONObject.NULL ? null : result;
        } catch (IOException e) {
            throw new JsonRpcException(e.toString(), e);
        } catch (JSONException e) {
            throw new JsonRpcException(e.toString(), e);
        }
    }
}
