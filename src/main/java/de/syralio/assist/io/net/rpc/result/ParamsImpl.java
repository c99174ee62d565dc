/*
 * Parses a status, a poll interval and nested chirp settings from a JSON object, and passes them
 * across Parcels. Status and pollInterval are required. A broken chirpParams entry is only logged,
 * which leaves getChirpParams returning null.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.Params;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsImpl implements Params {

    private int status;
    private double pollInterval;
    private ChirpParamImpl chirpParams;

    public ParamsImpl(JSONObject jsonObject) throws JSONException {
        try {
            this.status = jsonObject.getInt("status");
            this.pollInterval = jsonObject.getDouble("pollInterval");

            // The inner catch keeps a chirpParams failure from reaching the outer catch, so the
            // object is still built without it.
            try {
                this.chirpParams = new ChirpParamImpl(jsonObject.getJSONObject("chirpParams"));
            } catch (JSONException ex) {
                Log.e(this.getClass().getCanonicalName(), "Could not parse chirp params: " + jsonObject, ex);
            }

        } catch (JSONException ex) {
            Log.e(this.getClass().getCanonicalName(), "Could not parse params: " + jsonObject, ex);
            // Rethrown after logging, so callers see a missing status or pollInterval as a failed
            // construction.
            throw ex;
        }
    }

    public ParamsImpl(Parcel source) {
        this.status = source.readInt();
        this.pollInterval = source.readDouble();
        // readParcelable rebuilds the nested object from the class name that writeParcelable
        // stored ahead of it, so these three reads must follow writeToParcel's order.
        this.chirpParams = source.readParcelable(ChirpParamImpl.class.getClassLoader());
    }


    public int getStatus() {
        return this.status;
    }

    public ChirpParams getChirpParams() {
        return this.chirpParams;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeDouble(this.pollInterval);
        dest.writeParcelable(this.chirpParams, flags);
    }

    @Override
    public String toString() {
        return "Params: status " + status + " pollintervall " + pollInterval + "chirpparams " + chirpParams;
    }

    public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
        @Override
        public Params createFromParcel(Parcel source) {
            return new ParamsImpl(source);
        }

        @Override
        public Params[] newArray(int size) {
            return new ParamsImpl[size];
        }
    };
}
