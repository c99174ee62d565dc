/*
 * Runs a bound Android service that locates the device through server RPCs and audio chirps,
 * handling client requests on its own background thread. A client binds, gets a Messenger and
 * sends Messages whose arg1 is an Action ordinal, which ServiceHandler dispatches to start, pause,
 * resume, stop and the other actions. Start first pings with the current cookie. A good ping
 * fetches params and then starts the suppliers, while a failed ping schedules a login every 5 s
 * until onLogin stores the cookie, slot id and chirp params and starts them. Results reach clients
 * through static listener fields and through Messengers taken from replyTo, which ResponseHandler
 * decodes on the client side. One executor, the configuration, senderID, isRunning and the login
 * flags are shared by all these paths.
 */
package de.syralio.assist;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import de.syralio.assist.data.Belief;
import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Login;
import de.syralio.assist.data.Ping;
import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.MessengerResultListener;
import de.syralio.assist.io.ServiceListeners.AllDevicesContextListener;
import de.syralio.assist.io.ServiceListeners.ConfigurationDetailsListener;
import de.syralio.assist.io.ServiceListeners.MessageListener;
import de.syralio.assist.io.ServiceListeners.ShutdownListener;
import de.syralio.assist.io.ServiceListeners.SlotIdListener;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;
import de.syralio.assist.io.ServiceListeners.TelolibMessageImpl;
import de.syralio.assist.io.callbacks.BooleanListener;
import de.syralio.assist.io.callbacks.CompletionListener;
import de.syralio.assist.io.callbacks.DeviceDataListener;
import de.syralio.assist.io.callbacks.ErrorListener;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.callbacks.LoginListener;
import de.syralio.assist.io.callbacks.PingListener;
import de.syralio.assist.io.audio.AudioListener;
import de.syralio.assist.io.audio.ChirpTask;
import de.syralio.assist.io.audio.SyralioAudioManager;
import de.syralio.assist.io.net.rpc.AllContextsRpc;
import de.syralio.assist.io.net.rpc.BluetoothSupplier;
import de.syralio.assist.io.net.rpc.ContextRpc;
import de.syralio.assist.io.net.rpc.ExtensionSupplier;
import de.syralio.assist.io.net.rpc.LoginRpc;
import de.syralio.assist.io.net.rpc.LogoutRpc;
import de.syralio.assist.io.net.rpc.Params;
import de.syralio.assist.io.net.rpc.ParamsRpc;
import de.syralio.assist.io.net.rpc.PingRpc;
import de.syralio.assist.io.net.rpc.ReceiversRpc;
import de.syralio.assist.io.net.rpc.ResultMessageHandler;
import de.syralio.assist.io.net.rpc.result.ReceiverImpl;
import de.syralio.assist.io.utils.JsonCallback;
import de.syralio.assist.io.utils.PingScheduler;
import de.syralio.assist.utils.BleScanner;
import de.syralio.assist.utils.BufferedFileLogger;

import hugo.weaving.DebugLog;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.parceler.Parcels;
import org.jsonrpc.client.JsonRpcException;

/**
 * Most work runs on the ServiceHandler thread and on a ten-thread scheduled pool, and both write
 * the same plain fields. The public static callbacks are set from outside and are shared by every
 * instance of the service.
 */
public class LocatingService extends Service {
    /**
     * Device position polling is scheduled only when the configured poll interval is above this
     * many milliseconds.
     */
    private final static long POLL_INTERVAL_LIMIT = 50L;
    private final static String LOG_TAG = LocatingService.class.getSimpleName();

    /**
     * Quiet period in milliseconds used by ResponseHandler.handleNetworkError. It is 30 s until
     * the first login overwrites it.
     */
    private static long TIMEOUT = 30000;
    /**
     * Receives the TelolibMessages built by sendMessage. Delivery happens on an executor thread or
     * a fresh thread, never on the caller's thread.
     */
    public static MessageListener messageCallback = null;
    /**
     * Called from onLogin with the configuration after the new cookie has been stored.
     */
    public static ConfigurationDetailsListener configurationCallback = null;
    /**
     * Told the slot id after each successful login and each slot-id ping.
     */
    public static SlotIdListener slotIdCallback = null;
    /**
     * Static, so the same instance outlives a single service object. start builds it only when it
     * is null, and stopSuppliers nulls it so that the next start builds it again.
     */
    private static ContextRpc deviceContextSupplier;

    public static ShutdownListener shutdownListener = null;
    /**
     * Receives the belief map from each all-contexts reply; see getAllContext.
     */
    public static AllDevicesContextListener allDevicesContextListener = null;

    /**
     * Fixed-rate schedule of deviceContextSupplier. A value of null means polling was never
     * started or was dropped by stopSuppliers, which is what resume relies on.
     */
    private ScheduledFuture<?> devicePositionFuture;
    /**
     * Built and run once by getReceiverDetails, then polled every REICEIVER_POLL_INTERVALL ms by
     * startSuppliers until onReceiversReady cancels the polling.
     */
    ReceiversRpc receiverLocationSupplier;
    /**
     * Reschedules itself 500 ms after each completed call for as long as this field is non-null.
     * Nulling it ends that loop.
     */
    private ExtensionSupplier extensionSupplier;
    /**
     * The cookie-check ping started by checkValidityOfCookie.
     */
    private PingRpc pingSupplier;
    private ChirpTask chirpTask;
    /**
     * Rerun by loginFuture every LOGIN_POLL_INTERVALL ms while a login is pending. startSuppliers
     * stops it and drops it.
     */
    private LoginRpc deviceLoginSupplier;
    AllContextsRpc allContextSupplier;

    /**
     * These two forward context and receiver results to the client Messenger set by
     * setResponseMessenger. Each is tagged with the ResponseType the client switches on.
     */
    private final MessengerResultListener<DeviceContext> deviceContextSupplierListener = new ResultMessageHandler<DeviceContext>(ResponseType.CONTEXT);
    private final MessengerResultListener<ReceiverSet> receiverLocationSupplierListener = new ResultMessageHandler<ReceiverSet>(ResponseType.RECEIVER);

    /**
     * Created in onCreate and then read by onStartCommand, onBind and onDestroy.
     */
    private volatile ServiceHandler mServiceHandler;

    /**
     * Set from a START_LOCATING or CHANGE_CONFIG message. onLogin later writes the server cookie
     * into it, and most RPCs are built from it.
     */
    private Configuration configuration;
    /**
     * Created on the first BLE start and kept by stopBleDiscovery, so the next start reuses it.
     */
    BleScanner btController;
    /**
     * Built lazily on the first BLE scan result and run once per result.
     */
    BluetoothSupplier btSupplier;
    /**
     * Exists only when LOG_ENABLED was set at onCreate, so every use checks for null first.
     */
    private BufferedFileLogger syralioLogger;

    /**
     * Built once and cached; see getExceptionListener.
     */
    private ErrorListener exceptionListener;


