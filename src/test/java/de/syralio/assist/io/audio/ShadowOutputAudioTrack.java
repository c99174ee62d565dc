package de.syralio.assist.io.audio;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack reports no output rate and takes no short samples, so a static track
 * never gets ready. This one reports 48000 Hz and accepts the samples, keeping the last ones and
 * their track.
 */
@Implements(AudioTrack.class)
public class ShadowOutputAudioTrack extends ShadowAudioTrack {
    /**
     * Volatile so that a write from another thread is seen by the test.
     */
    public static volatile short[] lastSamples;
    public static volatile AudioTrack lastTrack;

    @RealObject
    private AudioTrack track;

    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        // Matches the 48000 Hz the tests expect from getSamplingRate.
        return 48000;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        // Copies the written range so that later reuse of the caller's buffer doesn't change what
        // the test sees. Returning the full size reports every sample as written.
        lastSamples = java.util.Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts);
        lastTrack = track;
        return sizeInShorts;
    }
}
