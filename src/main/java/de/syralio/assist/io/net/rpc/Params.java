/*
 * Params result built from a params RPC JSON response by package-private code or restored from a
 * Parcel through CREATOR. All parsing and storage lives in ParamsImpl. CREATOR yields Params
 * instances under the ParamsImpl type.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.ParamsImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding the result data of a params RPC call.
 */
public class Params extends ParamsImpl {

  public static final Parcelable.Creator<ParamsImpl> CREATOR = new Parcelable.Creator<ParamsImpl>() {
    @Override
    public Params createFromParcel(Parcel inParcel) {
      return new Params(inParcel);
    }

    @Override
    public Params[] newArray(int size) {
      return new Params[size];
    }
  };

  public Params(Parcel inParcel) {
    super(inParcel);
  }
  Params(final JSONObject jsonResponse) throws JSONException {
    super(jsonResponse);
  }
}
