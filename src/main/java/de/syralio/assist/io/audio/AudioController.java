package de.syralio.assist.io.audio;

public class AudioController {
	/**
	 * Public and not final, so any code can change the stream used.
	 */
	public static int STREAM = 4;
}
