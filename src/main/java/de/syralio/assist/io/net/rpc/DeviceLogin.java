/*
 * Login result built from JSON by package-private code or restored from a Parcel through CREATOR.
 * Both constructors forward unchanged to LoginImpl. CREATOR returns DeviceLogin instances even
 * though it is typed for LoginImpl.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.LoginImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding the result data of a device RPC login call.
 */
public class DeviceLogin extends LoginImpl {

  public static final Parcelable.Creator<LoginImpl> CREATOR = new Parcelable.Creator<LoginImpl>() {
    @Override
    public DeviceLogin createFromParcel(Parcel source) {
      return new DeviceLogin(source);
    }

    @Override
    public DeviceLogin[] newArray(int size) {
      return new DeviceLogin[size];
    }
  };

  public DeviceLogin(Parcel in) {
    super(in);
  }

  DeviceLogin(final JSONObject jsonData) throws JSONException {
    super(jsonData);
  }
}
