/*
 * Builds an audio chirp signal, optionally followed by a gold code burst, as 16-bit mono PCM
 * samples and loads them into a static-mode AudioTrack for looped playback. The constructor or
 * init(ChirpParams) leads to the private init, which makes fresh tone and gold code generators and
 * calls create. create picks the sampling rate, generates the chirp, places the gold code after it
 * and hands the buffer to buildAudioTrack. play, stop and pause drive that track. setParams,
 * updateParams and hasNewParams compare incoming values with the stored ones and rebuild only on a
 * change; some of them restart playback with the remembered loop count and delay. The audio track
 * exists only after an init has run, and the @Transient fields are left out of the parcel wrapper.
 */
package de.syralio.assist.io.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.ModulationParams;

import hugo.weaving.DebugLog;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;
import org.parceler.Transient;

/**
 * AudioSignalImpl represents the TO-Chirps signals.<br>
 * 
 * Signals may include goldcodes<br>
 * 
 * The default signal consists of a chirp from 18kHz to 22kHz in 0.05 seconds and
 * the goldcode which is composed by 31 bits<br>
 */
@Parcel
public class AudioSignalImpl implements AudioSignal {

	/**
	 * Same string as entry 4 of goldCodes; it is used wherever the default gold code settings are
	 * applied.
	 */
	private static final String DEFAULT_BITSEQUENCE = "0100011111101000000001101111011";
	private static final int DEFAULT_PHASE_PER_BIT = 16;
	private static final int DEFAULT_PHASE_INTERMEDIATE = 8;
	private static final double DEFAULT_OFFSET_GOLDCODE = 0.01;
	private static final double DEFAULT_FREQUENCY_GOLDCODE = 19000.0;
	/**
	 * Upper limit on the sampling rate; initSamplingRate uses the device's native rate when that
	 * is lower.
	 */
	private static final int DEFAULT_SAMPLING_RATE = 48000;
	private static final double DEFAULT_PULSE_DURATION = 0.05;
	private static final double DEFAULT_INTERVAL = 0.3;
	private static final double DEFAULT_INITIAL_FREQUENCY = 18000.0;
	private static final double DEFAULT_FINAL_FREQUENCY = 22000.0;
	/**
	 * Samples written to the track; trackLength records its length after create or updateInterval.
	 */
	@Transient
	protected short[] chirpBuffer;
	@Transient
	protected short[] goldcodeBuffer;
	@Transient
	protected AudioTrack audioTrack;
	@Transient
	protected GoldCodeGenerator goldcodeGenerator;
	@Transient
	protected ToneGenerator generator;
	/**
	 * Loop count and delay from the last play call, so updateParams and hasNewParams can restart
	 * playback the same way; lastLoops stays 0 until play is called.
	 */
	private int lastLoops;
	private int lastLoopsDelay;
	/**
	 * From AudioTrack.getMinBufferSize; buildAudioTrack pads short signals against it, and create
	 * passes it to the tone generator for very short intervals.
	 */
	int minBufferSize;
	@Transient
	private int pulseSampleCount;
	@Transient
	private int samplingRate;
	@Transient
	private int trackLength;
	@Transient
	private AudioListener audioListener;
	/**
	 * Set true only at the end of the private init; nothing shown here sets it back to false
	 * except the no-argument constructor.
	 */
	boolean isInitialized = false;

	@Override
	public int getTrackLength() {
		return this.trackLength;
	}

	public int getSamplingRate() {
		return this.samplingRate;
	}

	public double getInitialFrequency() {
		return this.initialFrequency;
	}

	public double getFinalFrequency() {
		return this.finalFrequency;
	}

	public double getPulseDuration() {
		return this.pulseDuration;
	}

	public double getInterval() {
		return this.interval;
	}

	public double getFrequencyGoldcode() {
		return this.frequencyGoldcode;
	}

	public int getPhasePerBit() {
		return this.phasePerBit;
	}

	public double getPhaseIntermediate() {
		return this.phaseIntermediate;
	}

	public double getOffsetGoldcode() {
		return this.offsetGoldcode;
	}

	public String getBitsequence() {
		return this.bitsequence;
	}

