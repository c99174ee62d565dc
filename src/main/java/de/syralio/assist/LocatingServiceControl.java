/*
 * Starts, binds and drives LocatingService, sending it actions through a LocatingServiceConnection
 * and passing the configuration as a Parcelable on start and restart. The server address, poll
 * interval and cookie live in private shared preferences. initConfiguration loads them into the
 * configuration field and installs a static callback on LocatingService that saves each
 * configuration the service reports. startLocatingService also registers application-wide activity
 * callbacks that turn resume, pause and destroy of any activity into resume, pause and destroy
 * here. destroy saves preferences, shuts the service down, unbinds, resets the shared sound
 * checker and unregisters those callbacks.
 */
package de.syralio.assist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;

import de.syralio.assist.io.ServiceListeners.ConfigurationDetailsListener;
import de.syralio.assist.io.audio.SoundChecker;
import de.syralio.assist.io.utils.HeadsetAudioController;

import hugo.weaving.DebugLog;

import org.jetbrains.annotations.NotNull;
import org.parceler.Parcels;

public class LocatingServiceControl {
    private static final String LOG_TAG = LocatingServiceControl.class.getSimpleName();
    /**
     * Base context of the application. It is used for starting, binding and stopping the service,
     * for preferences and for system services.
     */
    private final Context context;
    private final Application application;
    private final LocatingServiceConnection connection;
    /**
     * Working copy of the configuration. initConfiguration replaces it on each reloading start,
     * and setServerAddress edits it in place.
     */
    private Configuration configuration;
    private static final String DEFAULT_COOKIE = "";
    private static final long DEFAULT_INTERVAL = 1000;
    private SharedPreferences sharedPref;
    private String prefKeyUri = "ServerAddress";
    private String prefKeyInterval = "PollInterval";
    private String prefKeyCookie = "Cookie";
    private Intent serviceIntent;
    /**
     * Static, so every instance of this class shares one SoundChecker. It is created on the first
     * start with autoSoundCheck set and reused afterwards.
     */
    private static SoundChecker soundChecker;
    private boolean autoSoundCheck = true;
    private HeadsetAudioController audioStreamMuter;
    private ServiceListener serviceListener;
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    /**
     * Keeps only the activity's Application and otherwise behaves like the Application
     * constructor.
     */
    @Deprecated
    public LocatingServiceControl(@NotNull Activity activity, @NotNull ServiceListener serviceListener){
        this.application = activity.getApplication();
        this.context = application.getBaseContext();
        this.serviceIntent = new Intent(context, LocatingService.class);
        this.connection = new LocatingServiceConnection(context, serviceListener);
        this.serviceListener = serviceListener;
        // Loading here makes the configuration non-null right after construction, so
        // setServerAddress and getServerAddress work before any start.
        initConfiguration();
    }

    public LocatingServiceControl(@NotNull Application application, @NotNull ServiceListener serviceListener){
        this.application = application;
        this.context = application.getBaseContext();
        this.serviceIntent = new Intent(context, LocatingService.class);
        this.connection = new LocatingServiceConnection(context, serviceListener);
        this.serviceListener = serviceListener;
        initConfiguration();
    }

    /**
     * Returns this for chaining. Set it before startLocatingService, because the sound check runs
     * only there.
     */
    public LocatingServiceControl setAutoSoundCheck(boolean autoSoundCheck) {
        this.autoSoundCheck = autoSoundCheck;
        return this;
    }

    /**
     * A stored server address selects the constructor taking the address, poll interval and
     * cookie; without one the no-argument Configuration is used and any stored cookie is ignored.
     * Runs on every reloading start, so changes made through setServerAddress that were not yet
     * saved are replaced by the stored values.
     */
    private void initConfiguration() {
        sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String serverAddressPref = sharedPref.getString(prefKeyUri, null);
        String cookiePref = sharedPref.getString(prefKeyCookie, DEFAULT_COOKIE);
        if (serverAddressPref != null) {
            // With an address stored, a missing interval falls back to DEFAULT_INTERVAL, 1000.
            configuration = new Configuration(serverAddressPref, sharedPref.getLong(prefKeyInterval, DEFAULT_INTERVAL), cookiePref);
        } else {
            configuration = new Configuration();
        }
        // This is a static field on LocatingService, so the most recently initialised control
        // instance wins. Each configuration the service reports is written straight into that
        // instance's preferences.
        LocatingService.configurationCallback = new ConfigurationDetailsListener() {
            @DebugLog
            @Override
            public void onConfigurationDetails(Configuration config) {
                savePreferences(config);
            }
        };
    }

    /**
     * Start the servers background position service and rebinds if already running
     */
    @DebugLog
    public void startLocatingService() {
        // Always reloads the stored preferences before starting.
        startLocatingService(true);
    }

