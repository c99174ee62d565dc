/*
 * Holds one position estimate: position, velocity, belief time, a muted flag, last-heard time and
 * a raw "received" object. It is built either from the server's JSON, where every key is optional,
 * or from a Parcel. writeToParcel writes the fields in the order the Parcel constructor reads
 * them. The "received" object is not written to the Parcel, so getLOS returns null on a copy
 * recreated through CREATOR.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Belief;

import org.json.JSONException;
import org.json.JSONObject;

public class BeliefImpl implements Belief {
    private static final String JSON_KEY_VELOCITY = "velocity";
    private static final String JSON_KEY_BELIEFTIME = "beliefTime";
    private static final String JSON_KEY_MUTED = "muted";
    private static final String JSON_KEY_LASTHEARDTIME = "lastHeardTime";
    private static final String JSON_KEY_POSITION = "position";
    private static final String JSON_KEY_RECEIVED = "received";

    private VelocityImpl velocity;
    private PositionImpl position;
    private double beliefTime;
    private boolean muted;
    private double lastHeardTime;
    /**
     * Kept as the raw JSON object and returned by getLOS.
     */
    private JSONObject received;

    public BeliefImpl(Parcel in) {
        this.position = in.readParcelable(PositionImpl.class.getClassLoader());
        this.velocity = in.readParcelable(VelocityImpl.class.getClassLoader());
        this.beliefTime = in.readDouble();
        this.muted = in.readInt()==1;
        this.lastHeardTime = in.readDouble();
    }

    /**
     * An absent key leaves its field at the default: null for position, velocity and received, 0.0
     * for the two times and false for muted. A key that is present with the wrong type makes its
     * getter throw, and the exception is logged with the whole belief and rethrown to the caller.
     */
    public BeliefImpl(JSONObject belief) throws JSONException {
        try {
            if (belief.has(JSON_KEY_VELOCITY))
                this.velocity = new VelocityImpl(belief.getJSONObject(JSON_KEY_VELOCITY));
            if (belief.has(JSON_KEY_POSITION))
                this.position = new PositionImpl(belief.getJSONObject(JSON_KEY_POSITION));
            if (belief.has(JSON_KEY_BELIEFTIME))
                this.beliefTime = belief.getDouble(JSON_KEY_BELIEFTIME);
            // Any other integer, such as 0 or 2, gives false.
            if (belief.has(JSON_KEY_MUTED))
                this.muted = belief.getInt(JSON_KEY_MUTED)==1; // i.e. "muted":1 => true
            if(belief.has(JSON_KEY_LASTHEARDTIME))
                this.lastHeardTime = belief.getDouble(JSON_KEY_LASTHEARDTIME);
            if(belief.has(JSON_KEY_RECEIVED) && (belief.getJSONObject(JSON_KEY_RECEIVED) != null))
                this.received = belief.getJSONObject(JSON_KEY_RECEIVED);
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse belief: " + belief, e);
            throw e;
        }
    }

    @Override
    public PositionImpl getPosition() {
        return position;
    }

    @Override
    public VelocityImpl getVelocity() {
        return velocity;
    }

    public double getBeliefTime() {
        return beliefTime;
    }

    public boolean getMuted() {
        return muted;
    }

    public double getLastHeardTime() {
        return lastHeardTime;
    }

    public JSONObject getLOS() {
        return received;
    }

    @Override
    public String toString() {
        // A position or velocity absent from the source JSON is printed as null.
        return "belief ( " + position + ", " + velocity +
                " belieftime " +beliefTime+ " muted "+(muted?"true":"false") + " lastheardtime " +lastHeardTime  +")";
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Order must match BeliefImpl(Parcel): position, velocity, belief time, muted as 1 or 0, then
     * last-heard time.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.position,flags);
        dest.writeParcelable(this.velocity,flags);
        dest.writeDouble(this.beliefTime);
        dest.writeInt(this.muted?1:0);
        dest.writeDouble(this.lastHeardTime);
    }

    public static final Parcelable.Creator<Belief> CREATOR = new Parcelable.Creator<Belief>() {
        public Belief createFromParcel(Parcel in) {
            return new BeliefImpl(in);
        }
        public Belief[] newArray(int size) {
            return new BeliefImpl[size];
        }
    };

}
