/*
 * Holds the parameters of a chirp: length, start and end frequency, interval, a modulation code
 * and nested modulation parameters. It is filled either from a JSON object, where errors are
 * logged rather than thrown, or from a Parcel, and writeToParcel keeps the field order the Parcel
 * constructor reads. isCompatibleWith checks whether two parameter sets match in timing and
 * frequency range.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.ModulationParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ChirpParamImpl implements ChirpParams {
    private double length;
    private int frequencyBegin;
    private int frequencyEnd;
    private double interval;
    private int modulation;
    private ModulationParams modulationParams;

    /**
     * The five scalar keys are read in order, and a failure stops the outer block. Fields after
     * the bad key keep their default of 0, while earlier ones keep their parsed values. A missing
     * or malformed "modulationParams" is caught on its own, which leaves modulationParams null
     * with all scalars set. No JSONException escapes the constructor.
     */
    public ChirpParamImpl(JSONObject chirpParams) {
        try {
            this.length = chirpParams.getDouble("length");
            this.frequencyBegin = chirpParams.getInt("frequencyBegin");
            this.frequencyEnd = chirpParams.getInt("frequencyEnd");
            this.interval = chirpParams.getDouble("interval");
            this.modulation = chirpParams.getInt("modulation");
            try {
                this.modulationParams = new ModulationParamImpl(chirpParams.getJSONObject("modulationParams"));
            } catch (JSONException e) {
                Log.e(getClass().getCanonicalName(), "Could not parse chirp params: " + chirpParams, e);
            }
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse Chirpparamimpl: " + chirpParams, e);
        }
    }

    public ChirpParamImpl(Parcel in) {
        this.length = in.readDouble();
        this.frequencyBegin = in.readInt();
        this.frequencyEnd = in.readInt();
        this.interval = in.readDouble();
        this.modulation = in.readInt();
        // Read with the class loader of ModulationParams, matching the writeParcelable call at the
        // end of writeToParcel.
        this.modulationParams = in.readParcelable(ModulationParams.class.getClassLoader());
    }

    @Override
    public String toString() {
        return "ChirpParamImpl: " + "length " + length + " frequencyStart " + frequencyBegin + " frequencyEnd " + frequencyEnd +
                " interval " + interval + " modulation " +modulation ;
    }

    @Override
    public double getLength() {
        return length;
    }

    @Override
    public int getFrequencyBegin() {
        return frequencyBegin;
    }

    @Override
    public int getFrequencyEnd() {
        return frequencyEnd;
    }

    @Override
    public double getInterval() {
        return interval;
    }

    @Override
    public int getModulation() {
        return modulation;
    }

    @Override
    public ModulationParams getModulationParams() {
        return modulationParams;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.length);
        dest.writeInt(this.frequencyBegin);
        dest.writeInt(this.frequencyEnd);
        dest.writeDouble(this.interval);
        dest.writeInt(this.modulation);
        dest.writeParcelable(this.modulationParams,flags);
    }

    public static final Parcelable.Creator<ChirpParams> CREATOR = new Parcelable.Creator<ChirpParams>() {
        public ChirpParams createFromParcel(Parcel in) {
            return new ChirpParamImpl(in);
        }
        public ChirpParams[] newArray(int size) {
            return new ChirpParamImpl[size];
        }
    };

    /**
     * Compares the four fields exposed through the getters.
     */
    @Override
    public boolean isCompatibleWith(ChirpParams chirpParams) {
        // Modulation and its parameters are ignored, and the doubles are compared exactly, so a
        // length of 0.05 matches only 0.05 and not 0.0500001. A null argument gives false.
        return chirpParams != null &&
                chirpParams.getFrequencyBegin() == frequencyBegin &&
                chirpParams.getFrequencyEnd() == frequencyEnd &&
                chirpParams.getLength() == length &&
                chirpParams.getInterval() == interval;
    }
}
