package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.io.Listenable;
import de.syralio.assist.io.LifecycleTask;
import de.syralio.assist.io.ResultListener;

import hugo.weaving.DebugLog;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.jsonrpc.client.JsonRpcClient;
import org.jsonrpc.client.JsonRpcException;
import org.jsonrpc.client.JsonRpcVersion;

/**
 * Base class for all RPC calls resp. remote procedures
 * to the server. Send the parameters, receive
 * the result and replay it to the listeners.
 */
abstract class RemoteCall<Result extends Parcelable> implements Listenable<Result>, LifecycleTask {
    /* Timeout for connecting to server */
	private static final int CONNECTION_TIMEOUT = 3000;
    /* Timeout for socket of server connection */
	private static final int SOCKET_TIMEOUT = 3000;

	public void setConnectionTimeout(int connectionTimeout) {
		if (client != null)
			client.setConnectionTimeout(connectionTimeout);
	}

	public void setSocketTimeout(int socketTimeout) {
		if (client != null)
			client.setSocketTimeout(socketTimeout);
	}


	private boolean ready = true;

    /**
     * Results reach listeners only while this is RUNNING.
     */
    private transient LifecycleTask.State threadState;

    /** ID of the transmitting device */
    private final long senderGUID;

    /** Listeners of the result of this call */
    private final Set<ResultListener<Result>> listeners;

    /**
     * Client used to access the server.
     */
    private JsonRpcClient client;

    /**
     * Create new call to remotely execute a procedure.
     * @param config
     *        Configuration with the server address
     * @param senderGUID
     *        Guid of the device
     */
    protected RemoteCall(RPC config, long senderGUID, Context context) {
        // A null config is swapped for a default Configuration, so the call goes to that
        // configuration's address.
        if (config == null) {
			Log.e(getClass().getSimpleName(), "config shall not be null. Preventing from crashing by creating new config. WARNING: Inconsistancy...");
			config = new Configuration();
		}
        threadState = State.STARTING;
        this.senderGUID = senderGUID;
        // As a set, a listener added twice is notified once, and the order of notification is not
        // fixed.
        this.listeners = new HashSet<ResultListener<Result>>(3);
        this.client = JsonRpcClient.create(config.getServerAddress(), JsonRpcVersion.VERSION_2, context);
		// The defaults are applied here; the setters above change them on the live client
		// afterwards.
		client.setConnectionTimeout(CONNECTION_TIMEOUT);
		client.setSocketTimeout(SOCKET_TIMEOUT);
    }

    /* Documentation: Listenable<Result> */
    @Override
    public final void addListener(ResultListener<Result> listener) {
        // null is only logged and is still added to the set.
        if (listener==null)
			Log.e(getClass().getSimpleName(),"listener shall not be null");
		listeners.add(listener);
    }

    /* Documentation: Listenable<Result> */
    @Override
    public final void removeListener(ResultListener<Result> listener) {

	 	listeners.remove(listener);

    }

	/* Documentation: Listenable<Result> */
	@DebugLog
	@Override
	public final synchronized void notifyListeners(Result result) {
		// A stop() made while the request runs suppresses delivery to result listeners.
		if (threadState == State.RUNNING) {
			for (ResultListener<Result> listener : listeners) {
				listener.onResult(result);
			}
		}
	}


	/**
	 * Only changes the state; a request already under way is not aborted.
	 */
	public void stop(){
		threadState = State.STOPPING;
	}

    @DebugLog
	@Override
    public final void run() {
		// Set on entry, so a stop() made before run() has no effect.
		threadState = State.RUNNING;
        try {
            // processResponse runs even after stop(), so side listeners set in subclasses still
            // fire; only result listeners are skipped.
            notifyListeners(processResponse(callRemoteProcedure()));
            // FINISHED is reached only when no exception was thrown.
            threadState = State.FINISHED;
        }
        catch(JsonRpcException exception) {
            Log.w(getClass().getSimpleName(), "Exception while calling " +
                    "remote procedure", exception);
            // When false is returned, as every subclass here does, the state stays RUNNING.
            boolean listenerNotified = handleException(exception);
            if (listenerNotified)
                threadState = State.FAILING;
        } catch (IllegalArgumentException e) {
			Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
		}
    }

	/**
	 * Passes the error on to the listeners.
	 *
	 * @return True if the error was propagated to listeners
	 * and a terminal state shall be set. False if nobody has been notified and
	 * the caller shall decide what to do
	 */
	@DebugLog
	protected boolean handleException(JsonRpcException exception){
		// The default passes the error to every result listener and reports that they were
		// notified.
		for (ResultListener<Result> listener :
                listeners) {
            listener.onError(exception);
        }
		return true;
	}

	/**
     * Execute the procedure specified in {@link #getProcedureName()}
     * with the parameters given in {@link #getParameterJson(long)}.
     *
     * Exceptions are handled and propagated by {@link #run()}. Override
     * if different behaviour is required.
     */
    protected JSONObject callRemoteProcedure() throws JsonRpcException {
        String procedureName = getProcedureName();
        // Parameters are built when the call runs, so setters used before run() take effect.
        JSONObject parameters = getParameterJson(senderGUID);
        // The cast expects the server to return a JSON object.
        return (JSONObject) client.call(procedureName, parameters);
    }

    /**
     * Get the name of the procedure to be executed. The name
     * will be used for the method call.
     *
     *
     * @return The name of the method to execute
     * remotely.
     */
    protected abstract String getProcedureName();

    /**
     * Build the parameters sent with the procedure call.
     *
     *
     * @param senderGUID
     *          ID of the device which is used to identify the
     *          device on the server.
     * @return The multiple parameters to be sent to the method.
     */
    protected abstract JSONObject getParameterJson(long senderGUID);

    /**
     * Last step in the RPC pipeline which extracts the
     * result data object out of the RPC response.
     * @param rpcResult Unparsed RPC response
     * @return The parsed result object of the RPC request
     */
    protected abstract Result processResponse(JSONObject rpcResult);



}