	double interval;
	double pulseDuration;
	double initialFrequency;
	double finalFrequency;
	/**
	 * true by default; init(ChirpParams) and setGoldCodeState change it, and create reads it to
	 * decide whether a gold code is added.
	 */
	protected boolean goldcodesEnabled = true;
	double frequencyGoldcode;
	int phasePerBit;
	int phaseIntermediate;
	double offsetGoldcode;

	protected String bitsequence;

	/**
	 * 33 bit strings, indexed 0 to 32, looked up by getGoldCodeByIndex.
	 */
	private static String[] goldCodes = { "1111100110100100001010111011000", "1111100100110000101101010001110",
			"0000000010010100100111101010110", "1000010100111100011100010011111", "0100011111101000000001101111011",
			"0010011010000010001111010001001", "0001011000110111001000001110000", "1000111001101101101011100001100",
			"1100001001000000111010010110010", "1110010001010110010010101101101", "0111011101011101000110110000010",
			"1011111011011000101100111110101", "0101101000011010011001111001110", "1010100001111011000011011010011",
			"0101000101001011101110001011101", "0010110111010011111000100011010", "1001001110011111110011110111001",
			"0100110010111001110110011101000", "1010001100101010110100101000000", "1101010011100011010101110010100",
			"1110111100000111100101011111110", "1111001011110101111101001001011", "0111110000001100110001000010001",
			"0011101101110000010111000111100", "1001100011001110000100000101010", "1100100100010001001101100100001",
			"0110000111111110101001010100100", "1011010110001001011011001100110", "1101111110110010100010000000111",
			"0110101010101111011110100110111", "0011000000100001100000110101111", "0001110101100110111111111100011",
			"0000101111000101010000011000101" };

	/**
	 * Any index outside 0..32 falls back to entry 2, so for example -1 or 33 both return
	 * goldCodes[2].
	 */
	public static String getGoldCodeByIndex(int id) {

		if (id > -1 && id < goldCodes.length) {
			return goldCodes[id];
		} else {
			return goldCodes[2];
		}
	}

	/**
	 * A string that is not an integer, such as "abc", is logged and leaves newId at -1, so the
	 * lookup falls back to entry 2.
	 */
	public static String getGoldCodeByID(String id) {
		int newId = -1;

		try {
			newId = Integer.parseInt(id);
		} catch (NumberFormatException nfe) {
			Log.e("AudioSignalImpl", nfe.getLocalizedMessage());
		}
		return getGoldCodeByIndex(newId);
	}

	/**
	 * Leaves every parameter at zero and audioTrack null; an init or setParams call must follow
	 * before play.
	 */
	public AudioSignalImpl() {
		this.isInitialized = false;
	}

	@ParcelConstructor
	public AudioSignalImpl(double initialFrequency, double finalFrequency, double pulseDuration, double interval) {
		// An interval shorter than the pulse, for example 0.03 against 0.05, is only logged; the
		// fields stay zero and no buffer or track is built.
		if (interval < pulseDuration) {
			Log.e(this.getClass().getSimpleName(), "interval shall not be smaller than length 1");
		} else {
			this.initialFrequency = initialFrequency;
			this.finalFrequency = finalFrequency;
			this.interval = interval;
			this.pulseDuration = pulseDuration;

			// Because goldcodesEnabled starts true, this path always places the default gold code
			// after the chirp.
			this.init(initialFrequency, finalFrequency, pulseDuration, interval, DEFAULT_FREQUENCY_GOLDCODE,
					DEFAULT_PHASE_PER_BIT, DEFAULT_PHASE_INTERMEDIATE, DEFAULT_OFFSET_GOLDCODE,
					DEFAULT_BITSEQUENCE);
		}
	}

