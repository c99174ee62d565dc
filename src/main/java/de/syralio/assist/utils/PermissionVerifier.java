package de.syralio.assist.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.HashMap;

/**
 * Verifies that the permissions are available
 */
public class PermissionVerifier {

    /**
     * Request code used when requesting the permissions
     */
    private final static int REQUEST_PERMISSIONS = 1;

    /**
     * Required Permissions that should be verified
     */
    private static String[] PERMISSIONS_COLLECTION = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    /**
     * Verify if the permission was checked and cached
     */
    private static boolean initialized = false;

    /**
     * Cache of the requested permission results
     */
    private static HashMap<String, Boolean> permissions = new HashMap<>(3);

    /**
     * Check if a permission is available from the cached results
     * @param permission
     * @return
     */
    public static boolean hasPermission(String permission) {
        // Returns false before any PermissionVerifier was constructed, and for permissions outside
        // the checked collection.
        if( initialized && permissions.containsKey(permission)) {
            // Reflects the state at construction time only; a grant made later in the request
            // dialog is not seen here.
            return permissions.get(permission);
        }
        return false;
    }

    /**
     * Verifies that all of the permissions collection permissions is granted.
     * Checks over the cache permissions only
     * @return
     */
    public static boolean hasPermissions() {
        // Returns false on the first permission missing from the cache, so it is true only when
        // all three were granted.
        for( String permission : PERMISSIONS_COLLECTION ) {
            if(! hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checking happens before initialized is set, so the cache is filled before hasPermission
     * starts trusting it.
     */
    public PermissionVerifier(Activity activity) {
        verifyPermissions(activity);
        initialized = true;
    }

    /**
     * Run permission requests for this object permission list
     * @param activity
     */
    private void verifyPermissions(Activity activity) {
        boolean allGranted = true;
        for (String permission : PERMISSIONS_COLLECTION) {
            // Every permission is cached, granted or not, so a later lookup never misses a key
            // after construction.
            int permissionResult = ActivityCompat.checkSelfPermission(activity,
                    permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
            permissions.put(permission, permissionResult == PackageManager.PERMISSION_GRANTED);
        }

        // Asks for the whole collection again, including ones already granted, whenever any single
        // one is missing.
        if (! allGranted) {
            ActivityCompat.requestPermissions(activity,
                    PERMISSIONS_COLLECTION,
                    REQUEST_PERMISSIONS
            );
        }
    }


}