    /**
     * Start the servers background position service and rebinds if already running with option to reload the locally stored configuration
     */
    @DebugLog
    public void startLocatingService(boolean reloadConfig) {
        Log.v(LOG_TAG, "Starting LocatingService");
        // startService keeps the service alive independent of bindings, and bindService with
        // BIND_AUTO_CREATE connects the connection to it. On a service that is already running
        // this amounts to a rebind.
        context.startService(serviceIntent);

        context.bindService(serviceIntent, connection, Context
                .BIND_AUTO_CREATE);

        // Marked started before anything is sent. restartLocatingService relies on this flag to
        // send an action instead of doing a full start.
        connection.isStarted(true);
        if (reloadConfig){
            initConfiguration();
        }

        // Wrapped with Parceler so the configuration can travel as a Parcelable under
        // Configuration.MESSAGE_KEY.
        final Parcelable parcelable = Parcels.wrap(configuration);
        connection.sendMessage(LocatingService.Action.START_LOCATING, Configuration.MESSAGE_KEY, parcelable);
        // Activity lifecycle callbacks need API 14. Below that, the app must call pause, resume
        // and destroy itself.
        if (application != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            initLifeCycleListener(application);
        }
        if(autoSoundCheck){
            if (soundChecker == null) { // reuse an already existing instance
                soundChecker = new SoundChecker();
            }
            soundChecker.checkVolumeSettings(context, true); //handle sound/volume settings
        }
        if (serviceListener != null){
            // Resets fusion to the FUSION_ENABLED value of LocatingServiceSettings, overriding any
            // earlier enableFusion(boolean) call.
            serviceListener.enableFusion();
        }
        // Enable muting of the audio stream
        audioStreamMuter = new HeadsetAudioController(application, connection);

    }

    @Deprecated
    @DebugLog
    public void pauseLocatingService() throws IllegalStateException {
        pause();
    }

    /**
     * Pause service
     */
    @DebugLog
    public void pause() {
        // checkState only logs, so the method goes on even when the context or connection is null.
        checkState(context != null);
        checkState(connection != null);
        Log.i(LOG_TAG, "Pausing LocatingService");
        // A NullPointerException raised while sending is printed and swallowed, so pausing never
        // propagates it.
        try{
            connection.sendMessage(LocatingService.Action.PAUSE_LOCATING);
        }
        catch( java.lang.NullPointerException e ){
            e.printStackTrace();
        }
    }

    @DebugLog
    public void resumeLocatingService() throws IllegalStateException {
        resume();
    }

    /**
     * Resume from paused state
     *
     * @throws IllegalStateException
     */
    @DebugLog
    public void resume() throws IllegalStateException {
        checkState(context != null);
        checkState(connection != null);
        Log.i(LOG_TAG, "Resuming LocatingService");
        // After resuming, asks the service to report its configuration and receiver details again
        // so listeners see current values.
        connection.sendMessage(LocatingService.Action.RESUME_LOCATING);
        //update local references
        getConfiguration();
        getReceiverLocations();
    }

    /**
     * Restarts locating service and applies current configuration
     */
    @DebugLog
    public void restartLocatingService() {
        checkState(context != null);
        checkState(connection != null);
        Log.i(LOG_TAG, "Restarting LocatingService");
        // There are three cases. If started and bound, CHANGE_CONFIG is sent with the current
        // configuration. If started but unbound, the service is rebound and START_LOCATING is
        // sent. If never started, a full start runs without reloading preferences, so an address
        // set through setServerAddress is what gets applied.
        if (connection.isStarted()) {
            final Parcelable pConfig = Parcels.wrap(configuration);
            LocatingService.Action action;
            if (connection.isBound()) { // only send action
                action = LocatingService.Action.CHANGE_CONFIG;
            } else { // rebind service to running LocatingService
                context.bindService(serviceIntent, connection, Context
                        .BIND_AUTO_CREATE);
                action = LocatingService.Action.START_LOCATING;
            }
            connection.sendMessage(action, Configuration.MESSAGE_KEY, pConfig);
        } else {
            // Start service without reloading locally stored config
            startLocatingService(false);
        }
    }

    @DebugLog
    public void stopLocatingService() {
        // Same as destroy.
        destroy();
    }

    @Deprecated
    @DebugLog
    public void shutDownLocatingService() {
        destroy();
    }

