/*
 * Keeps a 3D point with an uncertainty sigma, an optional timestamp and a latestTime, parsed from
 * JSON, built from coordinates, or restored from a Parcel. Positions are ordered first by distance
 * from the origin and then by timestamp. A time that is still null becomes 0.0 on first access
 * through getTime. That also happens inside writeToParcel and compareTo, so a Parcel copy never
 * has a null time.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Position;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionImpl implements Position {

    private static final String JSON_KEY_Z = "z";
    private static final String JSON_KEY_Y = "y";
    private static final String JSON_KEY_X = "x";
    private static final String JSON_KEY_LATEST_TIMESTAMP = "latestTime";
    private static final String JSON_KEY_TIMESTAMP = "t";
    private static final double DEFAULT_LATEST_TIMESTAMP = 0.0;
    private static final String JSON_KEY_SIGMA = "sigma";
    private static final double DEFAULT_SIGMA = 0.0;

    private Double time = null;  // stays null until a timestamp is known
    private double x;
    private double y;
    private double z;
    private double sigma;
    private double latestTime;

    

    /**
     * Leaves time null, while sigma and latestTime start at 0.0.
     */
    public PositionImpl(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.latestTime = 0.0;
        this.sigma = 0.0;
    }


    public PositionImpl(JSONObject jsonObject) throws JSONException {
        this.initialize(jsonObject);
    }


    /**
     * Follows the order writeToParcel uses: time first, then x, y, z, latestTime and sigma.
     */
    public PositionImpl(Parcel source) {
        this.time = source.readDouble();
        this.x = source.readDouble();
        this.y = source.readDouble();
        this.z = source.readDouble();
        this.latestTime = source.readDouble();
        this.sigma = source.readDouble();
    }


    /**
     * Multiplies only the coordinates by a whole-number factor, leaving sigma and both timestamps
     * as they are. For example, scale(100) turns (0.5, 1.2, 0.0) into (50.0, 120.0, 0.0).
     */
    public void scale(int scaleValue) {
        this.x *= scaleValue;
        this.y *= scaleValue;
        this.z *= scaleValue;
    }


    /**
     * Initializes this location with the data from the json object
     *
     * @param jsonPosition object holding x, y, z and optionally sigma, t and latestTime
     */
    public void initialize(JSONObject jsonPosition) throws JSONException {
        try {
            // x, y and z are required. If one is missing, the ones before it are already
            // overwritten, and sigma, latestTime and time keep their earlier values when the
            // exception leaves.
            this.x = jsonPosition.getDouble(JSON_KEY_X);
            this.y = jsonPosition.getDouble(JSON_KEY_Y);
            this.z = jsonPosition.getDouble(JSON_KEY_Z);
            // initialized with some default values if not available
            this.sigma = DEFAULT_SIGMA;
            this.latestTime = DEFAULT_LATEST_TIMESTAMP;

            // continue with the optional fields
            if (jsonPosition.has(JSON_KEY_SIGMA)) {
                this.sigma = jsonPosition.getDouble(JSON_KEY_SIGMA);
            }
            // A missing t leaves time untouched, unlike sigma and latestTime. It stays null on a
            // fresh object, or keeps the earlier value when initialize is called again.
            if (jsonPosition.has(JSON_KEY_TIMESTAMP)) {
                this.time = jsonPosition.getDouble(JSON_KEY_TIMESTAMP);
            }
            if (jsonPosition.has(JSON_KEY_LATEST_TIMESTAMP)) {
                this.latestTime = jsonPosition.getDouble(JSON_KEY_LATEST_TIMESTAMP);
            }
        } catch (JSONException ex) {
            Log.e(this.getClass().getCanonicalName(), "Could not parse location: " + jsonPosition, ex);
            throw ex;
        }
    }


    @Override
    public double getX() {
        return x;
    }


    public void setX(double x) {
        this.x = x;
    }


    @Override
    public double getY() {
        return y;
    }


    public void setY(double y) {
        this.y = y;
    }


    @Override
    public double getZ() {
        return z;
    }


    public void setZ(double z) {
        this.z = z;
    }


    @Override
    public double getLatestTimeStamp() {
        return latestTime;
    }


    public void setLatestTimeStamp(double latestTime) {
        this.latestTime = latestTime;
    }


    @Override
    public Double getTime() {
        // Replaces a null time with 0.0 for good and logs it once, so later calls return 0.0
        // without logging.
        if (this.time == null) {
            this.time = 0.0;
            Log.e(this.getClass().getCanonicalName(), "time is null, set value to default (0)");
        }
        return this.time;
    }


    @Override
    public double getSigma() {
        return this.sigma;
    }


    @Override
    public String toString() {
        return "position (" + this.x + ", " + this.y + ", " + this.z + " @ " + this.time + " sigma " + this.sigma + " latestTimeStamp " + this.latestTime + ")";
    }


    @Override
    public int compareTo(@NotNull Position another) {
        // Distance is the Euclidean length sqrt(x² + y² + z²). So (3, 4, 0), with length 5, sorts
        // before (0, 0, 6), with length 6, whatever their times.
        int cmp = Double.compare(this.length(this), this.length(another));

        if (cmp == 0) {
            // same distance from the origin, compare by time
            if (this.time != null) {
                if (another.getTime() != null) {
                    cmp = Double.compare(this.time, another.getTime());
                } else {
                    // A known own time sorts after a null time from the other position.
                    cmp = 1;
                }
            } else {
                // A null own time counts as 0.0, as getTime() reports it.
                cmp = Double.compare(this.getTime(), another.getTime());
            }
        }

        return cmp;
    }


    /**
     * Reads coordinates through the Position getters, so it works for any Position implementation,
     * this one included.
     */
    private double length(Position position) {
        return Math.sqrt(Math.pow(position.getX(), 2) + Math.pow(position.getY(), 2) + Math.pow(position.getZ(), 2));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // getTime is used rather than the field so that a null time is written as 0.0. writeDouble
        // takes a primitive, and unboxing a null Double would throw.
        dest.writeDouble(this.getTime());
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeDouble(this.z);
        dest.writeDouble(this.latestTime);
        dest.writeDouble(this.sigma);
    }


    public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel source) {
            return new PositionImpl(source);
        }

        @Override
        public Position[] newArray(int size) {
            return new PositionImpl[size];
        }
    };
}
