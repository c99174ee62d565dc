/*
 * Checks the device's audio state and reacts through listeners. checkVolumeSettings reads the
 * stream's volume index, records it for silentResetVolume, and hands the fraction of the maximum
 * to a VolumeListener; checkSoundPlaying reports whether music is active to a
 * ContextStateListener. Null listeners are replaced by defaults that correct the volume or show
 * alert dialogs. registerVolumeBlocker and unregisterVolumeBlocker form a pair around a settings
 * observer that shows one reused alert dialog whenever the stream's volume index changes.
 */
package de.syralio.assist.io.audio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import de.syralio.assist.R;
import de.syralio.assist.io.utils.ContextStateListener;
import de.syralio.assist.io.utils.VolumeListener;

public class SoundChecker {

    private VolumeListener volumeListener;
    private ContextStateListener soundListener;

    private boolean silentCheck = true;
    /**
     * Volume index saved by the last checkVolumeSettings; it stays 0 until that runs, and
     * silentResetVolume writes it back.
     */
    private int startupVolume;
    /**
     * Non-null while the volume blocker is registered; the register and unregister methods test it
     * as their flag.
     */
    VolumeChangeReceiver volumeReceiver = null;
    VolumeObserver settingsContentObserver;
    /**
     * Built on the first volume change after registering and cleared on unregister.
     */
    private AlertDialog volumeAlertDialog; 

    public SoundChecker(VolumeListener listener) {
        this(listener, null);
    }

    public SoundChecker(ContextStateListener listener) {
        this(null, listener);
    }

    /**
     * A null listener for either role gets the default from the matching initializer.
     */
    public SoundChecker(VolumeListener volumeListener, ContextStateListener soundListener) {
        setVolumeListener(volumeListener);
        setSoundListener(soundListener);
    }

    public SoundChecker() {
        this(null, null);
    }


    public void setVolumeListener(VolumeListener volumeListener) {
        // Null is never stored: the call recurses once with the default listener.
        if(volumeListener == null) setVolumeListener(initializeDefaultVolumeListener());
        else this.volumeListener = volumeListener;
    }

    public void setSoundListener(ContextStateListener soundListener) {
        if(soundListener == null)
            setSoundListener(initializeDefaultSoundListener());
        else this.soundListener = soundListener;
    }

    public ContextStateListener initializeDefaultSoundListener() {
        return new ContextStateListener() {
            @Override
            public void onStateChanged(boolean state, final Context context) {
                // Only a true state shows the dialog; cancel relies on the dialog dismissing
                // itself.
                if (state) {
                    new AlertDialog.Builder(context)
                            .setTitle("Sound emission detected")
                            .setMessage("Some emitting sound was detected. Please check other running apps.")
                            .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        };
    }

    public VolumeListener initializeDefaultVolumeListener() {
        return new VolumeListener() {
            @Override
            public void onVolumeChanged(float current, final AudioManager audioManager, final int maxV, final Context context, boolean silent) {

                // Target index scaled to the stream's maximum: an unknown device at maxV 25 gives
                // floor(12 * 25 / 15) = 20.
                int defaultVolume = getDefaultVolumeForDevice(maxV);
                // Volumes louder than the target are out of range too, not only quieter ones.
                if (!volumeInRange(current, defaultVolume, maxV)) {
                    // Silent mode sets the index without any UI; otherwise the user chooses in a
                    // dialog.
                    if (silent) {
                        silentSetVolume(audioManager, defaultVolume);
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle("Adjust Volume")
                                .setMessage("Please adjust the speakers volume.")
                                .setPositiveButton("auto", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        audioManager.setStreamVolume(AudioController.STREAM, defaultVolume, 0);
                                        // Direction 0 leaves the level as just set and only shows
                                        // the system volume panel.
                                        audioManager.adjustStreamVolume(AudioController.STREAM, 0, AudioManager.FLAG_SHOW_UI);
                                    }
                                })
                                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
            }
        };
    }

    /**
     * defaultVolume is a volume index; dividing by max turns it into a fraction.
     * With index 12 of 15 the accepted range is 0.6 to 0.8 inclusive.
     */
    private boolean volumeInRange(float current, float defaultVolume, float max) {
        float defaultRatio = defaultVolume / max;
        if (current > defaultRatio) return false;
        if (current < defaultRatio - 0.2F) return false;
        return true;
    }

    /**
     * Keys must match getDeviceName's output exactly; values are indices on a 15-step scale, 12
     * for unknown devices.
     */
    private int getDefaultVolumeForDevice() {
        switch (getDeviceName()) {
            case "Samsung SM-GT800F":
                return 13;
            case "Sony E2303":
                return 7;
            case "Samsung SM-T800":
                return 12;
            case "HUAWEI ALE-L21":
                return 10;
            default:
                return 12;
        }
    }

    private int getDefaultVolumeForDevice(int maxV) {
        // Example: Sony E2303 on a stream with maximum 7 gives floor(7 * 7 / 15) = 3.
        return (int) (Math.floor(getDefaultVolumeForDevice() * maxV / 15.0));
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix test avoids repeating the maker: manufacturer "Sony" and model
        // "E2303" give "Sony E2303", while a model already starting with "HUAWEI" is used alone.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // Null or empty input gives an empty string; an already capitalized first letter returns
        // the input unchanged.
        if (s == null || s.length() == 0) return "";
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    public final void checkVolumeSettings(Context context) {
        // Non-silent by default, so the default listener shows its dialog.
        checkVolumeSettings(context, false);
    }

    /**
     * Records the current index as startupVolume before the listener runs, so a later
     * silentResetVolume returns to it. Any exception is only logged.
     */
    public final void checkVolumeSettings(Context context, boolean silent) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxV = audioManager.getStreamMaxVolume(AudioController.STREAM);
            int currentV = audioManager.getStreamVolume(AudioController.STREAM);
            // Saved before the listener runs, so it holds the level from before any correction.
            this.startupVolume = currentV;
            // Float division: index 9 of maximum 15 gives 0.6.
            float volumePercentage = (float) currentV / maxV;


            this.volumeListener.onVolumeChanged(volumePercentage, audioManager, maxV, context, silent);
        } catch (Exception ex) {
            // Any failure, including a missing AudioManager, is only logged and the listener is
            // not called.
            Log.e("Activity", String.valueOf(ex.getLocalizedMessage()));
        }
    }

    public final void checkSoundPlaying(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // isMusicActive is true when any music plays, including from other apps.
            boolean soundPlaying = am.isMusicActive();
            soundListener.onStateChanged(soundPlaying, context);
        } catch (Exception ex) {
            Log.e("Activity", String.valueOf(ex.getLocalizedMessage()));
        }
    }

