/*
 * Wraps the server's reply about a device: a status code, an optional belief and an optional
 * extension object. It is built from JSON, either at construction or by calling parseJson on an
 * empty instance, or restored from a Parcel. Only status and belief are written to the Parcel, so
 * extension is null on a recreated copy. Contexts are ordered by the belief time of their beliefs.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceContextImpl implements DeviceContext {
    private int status;
    private BeliefImpl belief;
    private JSONObject extension;

    public DeviceContextImpl(Parcel in) {
        this.status = in.readInt();
        this.belief = in.readParcelable(BeliefImpl.class.getClassLoader());
    }

    public DeviceContextImpl() {
    }

    public DeviceContextImpl(JSONObject deviceContext) throws JSONException {
        parseJson(deviceContext);
    }

    /**
     * Status is required and its absence throws; belief and extension are read only when present.
     * A field whose key is absent keeps its earlier value, so reusing an instance can keep an old
     * belief. Returns this for chaining after the no-arg constructor.
     */
    public DeviceContextImpl parseJson(JSONObject deviceContext) throws JSONException {
        try {
            this.status = deviceContext.getInt("status");
            if (deviceContext.has("belief") && (deviceContext.getJSONObject("belief") != null))
                this.belief = new BeliefImpl(deviceContext.getJSONObject("belief"));
            if (deviceContext.has("extension") && (deviceContext.getJSONObject("extension") != null))
                this.extension = deviceContext.getJSONObject("extension");
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse context: " + deviceContext, e);
            throw e;
        }
        return this;
    }

    @Override
    public int getStatus() {
        return this.status;
    }

    @Override
    public BeliefImpl getBelief() {
        return this.belief;
    }

    public JSONObject getExtension() {
        return extension;
    }
    @Override
    public Position getPosition() {
        return this.belief != null ? belief.getPosition () : null;
    }

    @Override
    public boolean isValid() {
        // Status 0 marks a valid context; any other code is invalid.
        return this.getStatus() == 0;
    }
    @Override
    public String toString() {
        return "context ( status " + status + ", " + belief + ")";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeParcelable(this.belief,flags);
    }

    public static final Parcelable.Creator<DeviceContext> CREATOR = new Parcelable.Creator<DeviceContext>() {
        public DeviceContext createFromParcel(Parcel in) {
            return new DeviceContextImpl(in);
        }
        public DeviceContext[] newArray(int size) {
            return new DeviceContextImpl[size];
        }
    };

    @Override
    public int compareTo(@NotNull DeviceContext o) {
        return this.compareWith(o);
    }

    /**
     * Orders contexts by belief time; a context without a belief counts as time 0.
     */
    public int compareWith(@NotNull DeviceContext context) {
        // For example, a context with belief time 12.5 compared with one lacking a belief gives
        // Double.compare(12.5, 0) = 1, so it sorts after.
        return Double.compare(belief != null ? belief.getBeliefTime() : 0,
                context.getBelief() != null ? context.getBelief().getBeliefTime() : 0);
    }
}
