/*
 * Holds process-wide feature switches as public mutable fields on one lazily created instance
 * reached through getInstance. Other code reads them directly; for example, ServiceListener reads
 * FUSION_ENABLED when it enables fusion.
 */
package de.syralio.assist;

import de.syralio.assist.utils.BleSettings;

/**
 *
 * Module switches
 */

public class LocatingServiceSettings {
    public boolean AUTO_STOP_ON_ERROR = false;
    public boolean Show_Server_Unreachable_Dialog = false;
    public boolean FUSION_ENABLED = false;
    public boolean USE_ID_ONE = false;
    public boolean IS_DEBUG = false;
    public boolean LOG_ENABLED = false;
    public boolean HANDLE_TIMEOUT = true;
    public String RPCPwd = "";
    private static volatile LocatingServiceSettings instance;
    private BleSettings bleSettings = new BleSettings();
    private LocatingServiceSettings() {
    }


    public BleSettings getBleSettings() {
        return this.bleSettings;
    }

    /**
     * Double-checked locking. The volatile field publishes only a fully constructed instance, and
     * the local copy saves a second volatile read on the fast path.
     */
    public static LocatingServiceSettings getInstance(){
        LocatingServiceSettings localInstance = instance;
        if (localInstance == null) {
            synchronized (LocatingServiceSettings.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new LocatingServiceSettings();
                }
            }
        }
        return localInstance;
    }

}