    @DebugLog
    public void destroy(){
        // Order: preferences are saved, SHUTDOWN_LOCATING is sent, a pause follows, and then the
        // service is stopped and unbound.
        checkState(connection != null);
        savePreferences();
        connection.sendMessage(LocatingService.Action.SHUTDOWN_LOCATING);
        pauseLocatingService();
        context.stopService(serviceIntent);
        //_do not_ unbind if not bound
        if (connection.isBound()) {
            context.unbindService(connection);
            // unbindService does not call onServiceDisconnected, so the bound flag and the
            // disconnect callback are updated by hand.
            connection.isBound(false);
            connection.onServiceDisconnected(null);
        }
        savePreferences();
        if (soundChecker != null) {
            // Runs whenever any instance has created the shared checker. It removes the volume
            // blocker and resets the volume without UI.
            soundChecker.unregisterVolumeBlocker(context);
            soundChecker.silentResetVolume(context);

        }

            if (serviceListener != null) {
                // Fusion is switched off and the listener's FusionManager is destroyed with it.
                serviceListener.enableFusion(false);
                serviceListener.destroy();
            }
            // activityLifecycleCallbacks is assigned by initLifeCycleListener when the service starts;
            // before that null is passed here.
            application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Logs an error when the condition is false, but neither throws nor returns anything. Callers
     * therefore always continue past a failed check.
     */
    private void checkState(boolean condition) {
        if (!condition) {
            Log.e(LOG_TAG, "ERROR, condition not true");
        }

    }

    /**
     * ACTION_SENDTO with a bare mailto: URI offers only email apps, and the recipients, subject
     * and body travel as extras. Pass an Activity context, because starting an activity from
     * another context without FLAG_ACTIVITY_NEW_TASK throws.
     */
    public void composeEmail(String[] addresses, String subject, Context context, String emailBody) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        context.startActivity(intent);
    }
    @DebugLog
    public void getReceiverLocations() {
        checkState(connection != null);
        connection.sendMessage(LocatingService.Action.GET_RECEIVER_DETAILS);
    }

    @DebugLog
    public void getConfiguration() {
        checkState(connection != null);
        connection.sendMessage(LocatingService.Action.GET_CONFIGURATION);
    }

    @DebugLog
    public void getSlotID() {
        checkState(connection != null);
        connection.sendMessage(LocatingService.Action.GET_CONFIGURATION);
    }

    @DebugLog
    public void setServerAddressAndRestart(String serverAddress){
        setServerAddress(serverAddress);
        restartLocatingService();
        getReceiverLocations();
    }

    /**
     * Set devices position service server address
     * @param serverAddress server address
     */
    @DebugLog
    public void setServerAddress(String serverAddress){
        // Changes only the in-memory configuration. It reaches the service on
        // restartLocatingService and the preferences on the next save.
        checkState(configuration != null);
        serverAddress = this.checkUrl(serverAddress);
        configuration.setServerAddress(serverAddress);
    }

    @DebugLog
    public String getServerAddress(){
        checkState(configuration != null);
        return configuration.getServerAddress();
    }



    private String checkUrl(String uri) {
        if(uri != null && !uri.isEmpty()) {
            int dotSeparatorIndex = uri.indexOf(".");
            if (dotSeparatorIndex == -1){
                // Default protocol schema if no schema defined
                if (!uri.contains("http://") && !uri.contains("https://") && !uri.contains("vpn")) {
                    uri = "http://" + uri;
                }
            } else {
                String prefix = uri.substring(0, dotSeparatorIndex);
                if(prefix.length() == 0 || prefix.isEmpty()) {
                    uri = "http://";
                } else if (!prefix.contains("http://")
                        && !prefix.contains("https://")
                        && !prefix.contains("vpn")) {
                    uri =  "http://" + uri;
                }
            }
            return uri;
        } else {
            uri = "http://";
        }
        return uri;
    }

    /**
     * Compares fully qualified class names against getRunningServices. On newer Android versions
     * that call lists only the caller's own services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void savePreferences(){
        savePreferences(configuration);
    }

    /**
     * apply writes to disk asynchronously, but later reads of the same preferences already see the
     * new values.
     */
    private void savePreferences(Configuration config) {
        SharedPreferences.Editor editor;
        editor = sharedPref.edit();
        editor.putString(prefKeyCookie, config.getCookie());
        editor.putString(prefKeyUri, config.getServerAddress());
        editor.putLong(prefKeyInterval, config.getPollInterval());
        editor.apply();

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initLifeCycleListener(Application application ){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // These callbacks fire for every activity of the application. Destroying any one
            // activity therefore calls destroy and shuts the whole service down.
            activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks(){
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    resume();
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    pause();
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    destroy();
                }
            };

            application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }

    /**
     * Passes any action straight to the connection, without state checks.
     */
    public void sendMessage(LocatingService.Action action) {
        connection.sendMessage(action);
    }

    public void saveSignal() {
        connection.sendMessage(LocatingService.Action.SAVE_SIGNAL);
    }

    public void refresh() {
        connection.sendMessage(LocatingService.Action.REFRESH);
    }


    public void enableVolumeCheck() {
        enableVolumeCheck(true);
    }

    /**
     * Registers the volume blocker only when the shared SoundChecker already exists, that is,
     * after a start with autoSoundCheck set. Otherwise nothing happens.
     */
    private void enableVolumeCheck(boolean volumeCheckEnabled) {
        if (soundChecker != null) {
            soundChecker.registerVolumeBlocker(context);
        }
    }

    /**
     * Maps the hardware volume keys onto the music stream and shows the system volume UI. Other
     * key codes do nothing, and whether a key was consumed is not reported back.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume( AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI );
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AudioManager audioManager1 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager1.adjustStreamVolume( AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI );

                break;




        }

    }
}
