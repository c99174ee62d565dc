/*
 * Callback interface with hooks for playback start and stop.
 */
package de.syralio.assist.io.audio;

public interface AudioListener
{
	public void onStart();

	public void onStop();
}