    /**
     * Sends the configuration back to the client inside the message bundle. ResponseHandler reads
     * it with the key ResponseType.CONFIGURATION.name(), so the key used here must match that
     * name.
     */
    private final MessengerResultListener<Configuration> configurationListener = new MessengerResultListener<Configuration>(ResponseType.CONFIGURATION) {
        @NotNull
        @Override
        protected Message createResultMessage(@Nullable Configuration configuration) {


            final Bundle bundle = new Bundle(1);
            // The base message comes from the superclass. Only its data bundle is replaced here.
            final Message message = super.createResultMessage(configuration);
            final String key = this.getState().name();
            // Parcels.wrap makes the configuration Parcelable. The client reverses this with
            // Parcels.unwrap.
            final Parcelable parcel = Parcels.wrap(configuration);
            bundle.putParcelable(key, parcel);
            message.setData(bundle);
            return message;
        }
    };

    /**
     * Stays null until the first successful login builds it. A full login resets it and drops it,
     * so that the next login builds a fresh one.
     */
    private SyralioAudioManager audioManager = null;
    /**
     * Repeating login task; start and each new login schedule cancel the previous one.
     */
    private ScheduledFuture<?> loginFuture = null;
    private ScheduledExecutorService executorService;
    /**
     * Receiver polling period in milliseconds, so 10 s.
     */
    private int REICEIVER_POLL_INTERVALL = 10000;
    /**
     * Login retry period in milliseconds; the first attempt waits 1000 ms.
     */
    private int LOGIN_POLL_INTERVALL = 5000;
    /**
     * Starts at 1. Unless USE_ID_ONE is set, pings and logins replace it with the server's slot
     * id.
     */
    private int senderID = 1;
    private boolean loginCallPending = false;
    /**
     * Guards only destroyLoginSupplier.
     */
    private Object lockObject = new Object();
    private ScheduledFuture<?> receiverPositionFuture;
    /**
     * Fixed-rate ping started by PING_ONLY.
     */
    private ScheduledFuture<?> pingOnlyFuture;
    /**
     * Read and written under syncObject in invokeNewLogin and onLogin, and without the lock in
     * stopExtensionCalls.
     */
    private boolean isLoginPending = false;
    /**
     * Held by invokeNewLogin, onLogin and restart(), so a login request, a login reply and a
     * restart do not overlap.
     */
    private Object syncObject = new Object();
    /**
     * Started by pause and stopped by resume, start and stop.
     */
    private PingScheduler cookieRefresher = null;
    /**
     * Last successful login. startSuppliers and updateConfiguration read its params from it.
     */
    private Login login;
    /**
     * Set at the end of startSuppliers and cleared in stopSuppliers. While it is false, ping
     * errors start a login and a params reply starts the suppliers.
     */
    private boolean isRunning = false;
    boolean isRetrievingCookiePending = false;
    /**
     * Starts at -1, which is not one of the handled codes, so the first status reported always
     * counts as a change in processStatus.
     */
    int lastStatusCode = -1;
    /**
     * Counts login and context errors for handleLoginError.
     */
    private int loginFailureCounter = 0;
    private int SERVER_CONNECTION_ATTEMPTS = 10;
    /**
     * Set by each login. The BLE listener reads it and clears it, pushing the new configuration to
     * btSupplier once.
     */
    private boolean ConfigurationChanged = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Message handling runs on this dedicated HandlerThread rather than on the main thread.
        // onDestroy quits its looper.
        final HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();

        // The handler holds the service only weakly; see ServiceHandler.
        mServiceHandler = new ServiceHandler(this, thread.getLooper());
        if (LocatingServiceSettings.getInstance().LOG_ENABLED) {
            // File logging is set up here only if it is enabled in the settings at creation time.
            syralioLogger = new BufferedFileLogger(getApplicationContext()).setMaxBufferSize(20).setDirectory("Wayfind/logs");
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command only queues a NOP, which ensures the executor exists; the intent's
        // contents are ignored. The message code is the hash of the string "wayfind", and
        // ServiceHandler does not check it.
        final Message message = Message.obtain();
        message.what = "wayfind".hashCode();
        message.arg1 = Action.get(Action.NOP);
        mServiceHandler.sendMessage(message);
        // If the process is killed, Android restarts the service and redelivers the last intent.
        return START_REDELIVER_INTENT;
    }


    @Override
    public void onDestroy() {
        // stop runs before the looper quits, so its own work still happens. Messages still queued
        // when quit is called are dropped.
        stop();
        mServiceHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new Messenger over the same handler, so every client's messages land
        // in ServiceHandler.handleMessage.
        return new Messenger(mServiceHandler).getBinder();
    }


    /**
     * Keeps a pool that is still running. After shutdownNow the pool reports isShutdown, so the
     * next call creates a fresh pool with ten core threads.
     */
    private void initExecutorService() {
        if (executorService != null && !executorService.isShutdown()) {
            Log.v(LOG_TAG, "Executor service already running " + isRunning);
        } else {
            executorService = Executors.newScheduledThreadPool(10);
        }
    }

    private void start(@NotNull Message message) {
        final Bundle bundle = message.getData();
        // The class loader must be set before getParcelable, or the Bundle cannot rebuild the
        // Parcels wrapper class.
        bundle.setClassLoader(Configuration.class.getClassLoader());
        final Parcelable bundleValue = bundle.getParcelable(Configuration.MESSAGE_KEY);

        if (bundleValue != null) {
            configuration = Parcels.unwrap(bundleValue);
            if (configuration == null) configuration = new Configuration("http://");
            start(configuration);

        } else {
            start(new Configuration("http://"));
        }
    }

    @DebugLog
    private void start(@NotNull final Configuration configuration) {
        if (syralioLogger != null) syralioLogger.log("Locatingservice:  start\n");


        initExecutorService();

        if (deviceContextSupplier == null) {
            buildDeviceContextSupplier();
        }

        if (deviceLoginSupplier == null) {
            deviceLoginSupplier = new LoginRpc(configuration, senderID, getLoginListener(), getApplicationContext()).addLoginListener(getLoginAListener());
            deviceLoginSupplier.setStatusListener(getStatusListener());
        }

        if (audioManager != null) {
            audioManager.reset();
        }
        if (cookieRefresher == null) {
            cookieRefresher = new PingScheduler(configuration, getApplicationContext());
        }

        if (loginFuture != null) loginFuture.cancel(true);

        if (cookieRefresher != null) cookieRefresher.stop();
        checkValidityOfCookie();
    }


    /**
     * Builds the context RPC from the current configuration field and senderID. Its status, mute,
     * line-of-sight and error callbacks go to processStatus, the audio manager, a LOS_RECEPTION
     * message and handleLoginError. startSuppliers updates its cookie and sender id later.
     */
    public void buildDeviceContextSupplier() {
        deviceContextSupplier = new ContextRpc(configuration, senderID, deviceContextSupplierListener, getDeviceContextListener(), getApplicationContext());
        deviceContextSupplier.setStatusListener(getStatusListener());
        deviceContextSupplier.setMutedListener(getMuteAudioListener());
        deviceContextSupplier.setLosListener(getLOSListener());
        deviceContextSupplier.setErrorListener(getExceptionListener());
    }

    public AudioListener getAudioListener() {
        return null;
    }

    /**
     * cancel(false) lets a running context call finish, and the future is kept so that resume can
     * see it was cancelled and start it again.
     */
    private void pause() {
        if (syralioLogger != null) syralioLogger.log("Locatingservice:  pause\n");
        if (devicePositionFuture != null) devicePositionFuture.cancel(false);
        if (cookieRefresher != null) cookieRefresher.start();
    }

