/*
 * Computes the point reached by travelling a given distance from a fixed reference latitude and
 * longitude along a fixed bearing, using the spherical destination-point formula with the
 * equatorial radius as the sphere's radius. The constructor stores the reference values in static
 * fields, so every instance shares whichever reference was set last. destinationPoint returns one
 * shared position object that each call overwrites.
 */
package de.syralio.assist;

import de.syralio.assist.data.Position;
import de.syralio.assist.io.net.rpc.result.PositionImpl;

public class LatLongConverter {

    public final static double EQUATORIAL_RADIUS = 6378137;

    /**
     * Static, so constructing a second converter replaces the reference used by every existing
     * instance.
     */
    private static double
            REFERENCE_LATITUDE,
            REFERENCE_LONGITUDE,
            REFERENCE_ROTATION;

    private static PositionImpl position;

    public LatLongConverter(double reference_latitude, double reference_longitude,
                            double reference_rotation) {
        REFERENCE_LATITUDE = reference_latitude;
        REFERENCE_LONGITUDE = reference_longitude;
        REFERENCE_ROTATION = reference_rotation;

        //Let's just reuse this object. Also not thread safe.
        position = new PositionImpl(0d,0d, 0d);
    }

    public Position destinationPoint( double distance){
        // Point reached from the reference point after the given distance along the reference bearing.

        double bearing = Math.toRadians( REFERENCE_ROTATION );

        // The angle in radians that the distance subtends at the sphere's centre, so distance must
        // use the radius's unit; a distance equal to EQUATORIAL_RADIUS gives 1 radian.
        double angularDistance = distance / EQUATORIAL_RADIUS;

        double latitude = Math.toRadians( REFERENCE_LATITUDE );
        double longitude = Math.toRadians( REFERENCE_LONGITUDE );

        // Example: from latitude 0 with bearing 0 and 1 radian of travel, this is asin(cos 0 × sin
        // 1 × cos 0) = 1 radian, about 57.3 degrees north.
        double finalLatitude = Math.asin(
                Math.sin(latitude) * Math.cos(angularDistance)
                        + Math.cos(latitude)
                        * Math.sin(angularDistance)
                        * Math.cos(bearing)
        );

        // In the same example sin(bearing) is 0, so atan2 returns 0 and the longitude is
        // unchanged.
        double finalLongitude = longitude + Math.atan2(
                Math.sin(bearing)
                        * Math.sin(angularDistance)
                        * Math.cos(latitude),
                Math.cos(angularDistance)
                        - Math.sin(latitude)
                        * Math.sin(finalLatitude)
        );

        // X receives the latitude and Y the longitude, both in degrees.
        position.setX( Math.toDegrees(finalLatitude) );
        position.setY(Math.toDegrees(finalLongitude));

        return position;
    }
}
