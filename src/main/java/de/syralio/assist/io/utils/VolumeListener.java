package de.syralio.assist.io.utils;

import android.content.Context;
import android.media.AudioManager;

public interface VolumeListener {
  /**
   * Gives the new volume as a float together with the stream and its AudioManager.
   */
  public void onVolumeChanged(float volumeDouble, AudioManager audioManager, int streamType, Context context, boolean selectedStream);
}
