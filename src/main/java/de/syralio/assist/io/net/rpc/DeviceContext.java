/*
 * Concrete DeviceContextImpl that is built from a device context JSON or rebuilt from a Parcel
 * through CREATOR. Both constructors only forward to the superclass. The JSON constructor is
 * package-private, so only this rpc package parses contexts.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.DeviceContextImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class handling a device context.
 */
public class DeviceContext extends DeviceContextImpl {

  public static final Parcelable.Creator<DeviceContextImpl> CREATOR = new Parcelable.Creator<DeviceContextImpl>() {
    @Override
    public DeviceContext createFromParcel(Parcel inParcel) {
      return new DeviceContext(inParcel);
    }

    @Override
    public DeviceContext[] newArray(int size) {
      return new DeviceContext[size];
    }
  };

  DeviceContext(final JSONObject jsonData) throws JSONException {
    super(jsonData);
  }

  private DeviceContext(final Parcel inParcel) {
    super(inParcel);
  }
}
