/*
 * Holds a status, an interval and a count read from a JSON object and carried across Parcels. All
 * three keys are required. The first one that is missing or not numeric is logged along with the
 * whole JSON object and rethrown, so no partly parsed instance reaches the caller.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.SingleChirpParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleChirpParamsImpl implements SingleChirpParams {

    private double interval;
    private int count;
    private int status;

    public SingleChirpParamsImpl(JSONObject jsonObject) throws JSONException {
        try {
            this.status = jsonObject.getInt("status");
            this.interval = jsonObject.getDouble("interval");
            this.count = jsonObject.getInt("count");
        } catch (JSONException ex) {
            Log.e(this.getClass().getCanonicalName(), "Could not parse single chirp params: " + jsonObject, ex);
            throw ex;
        }
    }

    @Override
    public String toString() {
        return "SingleChirpParams ( status " + status + ", interval " + interval + ", count " + count + ")";
    }

    /**
     * Reads status, interval and count in the same order as writeToParcel, because swapping the
     * double and an int would misread the bytes.
     */
    public SingleChirpParamsImpl(Parcel source) {
        this.status = source.readInt();
        this.interval = source.readDouble();
        this.count = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeDouble(this.interval);
        dest.writeInt(this.count);
    }

    /**
     * Android needs this static field named CREATOR when unparcelling, and newArray returns an
     * array of the concrete class.
     */
    public static final Parcelable.Creator<SingleChirpParams> CREATOR = new Parcelable.Creator<SingleChirpParams>() {
        @Override
        public SingleChirpParams createFromParcel(Parcel source) {
            return new SingleChirpParamsImpl(source);
        }

        @Override
        public SingleChirpParams[] newArray(int size) {
            return new SingleChirpParamsImpl[size];
        }
    };

    public int getStatus() {
        return status;
    }

    @Override
    public double getInterval() {
        return this.interval;
    }

    @Override
    public int getCount() {
        return this.count;
    }

}
