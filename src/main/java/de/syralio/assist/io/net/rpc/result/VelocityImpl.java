/*
 * Holds a three-component velocity read from the JSON keys x, y and z or from a Parcel, and writes
 * it back to a Parcel in the same x, y, z order. readFromJson serves both the constructor and
 * later refills of an existing object.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Velocity;

import org.json.JSONException;
import org.json.JSONObject;

public class VelocityImpl implements Velocity {

    private double velocityX;
    private double velocityY;
    private double velocityZ;


    public VelocityImpl(JSONObject jsonVelocity) throws JSONException {
        this.readFromJson(jsonVelocity);
    }


    public VelocityImpl(Parcel source) {
        this.velocityX = source.readDouble();
        this.velocityY = source.readDouble();
        this.velocityZ = source.readDouble();
    }


    /**
     * Public so an existing object can be refilled. If z is missing, for example, velocityX and
     * velocityY already hold the new values and velocityZ keeps the old one when the exception is
     * rethrown.
     */
    public void readFromJson(JSONObject jsonVelocity) throws JSONException {
        try {

            this.velocityX = jsonVelocity.getDouble("x");
            this.velocityY = jsonVelocity.getDouble("y");
            this.velocityZ = jsonVelocity.getDouble("z");

        } catch (JSONException ex) {
            Log.e(this.getClass().getCanonicalName(), "Could not parse velocity: " + jsonVelocity, ex);
            throw ex;
        }
    }

    @Override
    public String toString() {
        return "velocity (" + this.velocityX + ", " + this.velocityY + ", " + this.velocityZ + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.velocityX);
        dest.writeDouble(this.velocityY);
        dest.writeDouble(this.velocityZ);
    }


    /**
     * Rebuilds each Velocity through the Parcel constructor, and Android needs this static field
     * to be named CREATOR.
     */
    public static final Parcelable.Creator<Velocity> CREATOR = new Parcelable.Creator<Velocity>() {
        @Override
        public Velocity createFromParcel(Parcel source) {
            return new VelocityImpl(source);
        }

        @Override
        public Velocity[] newArray(int size) {
            return new VelocityImpl[size];
        }
    };
}
