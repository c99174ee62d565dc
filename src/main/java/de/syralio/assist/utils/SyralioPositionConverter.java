package de.syralio.assist.utils;

import android.location.Location;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Calculates lat / lng to x/y and x/y to lat/lng
 */
public class SyralioPositionConverter {




    private boolean initialized = false;

    /**
     * Azimuth from north in radians
     */
    private double angle;
    private double distance;
    private double[] result = new double[2];
    private double latitude;
    private double longitude;
    private double latInRadians;
    private double sinDistCosLat;
    private double scale = 1.0;
    private Location origin = new Location("SyralioProvider");
    private Location position = new Location("SyralioProvider");

    public SyralioPositionConverter() {

    }
    /**
     * Sets the origin at once, so the converter is initialized and getLatLng will not throw.
     */
    public SyralioPositionConverter(double originLatitude, double originLongitude) {
        this.setOrigin(originLatitude, originLongitude);
    }
    private double originLatitude;

    /**
     * Calling this is the only way to mark the converter initialized.
     */
    public SyralioPositionConverter setOrigin(double originLatitude, double originLongitude) {
        this.originLatitude = originLatitude;
        this.originLongitude = originLongitude;
        initialized = true;
        return this;
    }

    private double originLongitude;

    private static final double EQUATORIAL_RADIUS = 6378137.0;
    private static final double piHalf = Math.PI / 2.0;

    /**
     * Defines the ratio that the X/Y coordinates are multiplied by.
     * For example, if you wanted to scale result up tenfold, you would set this to 10.0
     * @param newScale
     * @return
     */
    public SyralioPositionConverter setScale(double newScale) {
        // Values below 1.0 are clamped to 1.0 with an error log, so the scale can only enlarge
        // results.
        if(newScale < 1.0) {
            Log.e(getClass().getSimpleName(), "ERROR, scale can not be smaller than 1.0");
            newScale = 1.0;
        }
        this.scale = newScale;
        return this;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Convert the x/y coordinates provided into latitude and longitude
     * based on the origin that Syralio provides and returns it in that order
     * @param x
     * @param y
     * @return - [latitude, longitude]
     */
    public double[] getLatLng(double x, double y) throws ExceptionInInitializerError {
        // Uses the stored origin; if no origin was set this throws from the overload.
        return getLatLng(x, y, this.originLatitude, originLongitude);
    }

    /**
     * Convert the x/y coordinates provided into latitude and longitude
     * based on the provided new origin and returns it in that order
     * @param x
     * @param y
     * @param originLatitude
     * @param originLongitude
     * @return
     */
    public double[] getLatLng(double x, double y, double originLatitude, double originLongitude) throws ExceptionInInitializerError {
        // Checks the stored flag even when an explicit origin is passed.
        if(!initialized) {
            throw new ExceptionInInitializerError("Origin is not set");
        }
        // getXY multiplies by the scale, so it is divided out here.
        x /= scale;
        y /= scale;
        // Distance in the same unit as x and y; travel divides it by the earth radius to get an
        // angle in radians.
        distance = Math.sqrt(x*x + y*y);
        // Bearing measured from north; for example x = 0, y = 10 gives atan2(10, 0) - pi/2 = 0,
        // pointing north.
        angle = Math.atan2(y, -x) - piHalf;
        return travel(originLatitude, originLongitude);
    }

    /**
     * Spherical destination formula; it writes into the shared result array, so a caller keeping
     * the result must copy it before the next call.
     */
    private double[] travel(double latitude, double longitude) {
        latInRadians = Math.toRadians(latitude);
        // Turns the distance in meters into an arc angle in radians.
        distance /= EQUATORIAL_RADIUS;

        sinDistCosLat = Math.sin(distance) * Math.cos(latInRadians);

        this.latitude = Math.asin(Math.sin(latInRadians) * Math.cos(distance) + sinDistCosLat * Math.cos(angle));

        // Adds the longitude offset in radians; the result is not wrapped back to the range -180
        // to 180.
        this.longitude = Math.toRadians(longitude) + Math.atan2(Math.sin(angle)*sinDistCosLat,
                Math.cos(distance) - Math.sin(latInRadians) * Math.sin(this.latitude));

        result[0] = Math.toDegrees(this.latitude);
        result[1] = Math.toDegrees(this.longitude);
        return result;
    }

    /**
     * Calculates the relative positioning between two latitude / longitude points referencing the DEFINED ORIGIN
     * @param latitude
     * @param longitude
     * @return a tuple - [x, y]
     */
    public double[] getXY(double latitude, double longitude) {
        // Reuses the two Location objects on every call, so this method is not safe to call from
        // several threads.
        origin.setAccuracy(0.001f);
        origin.setBearing(0.0f);
        origin.setLatitude(originLatitude);
        origin.setLongitude(originLongitude);
        position.setAccuracy(0.001f);
        position.setBearing(0.0f);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        // Location gives the distance in meters and the initial bearing in degrees east of north.
        double dist = origin.distanceTo(position);
        double bearing = origin.bearingTo(position);

        // Bearing 0 is north, so x is the eastward part and y the northward part of the distance,
        // as getLatLng takes them.
        double x = dist * Math.sin(Math.toRadians(bearing));
        double y = dist * Math.cos(Math.toRadians(bearing));
        // Rounds to three decimals, that is to the millimeter, before the scale is applied.
        x = new BigDecimal(x).setScale(3, RoundingMode.HALF_UP).doubleValue();
        y = new BigDecimal(y).setScale(3, RoundingMode.HALF_UP).doubleValue();
        Log.v(getClass().getSimpleName(),"Position: " + x + " " + y);
        return new double[] {x * scale ,y * scale};
    }

    /**
     * Creates a list sized for the given latitude / longitude points; the points are not converted
     * @param points
     * @return an empty list of DOUBLE ARRAY
     */
    public List<double[]> getXYAll(List<double[]> points) {
        // The list is sized to the input, but no points are added, so it is returned empty.
        List<double[]> xyPoints = new ArrayList<double[]>(points.size());



        return xyPoints;
    }

}
