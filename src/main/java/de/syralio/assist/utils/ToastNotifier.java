package de.syralio.assist.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Pop up notifications
 */
public class ToastNotifier {
    private Activity activity;

    public ToastNotifier(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the message as a short toast
     * @param message
     */
    public void showToast(final String message) {
        // Run this on UI thread
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
