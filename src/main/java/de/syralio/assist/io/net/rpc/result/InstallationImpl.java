/*
 * Reads an installation's description from a context JSON: its name, geographic origin, a camera
 * perspective and the parameters of a map overlay, all nested under the "installation" key.
 * Everything is parsed once in the constructor and the getters return the parsed values. The
 * MapParams and CameraPerspective objects are null unless their sections were present. Parse
 * errors are printed and swallowed, so a partly read installation keeps whatever was set before
 * the failure.
 */
package de.syralio.assist.io.net.rpc.result;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallationImpl {
    private String name;
    private double lat;
    private double lng;
    private CameraPerspective camera;
    private MapParams mapParams;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public MapParams getMapParams() {
        return mapParams;
    }

    public CameraPerspective getCameraPerspective() {
        return camera;
    }

    public InstallationImpl(JSONObject context) {
        // A null context, or one without "installation", leaves every field at its default: null
        // name and objects, and 0.0 coordinates.
        if (context == null) return;
        boolean hasInstallation = context.has("installation");
        try {
            if (hasInstallation) {
                JSONObject installation = context.getJSONObject("installation");
                if (installation.has("name")) {
                    name = installation.getString("name");
                    Log.v(this.getClass().getSimpleName(), "System in " + name);
                }
                // Origin coordinates are taken only when both lat and lng exist; otherwise both
                // stay 0.0.
                if (installation.has("origin") && installation.getJSONObject("origin").has("lat") && installation.getJSONObject("origin").has("lng")) {
                    try {
                        lat = installation.getJSONObject("origin").getDouble("lat");
                        lng = installation.getJSONObject("origin").getDouble("lng");
                    } catch (NumberFormatException n) {
                        Log.v(this.getClass().getSimpleName(), n.getLocalizedMessage());
                    }
                }
                if (installation.has("camera")) {
                    JSONObject cameraPerspective = installation.getJSONObject("camera");
                    // The object is assigned before zoom and bearing are read, so if either is
                    // missing the exception leaves behind a camera with zero values. The camera's
                    // own origin is optional.
                    camera = new CameraPerspective();
                    camera.zoom = cameraPerspective.getDouble("zoom");
                    camera.bearing = cameraPerspective.getDouble("bearing");
                    if (cameraPerspective.has("origin")) {
                        JSONObject origin = cameraPerspective.getJSONObject("origin");
                        camera.lat = origin.getDouble("lat");
                        camera.lng = origin.getDouble("lng");
                    }
                }
                if (installation.has("map")) {
                    JSONObject params = installation.getJSONObject("map");
                    // Every sub-key of "map" is optional. A missing "scale" leaves width and
                    // height at 0.0, and a missing "rotation" keeps 0.0. Inside "origin" and
                    // "scale" both values are required, and a missing one ends parsing through the
                    // catch below.
                    mapParams = new MapParams();
                    if (params.has("origin")) {
                        JSONObject origin = params.getJSONObject("origin");
                        mapParams.lat = origin.getDouble("lat");
                        mapParams.lng = origin.getDouble("lng");
                    }
                    if (params.has("scale")) {
                        JSONObject scale = params.getJSONObject("scale");
                        mapParams.scaleWidth = scale.getDouble("width");
                        mapParams.scaleHeight = scale.getDouble("height");
                    }
                    if (params.has("rotation")) mapParams.rotation = params.getDouble("rotation");
                    if (params.has("URL")) mapParams.fileURL = params.getString("URL");
                }
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * An inner (non-static) class, so each instance is tied to an enclosing InstallationImpl. The
     * setters return this for chaining.
     */
    public class MapParams {
        public double lat, lng;
        public double scaleWidth;
        public double scaleHeight;
        public String fileURL;
        public double rotation = 0.0;

        public MapParams setOrigin(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
            return this;
        }

        public MapParams setScaleWidth(double width) {
            this.scaleWidth = width;
            return this;
        }

        public MapParams setScaleHeight(double height) {
            this.scaleHeight = height;
            return this;
        }

        public MapParams setFileURL(String URL) {
            this.fileURL = URL;
            return this;
        }

        public MapParams setRotation(double rotation) {
            this.rotation = rotation;
            return this;
        }

    }

    /**
     * An inner class like MapParams. Without a "camera" section in the JSON it is never created;
     * when created, its fields start at 0.0.
     */
    public class CameraPerspective {
        public double lat, lng;
        public double zoom;
        public double bearing;

        public CameraPerspective setOrigin(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
            return this;
        }

        public CameraPerspective setZoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPerspective setBearing(double bearing) {
            this.bearing = bearing;
            return this;
        }

    }
}
