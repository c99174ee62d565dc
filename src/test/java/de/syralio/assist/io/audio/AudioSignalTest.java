/*
 * Builds audio signals and chirp tones and reads back what they write to an AudioTrack through
 * ShadowOutputAudioTrack, which keeps the last written samples and their track. Further tests
 * cover a failed WAV save, which must show up in the "AudioSignal" log. Another test carries a
 * Configuration holding an AudioSignalImpl through a real Parcel and back.
 */
package de.syralio.assist.io.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.Environment;
import android.os.Parcel;

import de.syralio.assist.Configuration;
import de.syralio.assist.Configuration$$Parcelable;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AudioSignalTest {

    @Test
    public void defaultGoldCodeFollowsTheChirpWithSound() {
        // At 48000 Hz the 0.05 s chirp is 2400 samples and the 0.3 s interval is 14400 samples.
        AudioSignalImpl signal = new AudioSignalImpl(18000, 22000, 0.05, 0.3);

        assertTrue(signal.isInitialized());
        assertEquals(48000, signal.getSamplingRate());
        short[] samples = ShadowOutputAudioTrack.lastSamples;
        // The chirp takes 2400 samples, the gold code starts 480 samples (0.01 s) later.
        long goldCodeEnergy = 0;
        // 4800 samples are 0.1 s of gold code, starting just past 2880, where the 480-sample gap
        // ends; the gap itself must be silent.
        for (int i = 2881; i < 2881 + 4800; i++) goldCodeEnergy += Math.abs(samples[i]);
        long gapEnergy = 0;
        for (int i = 2400; i < 2879; i++) gapEnergy += Math.abs(samples[i]);
        assertTrue(goldCodeEnergy > 0);
        assertEquals(0, gapEnergy);
    }

    @Test
    public void loopingAndALongerIntervalKeepTheChirpInTheTrack() {
        AudioSignalImpl signal = new AudioSignalImpl(18000, 22000, 0.05, 0.3);
        short[] period = ShadowOutputAudioTrack.lastSamples;

        signal.enableLooping(true);
        short[] looped = ShadowOutputAudioTrack.lastSamples;
        assertTrue(looped.length >= period.length);
        // Looping must repeat the single period sample for sample.
        for (int i = 0; i < looped.length; i++) assertEquals("sample " + i, period[i % period.length], looped[i]);

        signal.updateInterval(0.5);
        short[] longer = ShadowOutputAudioTrack.lastSamples;
        // A 0.5 s interval at 48000 Hz is 24000 samples; chirp and code stay unchanged at the
        // start, and the padding ends in silence.
        assertEquals(24000, longer.length);
        for (int i = 0; i < period.length; i++) assertEquals("sample " + i, period[i], longer[i]);
        assertEquals(0, longer[longer.length - 1]);
    }

    @Test
    public void chirpToneWithAnIntervalShorterThanItsPulseIsBuilt() {
        // Passes if the constructor does not throw for an interval of 10 shorter than the pulse of
        // 50.
        new ChirpTone(18000, 22000, 50, 10);
    }

    @Test
    public void chirpTaskPlaysItsTone() {
        // run is called directly on this thread, so the track is already playing when it returns.
        new ChirpTask(new ChirpTone(18000, 22000, 50, 100)).run();

        assertEquals(AudioTrack.PLAYSTATE_PLAYING, ShadowOutputAudioTrack.lastTrack.getPlayState());
    }

    @Test
    public void aWavFileThatCannotBeWrittenIsLoggedAsAFailure() throws Exception {
        // A file where the GoldCodes folder should be.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "GoldCodes").createNewFile());

        new AudioSignalImpl(18000, 22000, 0.05, 0.3).saveSignal();

        // The log entry may come after saveSignal returns, so the log is polled every 20 ms for up
        // to 10 s.
        long end = System.nanoTime() + 10_000_000_000L;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AudioSignal");
        while (logs.isEmpty() && System.nanoTime() < end) {
            Thread.sleep(20);
            logs = ShadowLog.getLogsForTag("AudioSignal");
        }
        // There must be exactly one entry, and not one containing "done".
        assertEquals(1, logs.size());
        assertFalse(logs.get(0).msg.contains("done"));
    }

    @Test
    public void configurationSurvivesARealParcel() {
        AudioSignalImpl signal = new AudioSignalImpl(17000, 21000, 0.04, 0.5);
        Configuration configuration = new Configuration("http://lab.local:8080/", 250, signal, "C0FFEE");

        Parcel parcel = Parcel.obtain();
        Parcels.wrap(configuration).writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise reading would start after the data just
        // written.
        parcel.setDataPosition(0);
        Configuration back = Parcels.unwrap(Configuration$$Parcelable.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        assertEquals("http://lab.local:8080/", back.getServerAddress());
        assertEquals("C0FFEE", back.getCookie());
        assertEquals(250, back.getPollInterval());
        AudioSignalImpl read = (AudioSignalImpl) back.getAudioSignal();
        assertEquals(17000, read.getInitialFrequency(), 0);
        assertEquals(21000, read.getFinalFrequency(), 0);
        assertEquals(0.04, read.getPulseDuration(), 0);
        assertEquals(0.5, read.getInterval(), 0);
        // Besides the constructor values, the gold-code fields and the minimum buffer size must
        // match the original.
        assertEquals(signal.getBitsequence(), read.getBitsequence());
        assertEquals(signal.getPhasePerBit(), read.getPhasePerBit());
        assertEquals(signal.getPhaseIntermediate(), read.getPhaseIntermediate(), 0);
        assertEquals(signal.getFrequencyGoldcode(), read.getFrequencyGoldcode(), 0);
        assertEquals(signal.getOffsetGoldcode(), read.getOffsetGoldcode(), 0);
        assertEquals(AudioSignalAccessor.getMinBufferSize(signal), AudioSignalAccessor.getMinBufferSize(read));
    }
}