    public void silentSetVolume(AudioManager audioManager, int volume) {
        // Flag 0 changes the level without showing UI or playing a sound.
        audioManager.setStreamVolume(AudioController.STREAM, volume, 0);
    }

    public void silentResetVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Restores the index recorded by the most recent checkVolumeSettings.
        audioManager.setStreamVolume(AudioController.STREAM, this.startupVolume, 0);
    }

    public void registerVolumeBlocker(Context context) {
        // The guard makes repeated registration a no-op until unregisterVolumeBlocker clears the
        // flag.
        if (volumeReceiver == null) {
            volumeReceiver = new SoundChecker.VolumeChangeReceiver();
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the main thread.
            settingsContentObserver = new SoundChecker.VolumeObserver(context, new Handler());
            // Descendant notification is on, so a change to any system setting calls onChange,
            // which then filters by comparing the actual stream volume.
            context.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                    true, settingsContentObserver);
        }
    }

    public void unregisterVolumeBlocker(Context context) {
        if (volumeReceiver != null) {
            // Unregisters through the application context's resolver, the same one used for
            // registering.
            context.getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
            volumeReceiver = null;
            // The dialog belongs to the screen it was registered from; the next one builds anew.
            volumeAlertDialog = null;
        }
    }

    ///// Classes for handling volume locking
    class VolumeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to this volume-changed action string.
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                createVolumeAlertDialog(context);

            }
        }
    }

    /**
     * Builds the dialog once per registration and reuses it, showing it again only if it is
     * hidden, so repeated changes don't stack dialogs.
     */
    private void createVolumeAlertDialog(Context context) {
        // Failures in showing, such as a context that cannot host a window, are only logged.
        try {
            if(volumeAlertDialog == null) {
                volumeAlertDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.Syralio_Volume_Alert_Dialog_Title)
                        .setMessage(R.string.Syralio_Volume_Alert_Dialog_Message)
                                    .setNegativeButton(R.string.Syralio_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }  else if(!volumeAlertDialog.isShowing()) {
                volumeAlertDialog.show();
            }
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), String.valueOf(ex.getLocalizedMessage()));
        }
    }

    class VolumeObserver extends ContentObserver {
        Context context;
        int lastVolume;
        public VolumeObserver(Context c, Handler handler) {
            super(handler);
            this.context = c;
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Baseline taken at registration, so the first change is measured against the volume
            // then.
            lastVolume = audioManager.getStreamVolume(AudioController.STREAM);
        }

        @Override
        public boolean deliverSelfNotifications() {

            // Keeps the base behaviour, which does not deliver self-notifications.
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioController.STREAM);

            // Example: last 10 and current 8 give delta 2, so the dialog appears and the baseline
            // becomes 8; delta 0 means another setting changed and nothing happens.
            int delta= lastVolume - currentVolume;

            if(delta >0) {
                createVolumeAlertDialog(context);
                lastVolume=currentVolume;

            }else if(delta<0) {
                createVolumeAlertDialog(context);
                lastVolume=currentVolume;

            }

        }
    }

}
