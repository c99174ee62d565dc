package de.syralio.assist.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Scans the BLE devices around
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScanner {

    /**
     * Filtering of the addresses of the BLE devices (MAC Address)
     */
    private HashSet<String> addressFilter = new HashSet<>(20);

    /**
     * The scan filters
     */
    private ArrayList<ScanFilter> scanFilters = new ArrayList<>(20);
    /**
     * The scan settings
     */
    ScanSettings scanSettings;
    /**
     * Scan mode used to build scanSettings; kept in step by setScanMode.
     */
    private int scanMode;

    /**
     * Verifies whether the scanning is enabled or not.
     */
    private boolean scanning = false;
    /**
     * Should do debug logging
     */
    private boolean debugLogging = false;
    /**
     * Delays to start to stop the scanning
     */
    long startDelay = 0L,stopDelay = 0L;

    /**
     * Starting to scan
     */
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing when the device has no Bluetooth adapter.
            if (adapter != null) {
                // Falls back to the older adapter scan when the LE scanner is not available, for
                // example when Bluetooth is off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adapter.getBluetoothLeScanner() != null ) {
                    adapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
                } else {
                    // Below Lollipop
                    adapter.startLeScan(leScanCallback);
                }
            }
        }
    };

    /**
     * Stop scanning
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            // Must pick the same path as the start task so the callback that was registered is the
            // one removed.
            if (adapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adapter.getBluetoothLeScanner() != null) {
                    adapter.getBluetoothLeScanner().stopScan(scanCallback);
                } else {
                    // Below Lollipop
                    adapter.stopLeScan(leScanCallback);
                }
            }
        }
    };

    /**
     * Scan callback after starting the scanning
     */
    private ScanCallback scanCallback = new ScanCallback() {
        /**
         * Handles a single scan result
         * @param callbackType
         * @param result
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results without an address are dropped because the address is the key for the rssi
            // samples.
            // A result without a scan record is recorded with no record bytes.
            if(result.getDevice().getAddress() != null){
                onDeviceFound(result.getDevice(),result.getRssi(),result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
            }
        }
    };

    /**
     * Scan callback used when the LE scanner is not available (below LOLLIPOP)
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(device, rssi, scanRecord);
        }
    };

    /**
     * The MAC addresses of the devices that were seen already
     */
    HashSet<String> seenAddresses = new HashSet<>();
    public ArrayList<String> scanRecords = new ArrayList<>();

    private Handler handler;

    BluetoothAdapter adapter;

    /**
     * Rssi (the signal strength of the BLE) collector
     */
    private RssiCollector rssiCollector;

    /**
     * The bluetooth scanner constructor
     */
    public BleScanner() {
        // Tasks run on the main looper, so start and stop scans happen on the UI thread whoever
        // calls them.
        handler = new Handler(Looper.getMainLooper());
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Builds the settings first for the default low latency mode.
        setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
        rssiCollector = new RssiCollector();
    }

    /**
     * Sets the scan mode and rebuilds the scan settings
     * @param scanMode
     */
    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
        scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
    }

    public interface ResultListener {
        void onResult(Map<String, Short> data);
    }

    /**
     * Set the result listener, which receives the average rssi per address
     * @param listener
     */
    public void setResultListener(final ResultListener listener) {
        // Replaces any earlier listener; each batch is turned into one average rssi per address.
        if (rssiCollector != null) {
            rssiCollector.setListener(new RssiCollector.BatchListener() {
                @Override
                public void onBatch(HashMap<String, ArrayList<Short>> buffer) {
                    if (listener != null) {
                        HashMap<String, Short> result = new HashMap<String, Short>();
                        // An int sum, since a short one overflows: for example 300 samples of -120
                        // sum to -36000, below the short range.
                        int total;
                        for(String key : buffer.keySet()) {
                            total = 0;
                            for(Short entry : buffer.get(key)) {
                                total += entry;
                            }
                            // Integer division drops the fraction toward zero, for example -131 /
                            // 2 gives -65.
                            result.put(key, (short) (total / buffer.get(key).size()));
                        }
                        listener.onResult(result);
                    }
                }
            });
        }
    }

    /**
     * Starting to scan the BLE devices
     */
    public void start() {
        // Only logs a warning; the scan still starts without the permission.
        if( ! PermissionVerifier.hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
            Log.w("Bluetooth", "Permission required");
        }
        // Repeated start calls are ignored until stop is called.
        if(scanning) {
            Log.v("BTController","BLE Start was called, but it is already started... Aborting this call");
            return;
        }
        scanning = true;
        // The collector starts right away even though the scan itself can be delayed by
        // startDelay.
        handler.postDelayed(startScanTask, startDelay);
        rssiCollector.start();
    }

    /**
     * This stops the scanner
     */
    public void stop() {
        // Stops the collector first so no batch is delivered after stop.
        rssiCollector.shutdown();
        scanning = false;
        handler.postDelayed(stopScanTask, stopDelay);
    }

    /**
     * Restart the timer without restarting scan
     */
    public void restart() {
        // Only reschedules the sampling timer; the Bluetooth scan keeps running.
        rssiCollector.restart();
    }

    /**
     * Once a device is found this function works
     * @param device
     * @param rssi The strength of the signal
     * @param scanRecord the extracted defined byte code
     */
    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if(this.debugLogging) {
            Log.v("onScanResult", " " + device.getName() + " " + device.getAddress() + " " + rssi );
        }
        // Every result is recorded, but only the first sighting of an address is written to
        // scanRecords.
        recordRssi(device.getAddress(),rssi);

        if(! seenAddresses.contains(device.getAddress())) {
            seenAddresses.add(device.getAddress());
            scanRecords.add(device.getAddress()
                    + "\t" + extractMajor(scanRecord) + "/" + extractMinor(scanRecord)
                    + "\t" + device.getName() + "\n");
        }
    }


    public String extractMajor(byte[] bytes) {
        // Reads the two bytes at offset 25 as the major value.
        return readUnsignedShort(bytes, 25);
    }
    public String extractMinor(byte[] bytes) {
        // Reads the two bytes at offset 27 as the minor value.
        return readUnsignedShort(bytes, 27);
    }

    /**
     * Reads two bytes at the given offset as an unsigned big-endian value
     * @param bytes the scan record
     * @param offset position of the high byte
     * @return the value as text, or an empty string if the record is too short
     */
    private String readUnsignedShort(byte[] bytes, int offset) {
        if (bytes == null || bytes.length < offset + 2) {
            return "";
        }
        // Masks with 0xff so negative bytes become 0 to 255; for example bytes 0x01 0x02 give 258.
        return String.valueOf( (( bytes[offset] & 0xff) * 256 )  +  (( bytes[offset + 1] & 0xff) ) );
    }

    /**
     * Record the signal strength
     * @param address
     * @param rssi
     */
    private void recordRssi(String address, int rssi) {
        // A null collector turns recording into a no-op.
        if(rssiCollector != null){
            rssiCollector.addSample(address, rssi);
        }
    }
}