	@Override
	@DebugLog
	public void play(int loops, int delay) {
		// Every play call logs the full call stack at info level.
		for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
			Log.i("AudioPlayer", ste.toString());
		}
		Log.i(this.getClass().getSimpleName(), "audiotrack play");
		if (audioTrack == null) {
			Log.e(this.getClass().getSimpleName(), "audiotrack shall not be null");
		}
		// A static track keeps its head position after playing, so it is rewound to sample 0
		// before looping starts.
		this.audioTrack.setPlaybackHeadPosition(0);
		this.lastLoops = loops;
		this.lastLoopsDelay = delay;
		// Loops over the whole signal; the end point is exclusive, so it is trackLength. The delay
		// argument is only stored for replays, not applied here.
		this.audioTrack.setLoopPoints(0, trackLength, loops);
		// The listener is notified after playback has been requested, not when audio actually
		// begins.
		this.audioTrack.play();
		if (this.audioListener != null) {
			this.audioListener.onStart();
		}
	}

	@Override
	@DebugLog
	public void stop() {
		Log.i(this.getClass().getSimpleName(), "audiotrack stop");
		// Skipped when there is no track or it is already stopped, so onStop fires only for a real
		// transition.
		if (audioTrack != null && this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {

			// On API 21 and later the track is also paused and flushed after stop; older versions
			// only stop.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				audioTrack.stop();
				audioTrack.pause();
				audioTrack.flush();
			} else {
				audioTrack.stop();
			}

			if (this.audioListener != null) {
				this.audioListener.onStop();
			}
		}
	}

	public void pause() {

		// Pausing a stopped or missing track does nothing.
		if (audioTrack != null && this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {

			this.audioTrack.pause();
			// Before API 21 a pause is followed by building a new track from the current buffer,
			// which replaces the paused one.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				this.buildAudioTrack();
			}
		}

	}

	/**
	 * When ModulationParams is null or the modulation is not 1, the else branch passes zero gold
	 * code settings and an empty bit sequence, and create skips the gold code because
	 * goldcodesEnabled is false.
	 */
	@Override
	public void init(ChirpParams signalParams) {
		// Gold codes are enabled only when the modulation is exactly 1, and modulation data is
		// used only in that case.
		this.goldcodesEnabled = signalParams.getModulation() == 1;
		if (signalParams.getModulationParams() != null && this.goldcodesEnabled) {
			this.init(signalParams.getFrequencyBegin(), // initial frequency
					signalParams.getFrequencyEnd(), // final frequency
					signalParams.getLength(), // Chirplength
					signalParams.getInterval(), // interval
					signalParams.getModulationParams().getFrequency(), // Freq.
																		// GoldCode
					signalParams.getModulationParams().getPhasesPerBit(), // Phase
																	// GoldCode
					signalParams.getModulationParams().getPhasesIntermediate(), // GC intermediate
					signalParams.getModulationParams().getOffset(), // Offset
																		// GoldCode
					signalParams.getModulationParams().getBitSequence() // Bitsequence
			);
		} else {
			this.init(signalParams.getFrequencyBegin(), // initial frequency
					signalParams.getFrequencyEnd(), // final frequency
					signalParams.getLength(), // Chirplength
					signalParams.getInterval(), // interval
					0.0, // Freq. GoldCode
					0, // Phase GoldCode
					0, // GC intermediate
					0.0, // Offset GoldCode
					"" // Bitsequence
			);
		}
	}

	// Real init method.
	private void init(final double initialFrequency, final double finalFrequency, // Chirp
			final double pulseDuration, // pulse duration
			final double interval, // interval
			final double frequencyGoldcode, // GC carrier
			final int phasePerBit, // GC phase per bit
			final int phaseIntermediate, // GC intermediate
			final double offsetGoldcode, // Goldcode offset
			final String bitsequence) { // Bitsequence
		// New generators are created on every init, so no generator state carries over from an
		// earlier configuration.
		this.generator = new ToneGenerator();
		this.goldcodeGenerator = new GoldCodeGenerator();
		this.goldcodeGenerator.setBits(bitsequence);
		this.goldcodeGenerator.configure(frequencyGoldcode, phasePerBit, phaseIntermediate);
		this.goldcodeGenerator.setOffset(offsetGoldcode);
		this.create(initialFrequency, finalFrequency, pulseDuration, interval, frequencyGoldcode, phasePerBit,
				phaseIntermediate, offsetGoldcode, bitsequence);
		// Set only after create returns, so an exception in create, such as the bounds check in
		// concat, leaves the flag as it was.
		this.isInitialized = true;
	}

	@DebugLog
	public void create(final double initialFrequency, final double finalFrequency, final double intendedPulseLength,
			final double intendedIntervalLength, final double frequencyGoldcode, final int phasePerBit,
			final int phaseIntermediate, final double offsetGoldcode, final String bitsequence) {
		if (intendedIntervalLength < intendedPulseLength) {
			Log.e(this.getClass().getSimpleName(), "interval shall not be smaller than length 5");
		}
		// The sampling rate must be known first: initBufferSize, tone generation and the gold code
		// offset all depend on it.
		this.initSamplingRate();

		this.initBufferSize();
		this.initialFrequency = initialFrequency;
		this.finalFrequency = finalFrequency;
		this.pulseDuration = intendedPulseLength;
		this.interval = intendedIntervalLength;
		this.frequencyGoldcode = frequencyGoldcode;
		this.phasePerBit = phasePerBit;
		this.phaseIntermediate = phaseIntermediate;
		this.offsetGoldcode = offsetGoldcode;
		this.bitsequence = bitsequence;
		// The minimum buffer size is passed to the tone generator only for intervals of 0.001 s or
		// less; otherwise 0 is passed.
		int miniBufferSize = intendedIntervalLength <= 0.001 ? this.minBufferSize : 0;
		this.chirpBuffer = this.generator.generateTone(initialFrequency, finalFrequency, intendedPulseLength,
				intendedIntervalLength, this.samplingRate, miniBufferSize);

		if (this.goldcodesEnabled) {
			this.goldcodeBuffer = this.goldcodeGenerator.generateGoldCode(this.samplingRate, frequencyGoldcode,
					phasePerBit, phaseIntermediate, offsetGoldcode, this.bitsequence);
			// Chirp length in samples, e.g. 48000 * 0.05 = 2400.
			final int chirpLength = (int) (this.samplingRate * intendedPulseLength);
			// Gap between chirp and gold code in samples, at least 1; e.g. 0.01 * 48000 = 480, so
			// the gold code is placed at 2400 + 480 = 2880.
			final int goldcodeOffset = Math.max(1, (int) (this.goldcodeGenerator.getOffset() * this.samplingRate));
			// The result keeps the chirp buffer's length; a gold code that does not fit after the
			// offset makes concat throw IndexOutOfBoundsException.
			this.chirpBuffer = this.concat(this.chirpBuffer, this.goldcodeBuffer, chirpLength + goldcodeOffset);
		}
		// Taken before buildAudioTrack runs, so padding added there for minBufferSize is not
		// reflected in trackLength.
		this.trackLength = this.chirpBuffer.length;

		this.buildAudioTrack();
	}

	/**
	 * Pads the buffer if needed, replaces any existing track with a new static track holding the
	 * whole buffer, and sets the end-of-chirp marker. chirpBuffer must be non-null.
	 */
	public void buildAudioTrack() {
		for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
			Log.i("AudioSignal FC103", ste.toString());
		}
		Log.i("AudioSignal FC103", "###########################\n");
		Log.v("AudioSignal FC102", "BuildAudioTrack  Signal Length " + this.chirpBuffer.length + " MinBufferSize "
				+ this.minBufferSize);
		if (this.minBufferSize > this.chirpBuffer.length) {
			Log.e("AudioSignalImpl", "ERROR, minbuffersize bigger than signal buffer. Concatenating");
			short[] concBuffer1 = this.chirpBuffer;
			// Number of extra copies, rounded. For example, minBufferSize 3840 and a 1000-sample
			// buffer give round(3.84) = 4, so the result holds 5 copies.
			final int factor = Math.round(this.minBufferSize / (float) this.chirpBuffer.length);
			for (int i = 0; i < factor; i++) {
				concBuffer1 = this.concatBuffers(concBuffer1, this.chirpBuffer);
			}
			this.chirpBuffer = concBuffer1;
		}

		// The track of an earlier init is released first. Static mode needs the size in bytes: 2
		// bytes per 16-bit sample.
		if (this.audioTrack != null) this.audioTrack.release();
		this.audioTrack = new AudioTrack(AudioController.STREAM, this.samplingRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, this.chirpBuffer.length * 2,
				AudioTrack.MODE_STATIC);
		this.audioTrack.write(this.chirpBuffer, 0, this.chirpBuffer.length);
		// Full volume on the left channel, silence on the right.
		this.audioTrack.setStereoVolume(1.0f, 0.0f);
		// The marker sits at the last chirp sample, e.g. 0.05 * 48000 = 2400, so a position
		// listener is called when the chirp ends.
		this.audioTrack.setNotificationMarkerPosition((int) (this.pulseDuration * this.samplingRate));
	}

	/**
	 * Requires a built track; before any init, audioTrack is null.
	 */
	public void setTrackListener(AudioTrack.OnPlaybackPositionUpdateListener listener) {
		this.audioTrack.setPlaybackPositionUpdateListener(listener);
	}

	private void initBufferSize() {
		// Depends on samplingRate, which is why create calls initSamplingRate before this.
		this.minBufferSize = AudioTrack.getMinBufferSize(this.samplingRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
	}

	/**
	 * Returns a buffer as long as beginning, holding the head of beginning and then ending from
	 * index start; samples after ending are zero. It throws when ending.length + start exceeds
	 * beginning.length, e.g. 41 + 60 > 100.
	 */
	private short[] concat(final short[] beginning, final short[] ending, final int start) {
		if (ending.length + start > beginning.length) {
			throw new IndexOutOfBoundsException();
		}
		final short[] signal = new short[beginning.length];
		System.arraycopy(beginning, 0, signal, 0, start - 1);
		System.arraycopy(ending, 0, signal, start, ending.length);
		return signal;
	}

	private void initSamplingRate() {
		final int sampling_rate = AudioTrack.getNativeOutputSampleRate(AudioController.STREAM);
		// The native output rate is capped at 48000, so 44100 is used as is and 96000 becomes
		// 48000.
		this.samplingRate = sampling_rate >= DEFAULT_SAMPLING_RATE ? DEFAULT_SAMPLING_RATE : sampling_rate;
	}

	@Override
	public String toString() {
		return "";
	}

	@Override
	public boolean isPlaying() {
		// Reports false when no track exists instead of failing.
		return this.audioTrack != null ? this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING : false;
	}

	public void setModulation(ModulationParams params) {
	}

	@Override
	public boolean isInitialized() {
		return this.isInitialized;
	}

	public void setPlaybackHeadPosition(int position) {
		this.audioTrack.setPlaybackHeadPosition(position);
	}

	public void setPlaybackPositionUpdateListener(AudioTrack.OnPlaybackPositionUpdateListener onPlaybackPositionUpdateListener) {
		this.audioTrack.setPlaybackPositionUpdateListener(onPlaybackPositionUpdateListener);
	}

	@Override
	public AudioTrack getAudioTrack() {
		return this.audioTrack;
	}

	public void setAudioTrack(AudioTrack audioTrack) {
		this.audioTrack = audioTrack;
	}

	/**
	 * Compares only the four chirp values. On a change it stops playback and rebuilds with the
	 * default gold code settings, without restarting.
	 */
	public void setParams(final double initialFrequency, final double finalFrequency,
			final double intendedPulseLength, final double intendedIntervalLength) {
		if (intendedIntervalLength < intendedPulseLength) {
			Log.e(this.getClass().getSimpleName(), "interval shall not be smaller than length 6");
		}
		if (this.hasNewParams(initialFrequency, finalFrequency, intendedPulseLength, intendedIntervalLength)) {
			this.stop();
			this.init(initialFrequency, finalFrequency, intendedPulseLength, intendedIntervalLength,
					DEFAULT_FREQUENCY_GOLDCODE, DEFAULT_PHASE_PER_BIT, DEFAULT_PHASE_INTERMEDIATE,
					DEFAULT_OFFSET_GOLDCODE, DEFAULT_BITSEQUENCE);
		}
	}

	/**
	 * Compares all nine values and rebuilds on any change, but does not stop playback first.
	 */
	@DebugLog
	public void setParams(final double initialFrequency, final double finalFrequency,
			final double intendedPulseLength, final double intendedIntervalLength, final double frequencyGoldcode,
			final int phasePerBit, final int phaseIntermediate, final double offsetGoldcode, final String bitsequence) {
		if (intendedIntervalLength < intendedPulseLength) {
			Log.e(this.getClass().getSimpleName(), "interval shall not be smaller than length 7");
		}
		if (this.hasNewParams(initialFrequency, finalFrequency, intendedPulseLength, intendedIntervalLength,
				frequencyGoldcode, phasePerBit, phaseIntermediate, offsetGoldcode, bitsequence)) {
			this.init(initialFrequency, finalFrequency, intendedPulseLength, intendedIntervalLength,
					frequencyGoldcode, phasePerBit, phaseIntermediate, offsetGoldcode, bitsequence);
		}
	}

	// reinit with new params and play again
	public void updateParams(final double initialFrequency, final double finalFrequency,
			final double intendedPulseLength, final double intendedIntervalLength) {
		this.stop();

		this.setParams(initialFrequency, finalFrequency, intendedPulseLength, intendedIntervalLength,
				DEFAULT_FREQUENCY_GOLDCODE, DEFAULT_PHASE_PER_BIT, DEFAULT_PHASE_INTERMEDIATE,
				DEFAULT_OFFSET_GOLDCODE, DEFAULT_BITSEQUENCE);
		// lastLoops is 0 until play is called with a nonzero count, so a signal that was never
		// played is not started here.
		if (this.lastLoops != 0) {
			this.play(this.lastLoops, this.lastLoopsDelay);
		}

	}

	/**
	 * Same flow as the four-argument form, but with caller-supplied gold code settings.
	 */
	public void updateParams(final double initialFrequency, final double finalFrequency,
			final double intendedPulseLength, final double intendedIntervalLength, final double frequencyGoldcode,
			final int phasePerBit, final int phaseIntermediate, final double offsetGoldcode, final String bitsequence) {
		this.stop();

		this.setParams(initialFrequency, finalFrequency, intendedPulseLength, intendedIntervalLength,
				frequencyGoldcode, phasePerBit, phaseIntermediate, offsetGoldcode, bitsequence);
		if (this.lastLoops != 0) {
			this.play(this.lastLoops, this.lastLoopsDelay);
		}

	}

	@Override
	public boolean hasNewParams(ChirpParams params) {
		boolean hasNewParams = false;
		if (params != null) {
			hasNewParams = this.hasNewParams(params.getFrequencyBegin(), // initial frequency
					params.getFrequencyEnd(), // final frequency
					params.getLength(), // pulse duration
					params.getInterval()); // interval

			final boolean playing = this.isPlaying();
			if (playing) {
				this.stop();
			}
			Log.v("Signal FC102",
					"Signal has " + (hasNewParams ? "" : "no ") + "new params and is " + (playing ? "" : "not ")
							+ "playing");
			if (hasNewParams) {
				this.init(params);
			}
			if (playing) {
				this.play(this.lastLoops, this.lastLoopsDelay);
			}
		}
		return hasNewParams;
	}

	@DebugLog
	public boolean hasNewParams(final double initialFrequency, final double finalFrequency,
			final double intendedPulseLength, final double intendedInterval) {
		// Exact double comparison, so even a rounding-level difference counts as new.
		return this.finalFrequency != finalFrequency || this.initialFrequency != initialFrequency ||
				this.pulseDuration != intendedPulseLength || this.interval != intendedInterval;
	}

	@DebugLog
	public boolean hasNewParams(final double initialFrequency, final double finalFrequency,
			final double intendedPulseLength, final double intendedInterval,
			final double frequencyGoldcode, final int phasePerBit, final int phaseIntermediate,
			final double offsetGoldcode, final String bitsequence) {
		// A null bitsequence argument makes equals return false, which counts as a change.
		return this.finalFrequency != finalFrequency || this.initialFrequency != initialFrequency ||
				this.pulseDuration != intendedPulseLength || this.interval != intendedInterval ||
				this.frequencyGoldcode != frequencyGoldcode || this.phasePerBit != phasePerBit ||
				this.phaseIntermediate != phaseIntermediate || this.offsetGoldcode != offsetGoldcode ||
				!this.bitsequence.equals(bitsequence);
	}

	@Override
	public void updateInterval(double interval) {
		// Only growth is handled: silence is appended to the signal and the track is rebuilt.
		// Shrinking only updates the field.
		if (interval > this.interval) {
			// Example: growing from 0.3 s to 0.5 s at 48000 Hz gives nullStart 14400 and 24000 -
			// 14400 = 9600 samples of silence.
			final int nullStart = (int) (this.interval * this.samplingRate);
			final short[] nullBuffer = new short[(int) (this.samplingRate * interval) - nullStart];
			// concatBuffers puts its second argument first, so the result is the current signal
			// followed by the new silence.
			final short[] newBuffer = this.concatBuffers(nullBuffer, this.chirpBuffer);
			this.chirpBuffer = newBuffer;
			this.trackLength = newBuffer.length;
			this.buildAudioTrack();
		}
		this.interval = interval;
	}

	/**
	 * Returns a new array holding the second argument followed by the first; neither input is
	 * changed.
	 */
	private short[] concatBuffers(final short[] signal, final short[] null_buffer) {
		final short[] signalloop = new short[signal.length + null_buffer.length];
		System.arraycopy(null_buffer, 0, signalloop, 0, null_buffer.length);
		System.arraycopy(signal, 0, signalloop, null_buffer.length, signal.length);
		return signalloop;

	}

	@Override
	public void saveSignal() {
		// Passes the current sampling rate and buffer to a new WavWriter; the writer instance is
		// not kept.
		new WavWriter(this.samplingRate, this.chirpBuffer);
	}

	public void resetPlaybackHeadPosition() {
		this.audioTrack.setPlaybackHeadPosition(0);
	}

	public void setGoldCodeState(boolean state) {
		// Takes effect only at the next create, for example through an init or setParams with
		// changed values.
		this.goldcodesEnabled = state;
	}

	@Override
	public AudioSignal setAudioListener(AudioListener audioListener) {
		this.audioListener = audioListener;
		// Returns this so calls can be chained.
		return this;
	}

	/**
	 * true builds a new static track from the current buffer repeated loops + 1 times; false
	 * rebuilds the signal through create with the default gold code settings and the current
	 * goldcodesEnabled.
	 */
	public void enableLooping(boolean looping) {
		if (looping) {
			this.minBufferSize = AudioTrack.getMinBufferSize(this.samplingRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (this.minBufferSize > this.interval * this.samplingRate) {

			}

			// Repeat count is the minimum buffer size divided by the samples per interval,
			// truncated to an int. For example, 3840 / 14400 gives 0, and the buffer holds the
			// chirp once.
			int loops = (int) (this.minBufferSize / (this.interval * this.samplingRate));
			// The buffer holds loops + 1 back-to-back copies of chirpBuffer.
			short[] buffer = new short[this.chirpBuffer.length * (loops + 1)];
			for (int i1 = 0; i1 <= loops; i1++) {
				System.arraycopy(this.chirpBuffer, 0, buffer, i1 * this.chirpBuffer.length, this.chirpBuffer.length);
			}

			// The previous track is released before it is replaced.
			if (this.audioTrack != null) this.audioTrack.release();
			this.audioTrack = new AudioTrack(AudioController.STREAM, this.samplingRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2, AudioTrack.MODE_STATIC);

			this.audioTrack.write(buffer, 0, buffer.length);
			this.audioTrack.setStereoVolume(1.0f, 0.0f);

			// The marker is the chirp sample count multiplied by the number of copies, e.g. 2400 *
			// 1 = 2400 when loops is 0.
			this.audioTrack.setNotificationMarkerPosition((int) (this.pulseDuration * this.samplingRate)
					* (loops + 1));
		} else {
			this.create(this.initialFrequency, this.finalFrequency, this.pulseDuration, this.interval,
					DEFAULT_FREQUENCY_GOLDCODE, DEFAULT_PHASE_PER_BIT, DEFAULT_PHASE_INTERMEDIATE,
					DEFAULT_OFFSET_GOLDCODE, DEFAULT_BITSEQUENCE);
		}
	}
}
