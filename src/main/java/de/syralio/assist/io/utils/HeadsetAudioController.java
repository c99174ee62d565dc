/*
 * Reacts to wired headset plug events from a HeadsetBluetoothReceiver that the constructor builds
 * and registers. Below Android M it mutes the music stream on plug and unmutes it on unplug. From
 * M on it leaves the stream alone and sends HEADSET_PLUGGED or HEADSET_UNPLUGGED to the locating
 * service through the given connection.
 */
package de.syralio.assist.io.utils;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import de.syralio.assist.LocatingService;
import de.syralio.assist.LocatingServiceConnection;

public class HeadsetAudioController {
  private AudioManager audioManager;
  private HeadsetBluetoothReceiver headsetReceiver;

  public HeadsetAudioController(Application application, final LocatingServiceConnection connection) {
    audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    headsetReceiver = new HeadsetBluetoothReceiver(application);
    // This replaces the receiver's toast listener. It has to happen before register(), because
    // register dispatches the sticky headset intent at once.
    headsetReceiver.setHeadsetListener(new HeadsetBluetoothReceiver.HeadsetListener() {
      @Override
      public void onHeadsetPlugged() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          connection.sendMessage(LocatingService.Action.HEADSET_PLUGGED);
        }
      }

      @Override
      public void onHeadsetUnplugged() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          connection.sendMessage(LocatingService.Action.HEADSET_UNPLUGGED);
        }
      }
    });

    headsetReceiver.register();
  }

}
