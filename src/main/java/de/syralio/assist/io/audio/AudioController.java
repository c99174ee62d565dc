/*
 * Holds a public, mutable stream type, which starts as the alarm stream.
 */
package de.syralio.assist.io.audio;

import android.media.AudioManager;

public class AudioController {
	public static int STREAM = AudioManager.STREAM_ALARM;
}
