package de.syralio.assist.utils;

import android.bluetooth.le.ScanSettings;

/**
 * Changing Settings for the BLE
 */
public class BleSettings {
    /**
     * The interval of scanning
     */
    int interval = 1000;

    /**
     * Verifies if the BLE is enabled
     */
    boolean enabled = false;

    /**
     * The scanning mode
     */
    int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

    public BleSettings() {
    }

    /**
     * Setters return this so calls can be chained; the interval is used as a period in
     * milliseconds by the sampling task.
     */
    public BleSettings setInterval( int interval ) {
        this.interval = interval;
        return this;
    }

    public int getInterval() {
        return interval;
    }

    public BleSettings setEnabled( boolean enabled ) {
        this.enabled = enabled;
        return this;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Expects one of the ScanSettings scan mode constants.
     */
    public BleSettings setScanMode( int scanMode ) {
        this.scanMode = scanMode;
        return this;
    }

    public int getScanMode() {
        return scanMode;
    }


}
