/*
 * Lets SingleChirpParamsImpl be built from a JSON result inside this package and restored from a
 * Parcel, with CREATOR rebuilding SingleChirp instances.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.SingleChirpParamsImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleChirp extends SingleChirpParamsImpl {

    SingleChirp(JSONObject result) throws JSONException {
        super(result);
    }


    /**
     * Declared with the superclass type, yet it creates SingleChirp objects and SingleChirp
     * arrays.
     */
    public static final Parcelable.Creator<SingleChirpParamsImpl> CREATOR = new Parcelable.Creator<SingleChirpParamsImpl>() {
        public SingleChirp createFromParcel(Parcel in) {
            return new SingleChirp(in);
        }

        public SingleChirp[] newArray(int size) {
            return new SingleChirp[size];
        }
    };

    private SingleChirp(Parcel in) { super(in);}
}