    private void resume() {
        if (syralioLogger != null) syralioLogger.log("Locatingservice:  resume\n");

        // A stop in between leaves the pool shut down, so a new one is made before polling is
        // rescheduled.
        initExecutorService();
        // Position polling resumes only if it had been started before and then cancelled or
        // finished; a stop drops it. The cookie refresher that pause started is stopped in the
        // same case.
        if (devicePositionFuture != null) {
            if (devicePositionFuture.isCancelled() || devicePositionFuture.isDone())
                devicePositionFuture = startDevicePositionSupplier();
            if (cookieRefresher != null) cookieRefresher.stop();
        }
    }

    /**
     * Runs for CHANGE_CONFIG. stop shuts the pool down, so a new one is created before start reads
     * the new configuration from the message.
     */
    private void restart(@NotNull Message message) {
        if (syralioLogger != null) syralioLogger.log("Locatingservice:  restart\n");
        stop();
        extensionSupplier = null;
        initExecutorService();
        start(message);
    }

    /**
     * Restarts with the current configuration, used for status 2 and by RESTART. The start runs
     * under syncObject, so it does not interleave with invokeNewLogin or onLogin.
     */
    private void restart() {
        if (syralioLogger != null) syralioLogger.log("Locatingservice:  restart\n");
        stop();
        synchronized (syncObject) {
            start(configuration);
        }
    }

    /**
     * Unlike a plain stop, this also releases the audio manager, so the next login has to build a
     * new one.
     */
    private void shutDown() {
        Log.v(LOG_TAG, "Shutting down service");
        if (syralioLogger != null)
            syralioLogger.log("LocatingService Shutting down service");

        destroyAudioManager();
        stop();
    }

    /**
     * Order matters: the suppliers stop first, then shutdownNow interrupts running tasks and drops
     * queued ones, which ends every repeating task scheduled on the pool.
     */
    private void stop() {
        if (cookieRefresher != null) {
            cookieRefresher.stop();
        }

        stopSuppliers();
        if (executorService != null) executorService.shutdownNow();
    }

    @DebugLog
    private void stopSuppliers() {
        if (deviceContextSupplier != null) {
            deviceContextSupplier.removeListener(deviceContextSupplierListener);
            deviceContextSupplier.stop();
            deviceContextSupplier = null;
        }
        // cancel(true) also interrupts a context call that is in progress.
        if (devicePositionFuture != null && !devicePositionFuture.isCancelled())
            devicePositionFuture.cancel(true);
        devicePositionFuture = null;
        stopReceiverCalls();

        if (receiverLocationSupplier != null) {
            receiverLocationSupplier.removeListener(receiverLocationSupplierListener);
            receiverLocationSupplier.stop();
            receiverLocationSupplier = null;
        }

        if (deviceLoginSupplier != null) {
            deviceLoginSupplier.stop();
            deviceLoginSupplier = null;
        }


        if (btController != null) {
            btController.stop();
            btController = null;
        }

        stopExtensionCalls();

        stopPingCalls();

        isRunning = false;

        new Thread(new Runnable() {
            public void run() {
                new LogoutRpc(configuration, senderID, getApplicationContext())
                        .setLogoutListener(new LogoutRpc.LogoutListener() {
                            public void onLogout(String msg) {
                                if (msg.equals("0")) {

                                    sendMessage(new TelolibMessageImpl().setCode(0).setType(TelolibMessage.MessageType.LOGOUT).setMessage("Disconnect from server"));
                                }

                            }
                        }).run();
            }
        }).start();
        if (syralioLogger != null) {
            syralioLogger.log("LocatingService stop suppliers");
            syralioLogger.flush();

        }
    }

    /**
     * Cancels the future without nulling it; startSuppliers replaces it with a new schedule.
     */
    private void stopReceiverCalls() {
        if (receiverPositionFuture != null && !receiverPositionFuture.isCancelled())
            receiverPositionFuture.cancel(true);
    }

    /**
     * Clearing isLoginPending here lets the next invokeNewLogin call proceed.
     */
    private void stopExtensionCalls() {
        if (extensionSupplier != null) {

            extensionSupplier.stop();
            extensionSupplier = null;
        }
        isLoginPending = false;
    }

    private void stopPingCalls() {
        if (pingSupplier != null) {
            pingSupplier.stop();
            pingSupplier = null;
        }
    }

    /**
     * Added to every LoginRpc built here. A result is forwarded to the Messenger and reported as a
     * SERVER message with code 0. On an error, the cause's text picks the code: -1 for a refused
     * or unknown host, -2 for a connect timeout. After that the failure is counted.
     */
    private MessengerResultListener<Login> getLoginAListener() {
        return new MessengerResultListener<Login>(LocatingService.ResponseType.ERROR) {
            @Override
            public void onResult(@Nullable Login login) {
                handleLogin(login);
            }

            public void handleLogin(@Nullable Login login) {
                super.onResult(login);
                scheduleMessage(TelolibMessage.MessageType.SERVER, 0, "Login");
            }

            @Override
            public void onError(JsonRpcException e) {
                super.onError(e);
                // The exception class names are matched inside the cause's toString text.
                if (e.getCause().toString().contains("HttpHostConnectException") || e.getCause().toString().contains("java.net.UnknownHostException")) {
                    scheduleMessage(TelolibMessage.MessageType.SERVER, -1, "HttpHostConnectException");
                }
                if (e.getCause().toString().contains("org.apache.http.conn.ConnectTimeoutException")) {
                    scheduleMessage(TelolibMessage.MessageType.SERVER, -2, "ConnectTimeoutException");
                }
                handleLoginError();
            }
        };
    }

    /**
     * Cached, so every context supplier shares one instance. Each context error counts as one
     * login failure.
     */
    private ErrorListener getExceptionListener() {
        if (exceptionListener == null)
            exceptionListener = new ErrorListener() {

                @Override
                public void onError(Exception e) {

                    handleLoginError();
                }
            };
        return exceptionListener;
    }

    private void handleLoginError() {
        // The post-increment compares the old value. Counting from 0, failures 1 to 11 compare 0
        // to 10 and pass, and the 12th compares 11 > 10, which sends the CONNECTION -1 message and
        // resets the count to 0.
        if (loginFailureCounter++ > SERVER_CONNECTION_ATTEMPTS) {
            loginFailureCounter = 0;
            sendMessage(TelolibMessage.MessageType.CONNECTION, -1, "Service stopped: Could not establish connection to server");
            // Only when AUTO_STOP_ON_ERROR is set: the login and ping RPCs are stopped first, any
            // exception from that is logged, and then the whole service shuts down.
            if (LocatingServiceSettings.getInstance().AUTO_STOP_ON_ERROR) {
                try {
                    if (deviceLoginSupplier != null) deviceLoginSupplier.stop();
                    if (pingSupplier != null) pingSupplier.stop();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                }
                shutDown();
            }
        }
    }

    private void scheduleMessage(TelolibMessage.MessageType type, int code) {
        scheduleMessage(type, code, "");
    }

