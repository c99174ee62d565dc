package de.syralio.assist.io.utils;

import android.content.Context;
import android.media.AudioManager;

public interface VolumeListener {
  /**
   * Gives the volume as a fraction of the stream maximum, the AudioManager, that maximum, and
   * whether to adjust silently.
   */
  public void onVolumeChanged(float volume, AudioManager audioManager, int maxVolume, Context context, boolean silent);
}
