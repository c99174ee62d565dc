/*
 * Parcelable login data holding a cookie, poll interval, slot id, timeout and chirp settings.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

public interface Login extends Parcelable {
    String getCookie();

    double getPollInterval();

    int getSlotId();

    int getTimeout();

    ChirpParams getChirpParams();
}
