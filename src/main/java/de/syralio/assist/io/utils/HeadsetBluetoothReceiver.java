/*
 * Turns headset-plug and Bluetooth ACL broadcasts into calls on listener arrays, each holding one
 * slot preset to a listener that shows a toast. The constructor keeps the application context and
 * hooks activity lifecycle callbacks so that a destroyed activity unregisters the receiver.
 * Callers then swap in their headset listener and call register. register subscribes with the
 * headset-plug filter and dispatches the returned sticky intent immediately, so the current plug
 * state is reported once at registration. Bluetooth listeners run only when an ACL intent reaches
 * onReceive.
 */
package de.syralio.assist.io.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class HeadsetBluetoothReceiver extends BroadcastReceiver {
  private static final String logTag = HeadsetBluetoothReceiver.class.getSimpleName();
  private static final IntentFilter headsetPlugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
  private static final IntentFilter aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
  private static final IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
  private Context context;
  /**
   * These are single-slot arrays: setHeadsetListener overwrites slot 0, so only one headset
   * listener is active at a time.
   */
  private HeadsetListener[] headsetListeners;
  private BluetoothListener[] bluetoothListeners;

  public interface HeadsetListener {
    public void onHeadsetPlugged();
    public void onHeadsetUnplugged();
  }

  public interface BluetoothListener {
    public void onConnected();
    public void onDisconnected();
  }

  public HeadsetBluetoothReceiver(Application application) {
    // The application context outlives activities, so it is kept for toasts and for registering
    // and unregistering the receiver.
    this.context = application.getApplicationContext();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
      registerLifecycleCallbacks(application);
    }
    initListeners();
  }

  public HeadsetBluetoothReceiver setHeadsetListener(HeadsetListener headsetListener){
    // Replaces the toast default and returns this for chaining, which lets a caller set the
    // listener and then call register.
    headsetListeners[0] = headsetListener;
    return this;
  }

  private void initListeners() {
    headsetListeners = new HeadsetListener[1];
    headsetListeners[0] = new HeadsetListener() {
      @Override
      public void onHeadsetPlugged() {
        Toast.makeText(context, "HeadSet Plugged!", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onHeadsetUnplugged() {
        Toast.makeText(context, "HeadSet Unplugged!", Toast.LENGTH_SHORT).show();
      }
    };
    bluetoothListeners = new BluetoothListener[1];
    bluetoothListeners[0] = new BluetoothListener(){
      @Override
      public void onConnected() {
        Toast.makeText(context, "BT Connected!", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onDisconnected() {
        Toast.makeText(context, "BT Disconnected", Toast.LENGTH_SHORT).show();
      }
    };
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    dispatchIntent(intent);
  }

  private void dispatchIntent(Intent intent) {
    // registerReceiver returns null when no sticky headset broadcast exists yet, so the dispatch
    // at registration can pass null here.
    if(intent == null){return;}
    switch (intent.getAction()){
      case Intent.ACTION_HEADSET_PLUG:
        // A missing extra gives 3, which matches neither branch, so no listener fires. Only 1
        // (plugged) and 0 (unplugged) dispatch.
        int state = intent.getIntExtra("state", 3);
        if(state == 1){
          for (HeadsetListener listener : this.headsetListeners) {
            listener.onHeadsetPlugged();
          }
        } else if (state == 0) {
          for (HeadsetListener listener : this.headsetListeners) {
            listener.onHeadsetUnplugged();
          }
        }
        break;
      case BluetoothDevice.ACTION_ACL_CONNECTED:
        for (BluetoothListener listener : this.bluetoothListeners) {
          listener.onConnected();
        }
        break;
      case BluetoothDevice.ACTION_ACL_DISCONNECTED:
        for (BluetoothListener listener : this.bluetoothListeners) {
          listener.onDisconnected();
        }
        break;
      default:
        break;
    }
  }

  public HeadsetBluetoothReceiver register() {
    return registerAndDispatch(true);
  }

  public HeadsetBluetoothReceiver registerAndDispatch(boolean dispatch) {
    // The return value is the last sticky ACTION_HEADSET_PLUG broadcast, or null if there is none.
    // Dispatching it reports the present plug state without waiting for a change.
    Intent stickyIntent = this.context.registerReceiver(this, HeadsetBluetoothReceiver.headsetPlugFilter);
    if(dispatch) {
      this.dispatchIntent(stickyIntent);
    }
    return this;
  }

  private void unregister() {
    // Unregistering a receiver that is not registered throws IllegalArgumentException. It is
    // swallowed here, so every activity destruction after the first passes quietly.
    try {
      this.context.unregisterReceiver(this);
      Log.v(logTag, "Unregister self");
    }catch(IllegalArgumentException ex){
      // ignore
    }
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void registerLifecycleCallbacks(Application application) {
    // registerActivityLifecycleCallbacks exists only from API 14, which is why the version check
    // guards it.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
      application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
          // Any activity being destroyed unregisters the receiver, even if other activities
          // remain.
          unregister();
        }
      });
    }
  }

}
