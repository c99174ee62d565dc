/*
 * Runs an AudioSignal as a LifecycleTask: the constructor initializes the signal from ChirpParams
 * if needed, run() plays it with the stored loop count and zero offset, and the remaining methods
 * delegate to that signal.
 */
package de.syralio.assist.io.audio;

import android.media.AudioTrack;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.io.LifecycleTask;

import hugo.weaving.DebugLog;

public class AudioPlayer implements LifecycleTask {
    private AudioSignal signal;
    private int loopCount = -1;
    private int playCount = 0;
    private boolean paused = false;

    @DebugLog
    public AudioPlayer(AudioSignal signal, ChirpParams params) {
        // An already initialized signal keeps its earlier parameters even when params differ;
        // hasNewParams lets callers detect that.
        if (!signal.isInitialized()) {
            signal.init(params);
        }
        this.signal = signal;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @Override
    public void run() {
        // Every run logs the calling thread's whole stack at info level.
        StackTraceElement[] stackTraceElements = Thread.currentThread()
                .getStackTrace();
        for (StackTraceElement element : stackTraceElements) {
            Log.i("AudioPlayer", element.toString());
        }
        // A second run while playing logs an error and stops the current playback before starting
        // again.
        if (isPlaying()) {
            Log.e("AudioPlayer", "Audioplayer should not run simultanously");
            this.signal.stop();
        }

        if (!paused) {
            this.signal.play(loopCount, 0);
        }
    }


    public void stop() {
        this.signal.stop();
    }

    public boolean isPlaying() {
        return this.signal.isPlaying();
    }

    public AudioSignal getSignal() {
        return this.signal;
    }

    public void setPlaybackListener(AudioTrack.OnPlaybackPositionUpdateListener listener) {
        // Periodic callbacks are spaced one track length apart.
        getSignal().getAudioTrack().setPositionNotificationPeriod(getSignal().getTrackLength());
        getSignal().getAudioTrack().setPlaybackPositionUpdateListener(listener);

    }

    public boolean hasNewParams(ChirpParams params) {
        return this.signal.hasNewParams(params);
    }

}
