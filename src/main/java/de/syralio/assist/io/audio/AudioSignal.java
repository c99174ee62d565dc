/*
 * Contract for a signal played through an AudioTrack; AudioPlayer calls init with ChirpParams
 * before play whenever isInitialized is false.
 */
package de.syralio.assist.io.audio;

import android.media.AudioTrack;

import de.syralio.assist.data.ChirpParams;

public interface AudioSignal {

    AudioTrack getAudioTrack();

    boolean isPlaying();

    void stop();

    void play(int loops, int offset);

    boolean isInitialized();

    void init(ChirpParams params);

    AudioSignal setAudioListener(AudioListener listener);

    void saveSignal();

    int getTrackLength();

    boolean hasNewParams(ChirpParams params);

    void updateInterval(double interval);
}
