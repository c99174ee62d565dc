/*
 * Parses the server's login reply into status, session cookie, poll interval, chirp parameters,
 * slot id and timeout, and carries them across process boundaries as a Parcelable. The JSON
 * constructor requires status, cookie, pollInterval and slotID, and rethrows their errors after
 * logging. timeout and chirpParams are optional. writeToParcel and the Parcel constructor share
 * one field order.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.Login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login reply. The timeout is given in seconds and getTimeout returns it in milliseconds, so the
 * default of 10 gives 10000.
 */
public class LoginImpl implements Login {
    private int timeout = 10; // default, may be overwritten at login
    private int status;
    private String cookie;
    private double pollInterval;
    private ChirpParamImpl chirpParams;
    private int slotId;

    public LoginImpl(Parcel in) {
        this.status = in.readInt();
        this.cookie = in.readString();
        this.pollInterval = in.readDouble();
        this.chirpParams = in.readParcelable(ChirpParamImpl.class.getClassLoader());
        this.slotId = in.readInt();
        this.timeout = in.readInt();
    }

    public LoginImpl(JSONObject loginParams) throws JSONException {
        try {
        this.status = loginParams.getInt("status");
        this.cookie = loginParams.getString("cookie");
        this.pollInterval = loginParams.getDouble("pollInterval");
            // Without a "timeout" key the default of 10 seconds stays.
            if (loginParams.has("timeout")) this.timeout = loginParams.getInt("timeout");
            // A missing or non-object "chirpParams" is logged and leaves chirpParams null while
            // parsing continues to slotID. ChirpParamImpl itself logs its errors rather than
            // throwing them.
            try {
        this.chirpParams = new ChirpParamImpl(loginParams.getJSONObject("chirpParams"));
            } catch (JSONException e) {
                Log.e(getClass().getCanonicalName(), "Could not parse chirp params: " + loginParams, e);
            }
        this.slotId = loginParams.getInt("slotID");
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse login: " + loginParams, e);
            throw e;
        }
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String getCookie() {
        return cookie;
    }

    @Override
    public double getPollInterval() {
        return pollInterval;
    }

    @Override
    public ChirpParams getChirpParams() {
        return this.chirpParams;
    }

    @Override
    public int getSlotId() {
        return this.slotId;
    }

    @Override
    public int getTimeout() {
        return this.timeout * 1000;
    }

    @Override
    public String toString() {
        // Prints the raw timeout in seconds, not the milliseconds from getTimeout.
        return "login ( status " + status + " slotid " + slotId + " cookie " + cookie + " pollInterval " + pollInterval + " timeout " + timeout + " params " + chirpParams + ")";
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Timeout is written in seconds as stored, so a recreated copy still multiplies by 1000 in
     * getTimeout. The order status, cookie, poll interval, chirp params, slot id, timeout must
     * match LoginImpl(Parcel).
     */
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(this.status);
        dest.writeString(this.cookie);
        dest.writeDouble(this.pollInterval);
        dest.writeParcelable(this.chirpParams,flags);
        dest.writeInt(this.slotId);
        dest.writeInt(this.timeout);
    }

    public static final Parcelable.Creator<Login> CREATOR = new Parcelable.Creator<Login>() {
        public Login createFromParcel(Parcel in) {
            return new LoginImpl(in);
        }
        public Login[] newArray(int size) {
            return new LoginImpl[size];
        }
    };

}