    /**
     * Only forwards to sendMessage, where the actual delivery is asynchronous.
     */
    private void scheduleMessage(TelolibMessage.MessageType type, int code, String message) {
        sendMessage(type, code, message);
    }

    @NonNull
    private ScheduledFuture<?> startDevicePositionSupplier() {
        Log.i("TEST", executorService + " " + deviceContextSupplier + " " + configuration);
        return executorService.scheduleAtFixedRate(deviceContextSupplier, 0, configuration.getPollInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Any incoming message that has replyTo rebinds all three result listeners, so replies go to
     * the last client that supplied a Messenger.
     */
    private void setResponseMessenger(final Messenger messenger) {
        for (MessengerResultListener messengerResultListener : new MessengerResultListener[]{
                deviceContextSupplierListener,
                receiverLocationSupplierListener,
                configurationListener}) {
            messengerResultListener.setMessenger(messenger);
        }
    }

    /**
     * A plain login retry that keeps the audio manager and starts the suppliers on success.
     */
    public void invokeNewLogin() {
        invokeNewLogin(false);
    }

    /**
     * A full login, requested for status 2, drops the audio manager and installs a login listener
     * that does not start the suppliers. Either way the login RPC first runs after 1000 ms and
     * then every 5000 ms until something stops it. Scheduling errors, such as a shut-down pool
     * rejecting the task, are reported as an UNDEFINED message with code -1.
     */
    public void invokeNewLogin(boolean fullLogin) {
        synchronized (syncObject) {
            // isLoginPending is cleared on login success and in stopExtensionCalls, which is
            // called just below, so within this block it stays true only until that call.
            if (!isLoginPending) {
                isLoginPending = true;

                Log.v(this.getClass().getCanonicalName(), "Cookie  is invalid. Trying to login and retrieve valid cookie");
                // This clears isLoginPending again right after it was set, so a second caller
                // enters too; its login task replaces the one scheduled before.
                stopExtensionCalls();
                try {
                    if (fullLogin) {
                        if (audioManager != null) audioManager.reset();
                        audioManager = null;

                        if (deviceLoginSupplier == null) {
                            deviceLoginSupplier = new LoginRpc(configuration, senderID, getLoginListener(), getApplicationContext()).addLoginListener(getLoginAListener());
                            deviceLoginSupplier.setStatusListener(getStatusListener());
                        }
                        deviceLoginSupplier.setLoginListener(getLoginListener(false));
                    }
                    // cancel(false) lets a login call in progress finish before the new schedule
                    // takes over.
                    if (loginFuture != null) loginFuture.cancel(false);
                    loginFuture = executorService.scheduleAtFixedRate(deviceLoginSupplier, 1000, LOGIN_POLL_INTERVALL, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Log.e("LocatingService", "Error calling login rpc");
                    final String localizedMessage = e.getLocalizedMessage();
                    sendMessage(new TelolibMessageImpl().setType(TelolibMessage.MessageType.UNDEFINED).setCode(-1).setMessage(localizedMessage));
                }
            }
        }
    }

    /**
     * Replaces the previous ping and runs the new one directly on the calling thread. Its outcome
     * arrives through getPingListener: a ping leads to params and then the suppliers, and an error
     * leads to a login after 1 s. An exception thrown out of run is reported as UNDEFINED -1 and
     * starts a login when the service is not running.
     */
    private void checkValidityOfCookie() {
        Log.v(this.getClass().getCanonicalName(), "Check validity of cookie");

        if (pingSupplier != null) {
            pingSupplier.stop();
        }
        pingSupplier = new PingRpc(configuration, senderID, getPingListener(), getApplicationContext());

        try {
            pingSupplier.run();
        } catch (Exception e) {
            Log.e("LocatingService", "Error calling extension rpc");
            final String localizedMessage = e.getLocalizedMessage();
            sendMessage(new TelolibMessageImpl().setType(TelolibMessage.MessageType.UNDEFINED).setCode(-1).setMessage(localizedMessage));
            if (!isRunning) invokeNewLogin();
        }

    }

    @DebugLog
    public void processStatus(int status) {
        if (lastStatusCode != status) {
            if (status == 3) {
                stopReceiverCalls();
                invokeNewLogin();
            }
            if (status == 2) {
                invokeNewLogin(true);
                sendMessage(new TelolibMessageImpl().setType(TelolibMessage.MessageType.STATUS).setCode(2));
            }
            if (status == 1) {
                if (audioManager != null) audioManager.start();

            }
            if (status == 0) {
                if (lastStatusCode != status)
                    sendMessage(new TelolibMessageImpl().setType(TelolibMessage.MessageType.STATUS).setCode(0));
            }
        }
        // Recorded for every status, including unhandled ones, so a repeat of any value is
        // ignored.
        lastStatusCode = status;
    }

    /**
     * Every listener made here feeds processStatus, so the login, context and receiver RPCs and
     * the audio manager all share one lastStatusCode.
     */
    private IntListener getStatusListener() {
        return new IntListener() {
            @Override
            public void onValue(int value) {

                processStatus(value);


            }
        };
    }

    /**
     * Mute requests from the context RPC are dropped while there is no audio manager.
     */
    private BooleanListener getMuteAudioListener() {
        return new BooleanListener() {

            @Override
            public void onBoolean(boolean value) {
                if (audioManager != null) audioManager.setMuted(value);

            }
        };
    }

    /**
     * Sends line-of-sight JSON as LOS_RECEPTION messages, which sendMessage leaves out of the file
     * log.
     */
    private JsonCallback getLOSListener() {
        return new JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject json) {

                sendMessage(new TelolibMessageImpl().setType(TelolibMessage.MessageType.LOS_RECEPTION).setMessage(json).setCode(0));
            }
        };
    }

    /**
     * Used by the cookie check.
     */
    private PingListener getPingListener() {
        return new PingListener() {


            @Override
            public void onPing(Ping ping) {
                Log.v(LOG_TAG, "Successfully received a ping " + ping.toString());

                if (!LocatingServiceSettings.getInstance().USE_ID_ONE) {
                    // Unless USE_ID_ONE is set, the ping's slot id becomes the sender id used
                    // by every RPC built after this point. Suppliers already built keep their old
                    // id until setSenderId is called.
                    senderID = ping.getSlotId();
                }


                // The params RPC runs synchronously on the thread that delivered the ping. If it
                // starts the suppliers, that happens before the SERVER message below is sent.
                ParamsRpc paramsRpc = new ParamsRpc(configuration, senderID, getApplicationContext());
                paramsRpc.setParamsListener(getParamsListener());
                paramsRpc.run();
                sendMessage(new TelolibMessageImpl().setType(TelolibMessage.MessageType.SERVER).setCode(0));
                if (slotIdCallback != null)
                    slotIdCallback.onSlotID(ping.getSlotId());
                sendMessage(TelolibMessage.MessageType.DEVICE_SLOT_ID, ping.getSlotId());
            }

            @DebugLog
            @Override
            public void onError(Exception e) {
                // A service that is already running ignores ping errors here.
                if (!isRunning) {
                    // A new Timer thread is created for each failed ping and ends after its one
                    // task.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            invokeNewLogin();
                            // Cancelling the timer from its own task ends the timer thread.
                            timer.cancel();
                        }
                    }, 1000);

                }
            }
        };
    }

    private void sendMessage(TelolibMessage.MessageType type, int code) {
        sendMessage(type, code, "");
    }

    private void sendMessage(TelolibMessage.MessageType type, int code, String message) {
        sendMessage(new TelolibMessageImpl().setType(type).setCode(code).setMessage(message));
    }

    /**
     * Each message is delivered on a pool thread. If the pool rejects the task because it is shut
     * down, or if there is no pool, the message goes through a new thread instead, so the caller
     * never waits for the callback. Every message except LOS_RECEPTION is also written to the file
     * log when logging is on.
     */
    private void sendMessage(final TelolibMessage message) {
        if (executorService != null) {
            try {

                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        messageCallback.onNewMessage(message);
                    }
                });
            } catch (RejectedExecutionException e) {
                if (messageCallback != null)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            messageCallback.onNewMessage(message);
                        }
                    }).start();
            }
        } else
            if (messageCallback != null)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        messageCallback.onNewMessage(message);
                    }
                }).start();


        if (syralioLogger != null && message != null && message.getMessageType() != TelolibMessage.MessageType.LOS_RECEPTION) {
            syralioLogger.log("Locatingservice: " + message.toString() + "\n");


        }
    }

    /**
     * When params arrive while the service is running, only the extension call is triggered again.
     * Otherwise the chirp params go to the audio manager (if any), the extension calls and the
     * cookie-check ping stop, and the suppliers start.
     */
    private ParamsRpc.ParamsListener getParamsListener() {
        return new ParamsRpc.ParamsListener() {
            @Override
            public void onParams(Params params) {
                Log.v("TEST", "onParamsReady");
                if (isRunning) {
                    callExtension();
                } else {
                    if (audioManager != null)
                        audioManager.applyParams(params.getChirpParams());


                    stopExtensionCalls();
                    stopPingCalls();
                    startSuppliers();
                }
            }

            @Override
            public void onEmpty() {
                // An empty params reply is asked for again after 1 s on the executor, so a server
                // that keeps answering empty is asked once a second.
                ParamsRpc paramsRpc = new ParamsRpc(configuration, senderID, getApplicationContext());
                paramsRpc.setParamsListener(getParamsListener());
                executorService.schedule(paramsRpc, 1000, TimeUnit.MILLISECONDS);
            }

        };
    }

    /**
     * The default login listener starts the suppliers once a login succeeds.
     */
    private LoginListener getLoginListener() {
        return getLoginListener(true);
    }

    /**
     * On success the login's cookie, timeout, slot id and chirp params are stored and the audio
     * manager is created or updated. Extension and ping calls stop, and the suppliers start when
     * requested. Clients then get the configuration, the slot id, a CONNECTION 0 message and, when
     * chirp params exist, a PARAMS message.
     */
    private LoginListener getLoginListener(final boolean startSuppliersOnLogin) {
        return new LoginListener() {
            @Override
            public void onLogin(Login loginObject) {

                synchronized (syncObject) {
                    if (isLoginPending) {
                        isLoginPending = false;
                    }
                }

                Log.v(this.getClass().getCanonicalName(), "Login was successful\n");

                login = loginObject;

                // The login timeout is stored as the network-error timeout in milliseconds. It is
                // static, so it is shared by every ResponseHandler.
                LocatingService.TIMEOUT = loginObject.getTimeout();
                // startSuppliers and later RPCs read the cookie from the configuration.
                configuration.setCookie(loginObject.getCookie());
                ConfigurationChanged = true;

                if (!LocatingServiceSettings.getInstance().USE_ID_ONE) {
                    // Unless USE_ID_ONE is set, the sender id is taken from the login's slot id.
                    senderID = loginObject.getSlotId();
                }
                // The audio manager is built only once per full-login cycle. Later logins just
                // apply the new params to it.
                if (audioManager == null) {
                    audioManager = new SyralioAudioManager(configuration, getAudioListener(), getApplicationContext(), getStatusListener(), loginObject.getChirpParams());
                }
                audioManager.applyParams(loginObject.getChirpParams());
                stopExtensionCalls();
                stopPingCalls();
                if (startSuppliersOnLogin) {

                    startSuppliers();
                }

                if (configurationCallback != null) configurationCallback.onConfigurationDetails(configuration);
                if (slotIdCallback != null)
                    slotIdCallback.onSlotID(loginObject.getSlotId());
                sendMessage(new TelolibMessageImpl().setType(TelolibMessage.MessageType.CONNECTION).setCode(0));
                sendMessage(TelolibMessage.MessageType.DEVICE_SLOT_ID, loginObject.getSlotId());
                if (loginObject.getChirpParams() != null) {
                    final ChirpParams chirpParams = loginObject.getChirpParams();
                    final StringBuilder stringBuilder = new StringBuilder();
                    // The PARAMS text is the four chirp values joined by single spaces: begin,
                    // end, length and interval 1, 2, 3 and 4 give "1 2 3 4".
                    stringBuilder.append(chirpParams.getFrequencyBegin())
                            .append(" ")
                            .append(chirpParams.getFrequencyEnd())
                            .append(" ")
                            .append(chirpParams.getLength())
                            .append(" ")
                            .append(chirpParams.getInterval());
                    sendMessage(new TelolibMessageImpl().setCode(0).setType(TelolibMessage.MessageType.PARAMS).setMessage(stringBuilder.toString()));
                }
            }
        };
    }

    /**
     * onJson results are sent as PYRAMID_EXTENSION messages, and a context that has a belief is
     * sent as its belief text in an UNDEFINED message with code 0.
     */
    private DeviceDataListener getDeviceContextListener() {
        return new DeviceDataListener() {

            @DebugLog
            @Override
            public void onStatus(int status) {
                // Context status 2 forces a full restart with the current configuration; 1 is
                // treated as status 1 (start audio).
                if (status == 2) {
                    restart();
                } else if (status == 1) {
                    processStatus(1);
                }

            }

            @DebugLog
            @Override
            public void onJson(JSONObject json) {
                TelolibMessageImpl message = new TelolibMessageImpl();
                message.setType(TelolibMessage.MessageType.PYRAMID_EXTENSION).setMessage(json);
                sendMessage(message);
            }

            @Override
            public void onDeviceContext(DeviceContext deviceContext) {
                if (deviceContext != null && deviceContext.getBelief() != null) {

                    TelolibMessageImpl message = new TelolibMessageImpl();
                    message.setType(TelolibMessage.MessageType.UNDEFINED).setMessage(deviceContext.getBelief().toString()).setCode(0);
                    sendMessage(message);
                }
            }
        };
    }

    /**
     * Uses the cookie that onLogin stored in the configuration.
     */
    private void startSuppliers() {
        startSuppliers(configuration.getCookie());
    }

    private void startSuppliers(String cookie) {
        // The order matters. A new pool first drops every earlier schedule, including the login
        // loop; shutdownNow also interrupts the current thread if this runs on a pool task. The
        // login RPC is dropped next. Then login values are merged into the configuration before
        // any supplier reads them. Finally the context supplier gets the cookie and sender id
        // before polling starts.
        restartsExecutorService();
        destroyLoginSupplier();
        updateConfiguration();
        deviceContextSupplier.setCookie(cookie);
        deviceContextSupplier.setSenderId(senderID);
        callExtension();
        getAllContext();
        startBleDiscovery();
        // A one-off ping run on the new pool reports the slot id. Its errors are ignored.
        PingRpc pingRpc = new PingRpc(configuration, senderID, cookie, getApplicationContext());
        pingRpc.setPingListener(new PingListener() {
            @Override
            public void onPing(Ping ping) {
                if (slotIdCallback != null)
                    slotIdCallback.onSlotID(ping.getSlotId());
                sendMessage(TelolibMessage.MessageType.DEVICE_SLOT_ID, ping.getSlotId());
            }

            @Override
            public void onError(Exception ex) {

            }
        });
        executorService.schedule(pingRpc, 0, TimeUnit.MILLISECONDS);
        // With a poll interval of 1000 the context is polled every second; with 50 or less it is
        // never polled.
        if (configuration.getPollInterval() > POLL_INTERVAL_LIMIT)
            devicePositionFuture = startDevicePositionSupplier();
        // When missing, the receivers RPC is built and run once synchronously before polling
        // starts.
        if (receiverLocationSupplier == null) {
            getReceiverDetails();
        }
        receiverLocationSupplier.setCookie(cookie);
        // Receivers are polled at once and then every 10 s, until onReceiversReady cancels the
        // polling.
        receiverPositionFuture = executorService.scheduleAtFixedRate(receiverLocationSupplier, 0, REICEIVER_POLL_INTERVALL, TimeUnit.MILLISECONDS);
        if (login != null && login.getChirpParams() != null) {
            if (audioManager == null) {
                // When a login with chirp params exists but there is no audio manager, the method
                // returns here. The PARAMS message is then not sent and isRunning stays false.
                return;
            } else if (!audioManager.isPlaying())
                audioManager.applyParams(login.getChirpParams());
            else audioManager.applyParams(login.getChirpParams());
        }
        if (login != null && login.getChirpParams() != null) {
            final ChirpParams chirpParams = login.getChirpParams();
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(chirpParams.getFrequencyBegin())
                    .append(" ")
                    .append(chirpParams.getFrequencyEnd())
                    .append(" ")
                    .append(chirpParams.getLength())
                    .append(" ")
                    .append(chirpParams.getInterval());
            sendMessage(new TelolibMessageImpl().setCode(0).setType(TelolibMessage.MessageType.PARAMS).setMessage(stringBuilder.toString()));
        }

        // Set only on the last line, so every path that returns early leaves the service marked as
        // not running.
        isRunning = true;
    }

    /**
     * Does nothing without a configuration. The supplier is reused, but its cookie and listener
     * are refreshed on each call and it runs once. Each reply sends an UNDEFINED "allcontext"
     * message and passes the map to allDevicesContextListener.
     */
    private void getAllContext() {
        if (configuration == null) return;
        if(allContextSupplier == null){
            allContextSupplier = new AllContextsRpc(configuration,getApplicationContext());
        }
        allContextSupplier.setCookie(configuration.getCookie());
        allContextSupplier.setListener(new AllDevicesContextListener() {
            @Override
            public void onAllDevicesContext(Map<String, Belief> beliefMap) {
                sendMessage(TelolibMessage.MessageType.UNDEFINED, 0,"allcontext");
               
                if (allDevicesContextListener != null) {
                    allDevicesContextListener.onAllDevicesContext(beliefMap);
                }
            }
        });
        executorService.schedule(allContextSupplier,0, TimeUnit.SECONDS);

    }

    /**
     * Returns true only when a scan was started, which needs a configuration, BLE enabled in the
     * settings and BLE support on the device. In every other case it returns false.
     */
    private boolean startBleDiscovery() {
        if (configuration == null) return false;
        if (!LocatingServiceSettings.getInstance().getBleSettings().getEnabled())return false;

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e("BLE", "BLE not supported by this device");

        } else {
            if(btController == null) btController = new BleScanner();
            btController.setResultListener(getBleListener());
            btController.start();
            return true;
        }
        return false;
    }

    /**
     * Stops the scan but keeps the scanner, so a later start reuses it. Returns false when there
     * is none.
     */
    private boolean stopBleDiscovery(){
        if (btController== null) return false;
        btController.stop();
        return true;
    }

    /**
     * Does nothing until a scan has been started at least once.
     */
    private void updateBleDiscovery(){
        if (btController!= null) btController.restart();
    }
    /**
     * btSupplier takes senderID from the moment it is built. After each login the configuration is
     * pushed to it once, and each scan result replaces its data and queues one run.
     */
    private BleScanner.ResultListener getBleListener() {
        return new BleScanner.ResultListener() {
            @Override
            public void onResult(Map<String, Short> bleMap) {
                if (btSupplier == null)
                    btSupplier = new BluetoothSupplier(configuration, senderID, getApplicationContext());
                if (ConfigurationChanged) {
                    ConfigurationChanged = false;

                    btSupplier.setConfiguration(configuration);
                }
                btSupplier.setData(bleMap);

                executorService.schedule(btSupplier, 0, TimeUnit.SECONDS);
            }
        };
    }

    private void callExtension() {
        // When the configuration or its cookie is missing, the field is replaced by a default
        // configuration with a fixed cookie string, and later suppliers read that configuration.
        if (configuration == null || configuration.getCookie() == null) {
            Log.v("callExtension", "Configuration or cookie == null " + configuration + " ");
            configuration = new Configuration("http://");
            configuration.setCookie("EMPTYCOOKIE2");

        }
        if (extensionSupplier == null) {

            // Built once with the "installation" params. Each response is sent as an EXTENSION
            // message unless IS_DEBUG is set.
            extensionSupplier = new ExtensionSupplier(configuration, senderID, new CompletionListener() {
                @Override
                public void onResponse(JSONObject object) {

                    if (!LocatingServiceSettings.getInstance().IS_DEBUG)
                        sendMessage(new TelolibMessageImpl().setMessage(object).setType(TelolibMessage.MessageType.EXTENSION).setCode(0));

                }

                @Override
                public void onDone() {
                    // Re-run the extension call shortly after each completed call
                    if (LocatingService.this.extensionSupplier != null && executorService != null) {
                        LocatingService.this.executorService.schedule(extensionSupplier, 500, TimeUnit.MILLISECONDS);
                    }
                }
            }, getApplicationContext()).setParams("installation");
        }
        // A pool that is shut down between the check and the schedule throws
        // RejectedExecutionException, which is ignored here.
        try {
            if (extensionSupplier != null && executorService != null)
                executorService.schedule(extensionSupplier, 0, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {

        }
    }

    /**
     * Queues a single ping with the configuration's cookie. Its slot id goes to slotIdCallback and
     * out as a DEVICE_SLOT_ID message, and its errors are ignored.
     */
    private void callPing() {
        PingRpc pingRpc = new PingRpc(configuration, senderID, configuration.getCookie(), getApplicationContext());
        pingRpc.setPingListener(new PingListener() {
            @Override
            public void onPing(Ping ping) {
                if (slotIdCallback != null)
                    slotIdCallback.onSlotID(ping.getSlotId());
                sendMessage(TelolibMessage.MessageType.DEVICE_SLOT_ID, ping.getSlotId());
            }

            @Override
            public void onError(Exception ex) {

            }
        });
        executorService.schedule(pingRpc, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Used by PING_ONLY. The ping's status 2 restarts the service and status 1 starts the audio,
     * as in the context listener.
     */
    private void callPingAtFixedRate() {
        PingRpc pingRpc = new PingRpc(configuration, senderID, configuration.getCookie(), getApplicationContext());
        pingRpc.setStatusListener(new IntListener() {
            @Override
            public void onValue(int status) {
                if (status == 2) {
                    restart();
                } else if (status == 1) {
                    processStatus(1);

                }
            }
        });
        // This fixed-rate ping, every 5 s, replaces the one of an earlier PING_ONLY; shutting the
        // executor down ends it.
        if (pingOnlyFuture != null) pingOnlyFuture.cancel(false);
        pingOnlyFuture = executorService.scheduleAtFixedRate(pingRpc, 0, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Pushes a new cookie to the receivers RPC, building it first if needed, and to the context
     * RPC and audio manager when they exist.
     */
    private void updateCookie(String cookie) {

        if (receiverLocationSupplier == null) {
            getReceiverDetails();
        }
        receiverLocationSupplier.setCookie(cookie);

        if (deviceContextSupplier != null) deviceContextSupplier.setCookie(cookie);


        if (audioManager != null) audioManager.setCookie(cookie);
    }

    /**
     * Without a login there is nothing to merge, and the configuration stays as it is.
     */
    private void updateConfiguration() {
        if (login != null) {
            configuration.updateParams(login);
        }

    }

    /**
     * Needs an existing executor; any task it was running is interrupted.
     */
    private void restartsExecutorService() {
        executorService.shutdownNow();
        initExecutorService();
    }

    private void destroyLoginSupplier() {
        synchronized (lockObject) {
            if (deviceLoginSupplier != null) {
                deviceLoginSupplier.stop();
                deviceLoginSupplier = null;
            }
        }

    }

    /**
     * Frees the audio resources and nulls the field, so the next login builds a new manager.
     */
    private void destroyAudioManager() {
        if (audioManager != null) {
            audioManager.release();
            audioManager = null;
        }
    }

    public enum PositionError {
        DeviceContextNull, DeviceContextInvalid, DevicePositionNull, Error
    }

    /**
     * Each call builds a new receivers RPC and runs it once on the calling thread, and exceptions
     * from that run are ignored. Its statuses go to processStatus, and onReceiversReady stops the
     * periodic receiver polling.
     */
    private void getReceiverDetails() {
        if (configuration == null) Log.e(LOG_TAG, "Configuration must not be null. ERROR");
        else {
            receiverLocationSupplier = new ReceiversRpc(configuration,
                    senderID,
                    receiverLocationSupplierListener,
                    getStatusListener(), new ReceiversRpc.ReceiversListener() {
                @Override
                public void onReceiversReady() {

                    stopReceiverCalls();

                }
            },
                    getApplicationContext());
            receiverLocationSupplier.setCookie(configuration.getCookie());
            try {
                receiverLocationSupplier.run();
            } catch (Exception e) {
            }
        }


    }

    /**
     * Answers GET_CONFIGURATION by sending the current configuration to the last replyTo
     * Messenger.
     */
    private void getServiceConfiguration() {
        configurationListener.onResult(configuration);
    }

    /**
     * Implemented on the client side. ResponseHandler calls it on the thread of the handler's
     * looper.
     */
    public interface Callback {

        /**
         * Called when a device position has been delivered to the service.
         */
        void onDevicePosition(Position position);

        void onConfigurationDetails(Configuration configuration);

        /**
         * Called when a valid device context has been received.
         */
        void onDeviceContext(DeviceContext deviceContext);

        /**
         * Called when a positioning error has occurred
         */
        void onPositionServiceError(Message message);

        /**
         * Called when a positioning error has occurred
         */
        void onPositionServiceError(PositionError error);

        /**
         * Receiver details delivered by the service
         */
        void onReceiverDetails(ReceiverSet receivers);

        void onAllDeviceContext(Map<String, Belief> beliefMap);

        /**
         * Slot id assigned to this device
         */
        void onSlotID(int slotId);

        /**
         * Status message from the service
         */
        void onMessage(TelolibMessage message);

        /**
         * Position service has been started.
         */
        void onPositionServiceStarted();

        /**
         * Position service has been stopped.
         */
        void onPositionServiceStopped();
    }

    /**
     * The ordinal travels in arg1, so the service and its clients must share this order.
     * fromOrdinal throws ArrayIndexOutOfBoundsException for values outside the range.
     */
    public enum ResponseType {
        RECEIVER, CONFIGURATION, CONTEXT, ERROR, SLOT;

        public static ResponseType fromOrdinal(int ord) {
            return values()[ord];
        }
    }

    /**
     * Clients send the ordinal in arg1, so reordering these constants changes which action a
     * number means. Any arg1 outside the range makes get(int) throw on the service thread.
     */
    public enum Action {
        NOP,
        START_LOCATING,
        PAUSE_LOCATING,
        RESUME_LOCATING,
        STOP_LOCATING,
        CHANGE_CONFIG,
        GET_RECEIVER_DETAILS,
        GET_CONFIGURATION,
        SHUTDOWN_LOCATING,
        EXECUTE_EXTENSION,
        EXECUTE_ALL_CONTEXT,
        RESTART,
        MUTE,
        UNMUTE,
        SAVE_SIGNAL,
        HEADSET_PLUGGED,
        HEADSET_UNPLUGGED,
        REFRESH,
        PING_ONLY,
        START_BLE_SCAN,
        STOP_BLE_SCAN,
        UPDATE_BLE_SCAN,
        LOGOUT;

        static int get(Action action) {
            return action.ordinal();
        }

        private static Action get(int ord) {
            return values()[ord];
        }
    }

    /**
     * Client-side handler that turns the service's replies into Callback calls. Building it starts
     * the quiet timer used by handleNetworkError.
     */
    protected static class ResponseHandler extends Handler {

        private long lastMessageTime = -1;
        private final LocatingService.Callback callback;

        public ResponseHandler(final LocatingService.Callback callback) {
            this.callback = callback;
            lastMessageTime = System.currentTimeMillis();
        }

        /**
         * Creates a messenger instance to communicate with
         * the {@link LocatingService} service.
         *
         * @return A Messenger to communicate with the {@link LocatingService}
         * service.
         */
        protected final Messenger createMessenger() {
            return new Messenger(this);
        }

        @Override
        public final void handleMessage(final Message message) {
            // Messages with what 3275 count as network errors and messages with what 9148 carry
            // results typed by arg1. Any other value is logged and throws IllegalArgumentException
            // on the handler's thread.
            if (message.what == 3275) {
                handleNetworkError(message);
                callback.onPositionServiceError(message);

                return;
            } else if (message.what == 9148) {


                final Bundle data = message.getData();

                switch (ResponseType.fromOrdinal(message.arg1)) {
                    case RECEIVER: {
                        // The class loader must be set before getParcelable, or the Bundle cannot
                        // rebuild the service's types.
                        data.setClassLoader(ReceiverImpl.class.getClassLoader());
                        final ReceiverSet receiverBundle = data.getParcelable(ResponseType.RECEIVER.name());
                        if (receiverBundle != null)
                            callback.onReceiverDetails(receiverBundle);
                        break;
                    }
                    case CONFIGURATION: {
                        data.setClassLoader(Configuration.class.getClassLoader());
                        // Reverses the Parcels.wrap done by the service's configurationListener.
                        final Configuration parcelable = Parcels.unwrap(data.getParcelable(ResponseType.CONFIGURATION.name()));
                        callback.onConfigurationDetails(parcelable);
                        break;
                    }
                    case CONTEXT: {
                        data.setClassLoader(DeviceContext.class.getClassLoader());
                        final DeviceContext userContext = data.getParcelable(ResponseType.CONTEXT.name());


                        // Every CONTEXT reply restarts the quiet timer, even one that is invalid
                        // or has no belief.
                        lastMessageTime = System.currentTimeMillis();
                        if (userContext != null && userContext.isValid() && userContext.getBelief() != null) {
                            callback.onDeviceContext(userContext);
                        }
                        break;
                    }
                    case SLOT: {
                        // The slot id travels in arg2 rather than in the bundle.
                        callback.onSlotID(message.arg2);
                        break;
                    }
                    case ERROR: {
                        callback.onPositionServiceError(message);
                        break;
                    }
                }
            } else {
                Log.wtf(LOG_TAG, "Unknown, unexpected message " + message);
                throw new IllegalArgumentException("Unknown message type (msg.what)");
            }
        }

        /**
         * Runs only when HANDLE_TIMEOUT is set, and is driven by the "name" entry of the bundle.
         * UnknownHostException, HttpHostConnectException and ConnectTimeoutException all lead to
         * the timeout check, and the last two also report SERVER -1 at once.
         */
        private void handleNetworkError(Message message) {
            if (LocatingServiceSettings.getInstance().HANDLE_TIMEOUT) {
                Log.v("ERROR FC44", message.getData() != null ? message.getData().getString("msg") + " " + message.getData().getString("cause") + " " + message.getData().getString("name") : "rrr");
                String error = message.getData().getString("name");
                boolean shouldStop = false;
                if (error != null) {if (error.equals("UnknownHostException")) {
                    Log.e("LocatingService FC44", "Error, due to NO INTERNET connection?");
                    shouldStop = true;
                } else if (error.equals("HttpHostConnectException")) {
                    Log.e("LocatingService FC44", "Error, due to shutdown server?");
                    shouldStop = true;
                    if (messageCallback != null)
                        messageCallback.onNewMessage(new TelolibMessageImpl().setType(TelolibMessage.MessageType.SERVER).setCode(-1));
                } else if (error.equals("ConnectTimeoutException")) {
                    Log.e("LocatingService FC44", "Error, due to shutdown server?");
                    shouldStop = true;
                    if (messageCallback != null)
                        messageCallback.onNewMessage(new TelolibMessageImpl().setType(TelolibMessage.MessageType.SERVER).setCode(-1));

                }

                if (shouldStop) {
                    // The stop notice fires only once per quiet spell. lastMessageTime is set to 0
                    // here and refreshed only by a CONTEXT response, so later errors stay silent
                    // until a context arrives again. TIMEOUT is in milliseconds and is replaced on
                    // each login by the login timeout.
                    if (lastMessageTime > 0 && (System.currentTimeMillis() - lastMessageTime) > TIMEOUT) {
                        Log.e("FC44", "SHUTTING DOWN and start pinging...");
                        lastMessageTime = 0;
                        if (messageCallback != null)
                            messageCallback.onNewMessage(new TelolibMessageImpl().setType(TelolibMessage.MessageType.LOST_INTERNET_CONNECTION));
                    }
                }}
            }
        }

    }


    /**
     * The weak reference keeps the handler from holding the service alive. Once the service is
     * collected, its messages are ignored.
     */
    private static class ServiceHandler extends Handler {

        private final WeakReference<LocatingService> serviceRef;

        // Handles the service actions on the service's own HandlerThread
        private ServiceHandler(@NotNull final LocatingService service, final Looper looper) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final LocatingService service = this.serviceRef.get();

            if (service != null) {
                if (msg.replyTo != null) {
                    // The reply Messenger is taken before the action runs, so the reply for this
                    // very message already goes to its sender.
                    service.setResponseMessenger(msg.replyTo);
                }
                switch (Action.get(msg.arg1)) {
                    case NOP: {
                        service.initExecutorService();
                        break;
                    }
                    case START_LOCATING: {
                        service.start(msg);
                        break;
                    }
                    case PAUSE_LOCATING: {
                        service.pause();
                        break;
                    }
                    case RESUME_LOCATING: {
                        service.resume();
                        break;
                    }
                    case STOP_LOCATING: {
                        service.stop();
                        break;
                    }
                    case CHANGE_CONFIG: {
                        // CHANGE_CONFIG stops everything and starts again with the configuration
                        // carried by this message.
                        service.restart(msg);
                        break;
                    }

                    case GET_RECEIVER_DETAILS: {
                        service.getReceiverDetails();
                        break;
                    }
                    case GET_CONFIGURATION: {
                        service.getServiceConfiguration();
                        break;
                    }
                    case SHUTDOWN_LOCATING: {
                        service.shutDown();
                        break;
                    }
                    case EXECUTE_EXTENSION: {
                        service.callExtension();
                        break;
                    }
                    case EXECUTE_ALL_CONTEXT: {
                        service.getAllContext();
                        break;
                    }
                    case RESTART: {
                        // Clearing the cookie before restart means start() pings with an empty
                        // cookie. Before any start there is no configuration and nothing to
                        // restart.
                        if (service.configuration != null) {
                            service.configuration.cookie = "";
                            service.restart();
                        }
                        break;
                    }
                    case REFRESH: {
                        // REFRESH only clears the cookie. Nothing is restarted until another
                        // action does so.
                        if (service.configuration != null) service.configuration.cookie = "";
                        break;
                    }
                    case SAVE_SIGNAL: {
                        if (service.audioManager != null) service.audioManager.saveSignal();
                        break;
                    }case HEADSET_PLUGGED: {
                        if (service.audioManager != null) service.audioManager.pause();
                        break;
                    }case HEADSET_UNPLUGGED: {
                        if (service.audioManager != null) service.audioManager.play();
                        break;
                    }
                    case START_BLE_SCAN: {
                        service.startBleDiscovery();
                        break;
                    }
                    case STOP_BLE_SCAN: {
                        service.stopBleDiscovery();
                        break;
                    }
                    case UPDATE_BLE_SCAN: {
                        service.updateBleDiscovery();
                        break;
                    }  case PING_ONLY: {
                        // Stops the suppliers (which also logs out) and the audio, but keeps the
                        // pool running so that the 5 s ping can be scheduled on it.
                        service.stopSuppliers();
                        service.destroyAudioManager();
                        service.callPingAtFixedRate();
                        break;
                    }
                    // MUTE, UNMUTE and LOGOUT have no case and end here; Handler.handleMessage
                    // does nothing with them.
                    default: {
                        super.handleMessage(msg);
                    }
                }
            }
        }

    }
}
