/*
 * Position read from a device context JSON. The superclass parses the base fields, then
 * getLocationFromJSON requires senderGUID and three velocity components, logging and rethrowing if
 * any is missing. userID, cellID and locationID are never filled from JSON, so they stay null or 0
 * there, yet they still travel through the parcel. Positions order by time, and isValid accepts
 * only a positive sender GUID.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Position;
import de.syralio.assist.io.net.rpc.result.PositionImpl;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to unpack a position from a device context JSON.
 */
public class DevicePosition extends PositionImpl {

  /** Parcelable creator object. */
  public static final Parcelable.Creator<PositionImpl> CREATOR = new Parcelable.Creator<PositionImpl>() {
    @Override
    public DevicePosition createFromParcel(Parcel inParcel) {
      return new DevicePosition(inParcel);
    }

    @Override
    public DevicePosition[] newArray(int size) {
      return new DevicePosition[size];
    }
  };

  private String cellID;
  private double velocityX, velocityY, velocityZ;
  private int userGUID;
  private long locationID;

  private String userID;

  DevicePosition(final JSONObject jsonDeviceContext) throws JSONException {
    super(jsonDeviceContext);
    getLocationFromJSON(jsonDeviceContext);
  }

  @Override
  public String toString() {
    return "sender " + userGUID + " at " + super.toString() + "with velocity (" + velocityX + ", " + velocityY + ", "+velocityZ+")";
  }

  /**
   * Ordered by time; equal times compare as 0.
   */
  @Override
  public int compareTo(@NotNull Position otherLocation) {
    if (getTime() > otherLocation.getTime())
      return 1;
    else if (getTime() < otherLocation.getTime())
      return -1;
    else
      return 0;
  }

  /**
   * constructor from Parcel
   * @param inParcel: parcel as written to by writeToParcel
   */
  private DevicePosition(final Parcel inParcel) {
    super(inParcel);
    // Reads must follow exactly the order that writeToParcel uses after the superclass fields:
    // userID, cellID, userGUID, locationID, then velocities X, Y and Z. Any mismatch shifts every
    // later value.
    userID = inParcel.readString();
    cellID = inParcel.readString();
    userGUID = inParcel.readInt();
    locationID = inParcel.readLong();
    velocityX = inParcel.readDouble();
    velocityY = inParcel.readDouble();
    velocityZ = inParcel.readDouble();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(userID);
    dest.writeString(cellID);
    dest.writeInt(userGUID);
    dest.writeLong(locationID);
    dest.writeDouble(velocityX);
    dest.writeDouble(velocityY);
    dest.writeDouble(velocityZ);
  }

  protected boolean isValid() {
    return userGUID > 0;
  }

  private void getLocationFromJSON(JSONObject jsonDeviceContext) throws JSONException {
    try {
      // getInt and getDouble throw for a missing key or a non-numeric value, so the constructor
      // fails at the first such key.
      userGUID = jsonDeviceContext.getInt("senderGUID");
      velocityX = jsonDeviceContext.getDouble("velocityX");
      velocityY = jsonDeviceContext.getDouble("velocityY");
      velocityZ = jsonDeviceContext.getDouble("velocityZ");
    } catch (JSONException e) {
      Log.e(this.getClass().getCanonicalName(), "Could not parse location: " + jsonDeviceContext, e);
      throw e;
    }
  }
}
