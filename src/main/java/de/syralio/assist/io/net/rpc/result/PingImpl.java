/*
 * Parsing needs both slotID and status, and a missing or non-numeric key sends a JSONException out
 * of the constructor. The Parcel form is the two ints, slotID first, and CREATOR turns it back
 * into an object.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.data.Ping;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a slot ID and a status.
 */
public class PingImpl implements Ping {

    private int status;
    private int slotID;

    public PingImpl(JSONObject json) throws JSONException {
        try {
            this.slotID = json.getInt("slotID");
            this.status = json.getInt("status");
        } catch (JSONException e) {
            throw e;
        }
    }

    public PingImpl(Parcel source) {
        // same order as in writeToParcel
        this.slotID = source.readInt();
        this.status = source.readInt();
    }

    @Override
    public int getStatus() {
        return this.status;
    }

    @Override
    public int getSlotId() {
        return this.slotID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.slotID);
        dest.writeInt(this.status);
    }


    /**
     * Android needs this static field named CREATOR to unparcel a Ping, and it builds each one
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<Ping> CREATOR = new Parcelable.Creator<Ping>() {
        @Override
        public Ping createFromParcel(Parcel source) {
            return new PingImpl(source);
        }

        @Override
        public Ping[] newArray(int size) {
            return new PingImpl[size];
        }
    };
}
