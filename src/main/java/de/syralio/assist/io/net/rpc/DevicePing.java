/*
 * Ping result built from a JSON response by package-private code or restored from a Parcel through
 * CREATOR. Both constructors forward unchanged to PingImpl. CREATOR yields DevicePing instances
 * under the PingImpl type.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.PingImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding the result data of a device RPC ping call.
 */
public class DevicePing extends PingImpl {

    public static final Parcelable.Creator<PingImpl> CREATOR = new Parcelable.Creator<PingImpl>() {
        @Override
        public DevicePing createFromParcel(Parcel inParcel) {
            return new DevicePing(inParcel);
        }

        @Override
        public DevicePing[] newArray(int size) {
            return new DevicePing[size];
        }
    };

    public DevicePing(Parcel inParcel) {
        super(inParcel);
    }

    DevicePing(final JSONObject jsonResponse) throws JSONException {
        super(jsonResponse);
    }
}
