package de.syralio.assist.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes the Logged file
 */

public class FileLogWriter {

    private String fileUri;

    /**
     * Set by createFile; null until the first write.
     */
    protected File file = null;
    private PermissionRequester permissionRequester = null;

    /**
     * Requests the external storage permission for an activity.
     */
    public class PermissionRequester {
        private Activity activity;

        /**
         * Determines whether or not we can write on the external storage.
         * If not, it will request the permission and show a popup to the user
         * with a rationale if needed.
         */
        private void checkAndRequest() {
            // Does nothing when the permission is already granted.
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Permission to write the external storage is missing.
                Log.i("filewriter", "Permission to record denied");

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show a dialog with rationale.
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(activity.getApplicationContext());
                    builder.setMessage("Permission to access the external is required for this app to log debug information.")
                            .setTitle("Permission required");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Log.i("filewriter","Clicked");
                            requestPermission();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // No explanation needed, we can request the permission.
                    requestPermission();
                }
            }
        }

        /**
         * Requests permission to access external data from the user.
         */
        protected void requestPermission() {
            // Request code 101 identifies this request in the activity's permission result.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
        }
    }

    /**
     * Extra steps for building a FileLogWriter from another class.
     */
    public static class Builder {
        private final Context context;

        private String label = "";
        private String fileName = "";
        private String pathName = "";
        /**
         * Associates the builder with the specified context.
         * @param context
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Sets the file name
         * @param name
         * @return
         */
        public Builder setFileName(String name) {
            this.fileName = name;
            return this;
        }

        /**
         * Sets the path for the file to be written in, relative to the
         * external storage directory.
         * @param path
         * @return
         */
        public Builder setPathName(String path) {
            this.pathName = path;
            return this;
        }
        public FileLogWriter build() {
            return new FileLogWriter(this);
        }
    }

    /**
     * The context this writer belongs to.
     */
    private Context context;

    /**
     * Protected Directory and file label.
     */
    protected String fileName = "", pathName = "";


    /**
     * The requester field is still null at this point, so no permission check runs while building.
     */
    public FileLogWriter(Builder builder) {
        this.context = builder.context;
        this.fileName = builder.fileName;
        this.pathName = builder.pathName;

        if (permissionRequester != null) {
            permissionRequester.checkAndRequest();
        }
    }

    public void setPermissionRequester(PermissionRequester pr) {
        this.permissionRequester = pr;
    }

    protected BufferedWriter initWriter(String path) {
        return initWriter(path, pathName);
    }

    /**
     * Opens in append mode; returns null if the file cannot be opened, and callers must check for
     * that.
     */
    protected BufferedWriter initWriter(String path, String pathName) {
        FileWriter fwOut;
        BufferedWriter br = null;
        try {
            file = createFile(path, pathName);
            fwOut = new FileWriter(file, true);
            br = new BufferedWriter(fwOut);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return br;
    }

    /**
     * Creates the file based on the file name
     *
     * @param path
     */
    private File createFile(String path, String pathName) {
        // The directory is taken relative to the external storage root.
        File extDirectory = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), pathName);

        File file = new File(extDirectory, path);

        try {
            // The permission calls only run when the directory is newly created.
            if (!extDirectory.exists()) {
                extDirectory.mkdirs();
                extDirectory.setExecutable(true);
                extDirectory.setReadable(true);
                extDirectory.setWritable(true);
            }
            // Does nothing if the file exists; an IOException is only printed and the file is
            // still returned.
            file.createNewFile();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        // Let the media scanner know about the file.
        Uri uri = Uri.fromFile(file);
        fileUri = file.getAbsolutePath();
        // Tells the media scanner about the file so it shows up to other apps.
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(uri);
        context.sendBroadcast(scanFileIntent);
        return file;
    }

    public void writeFileFromList(ArrayList<String> data) {
        try {
            // Each call reopens the file and appends, so repeated calls add to the same file.
            BufferedWriter bw = initWriter(fileName, pathName);
            if (bw == null) return;
            for (int i = 0; i < data.size(); i++) {
                bw.append(data.get(i));
            }
            bw.flush();
            bw.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        // Also runs after a failed write; it uses file, which is set whenever initWriter was
        // reached.
        makeFileVisibleOnDisk();
    }

    public void writeFile(String data) {
        try {
            BufferedWriter bw = initWriter(fileName, pathName);
            if (bw == null) return;
            bw.append(data);
            bw.flush();
            bw.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        makeFileVisibleOnDisk();
    }

    /**
     * Get file URI
     */
    public String getFileUri() {
        return fileUri;
    }

    /**
     * Gets the total size of the file in KB
     * Returns 0 if the file doesn't exist.
     * @return
     */

    public float getFileSize() {
        // Integer division truncates to whole kilobytes, for example 2047 bytes gives 1.0.
        return (file != null) ? (file.length() / 1024) : (0);
    }

    /**
     * Gets the File object associated with this writer.
     * Returns null if there is none.
     * @return
     */
    public File getFile() {
        return (file != null) ? file : null;
    }

    /**
     * Makes the associated file visible on the device, such
     * as on a file manager application.
     */
    private void makeFileVisibleOnDisk() {
        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
    }
}
