package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * Session data sent through a Parcel.
 */
public interface Login extends Parcelable {
    String getToken();

    double getSessionTimeout();

    int getRetryCount();

    int getPriority();

    ChirpParams getChirpParams();
}
