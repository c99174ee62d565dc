/*
 * Turns server-supplied chirp parameters into audio playback and keeps polling for more. start
 * schedules a ParamsRpc on the two-thread scheduler, and its result goes to applyParams, which
 * reconfigures the shared AudioSignalImpl or drives the AudioPlayer. After that, SingleChirpRpc
 * check tasks keep asking for single chirps through the ChirpListener. A single chirp is played
 * either as an AudioTrack loop, whose end marker schedules the next check, or by ChirpRunnable on
 * signalThread, which sleeps between plays. checkTask, markerCountdown and signalThread are shared
 * by these paths, and release stops the RPC, player, thread and scheduler in turn.
 */
package de.syralio.assist.io.audio;

import android.content.Context;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.ModulationParams;
import de.syralio.assist.data.SingleChirpParams;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.net.rpc.Params;
import de.syralio.assist.io.net.rpc.ParamsRpc;
import de.syralio.assist.io.net.rpc.SingleChirpRpc;

import hugo.weaving.DebugLog;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.jsonrpc.client.JsonRpcException;

public class SyralioAudioManager {
    private Configuration configuration;
    private Context appContext;
    ScheduledExecutorService scheduler;

    /**
     * NONE means no mute decision has been applied yet, so the first setMuted call after
     * construction or reset always pauses or plays.
     */
    enum MuteState { NONE, MUTE, UNMUTE }

    MuteState muteState = MuteState.NONE;

    AudioPlayer audioPlayer;
    ChirpRunnable chirpRunnable;
    private Thread signalThread;
    IntListener statusListener;

    private ChirpParams chirpParams;
    private ChirpListener paramsListener;
    private int retryCount = 0;
    /**
     * Never reassigned in this class, so every RPC task is created with sender GUID 0.
     */
    private int senderGUID = 0;
    ParamsRpc rpcTask;
    SingleChirpRpc checkTask = null;

    final int poolSize = 2;
    /**
     * ChirpTask sets this to the chirp count, and each periodic notification decrements it. At 1
     * or below, the end marker is placed.
     */
    int markerCountdown = 0;

    /**
     * The AudioListener is wired into the configuration's signal before the AudioPlayer is built
     * from it, and nothing is scheduled until start. The chirpParams argument only reaches the
     * player, so this.chirpParams stays null and the first server params are always treated as
     * new.
     */
    public SyralioAudioManager(Configuration configuration, final AudioListener audioListener, Context context, IntListener statusListener, ChirpParams chirpParams) {
        this.appContext = context;
        this.configuration = configuration;

        scheduler = new ScheduledThreadPoolExecutor(poolSize);
        this.statusListener = statusListener;

        paramsListener = createChirpListener();
        audioPlayer = new AudioPlayer(this.configuration.getAudioSignal().setAudioListener(audioListener), chirpParams);
        chirpRunnable = new ChirpRunnable();

    }

    public void start() {
        scheduleRpc(0);
    }

    /**
     * Each call builds a fresh ParamsRpc and replaces rpcTask, so stopRpc only reaches the most
     * recent one. The delay is in milliseconds.
     */
    public void scheduleRpc(long delay) {
        rpcTask = new ParamsRpc(configuration, senderGUID, appContext);
        rpcTask.setParamsListener(createRpcCallback());

        rpcTask.setStatusListener(createStatusListener());

        scheduler.schedule(rpcTask, delay, TimeUnit.MILLISECONDS);
    }

    private IntListener createStatusListener() {
        return new IntListener() {
            @Override
            public void onValue(int status) {
                logDebug("Status = " + status);
                // Status 1 restarts the params request: the current RPC is stopped and a new one
                // is scheduled with no delay.
                if (status == 1)
                {
                    stopRpc();
                    start();
                }
            }
        };
    }

    private IntListener createCheckStatusListener() {
        return new IntListener() {
            @Override
            public void onValue(int status) {
                logDebug("Status = " + status);
                // Only status 2 is forwarded to the outer statusListener; every other check status
                // is only logged.
                if (status == 2)
                {
                    statusListener.onValue(2);
                }
            }
        };
    }

    private void stopRpc() {
        if (rpcTask != null) {
            rpcTask.stop();
        }
    }

    private ParamsRpc.ParamsListener createRpcCallback() {
        return new ParamsRpc.ParamsListener() {
            @Override
            public void onParams(Params params) {
                if (params == null || params.getChirpParams() == null) {
                    Log.e("LocatingService", "Params == null");
                }

                // The params RPC is stopped before its result is applied; onEmpty instead restarts
                // the request at once.
                stopRpc();

                applyParams(params.getChirpParams());
            }

            @Override
            public void onEmpty() {
                start();
            }
        };
    }

    @DebugLog
    public void applyParams(ChirpParams chirpParams) {
        // The player is told about the params even when they match the last ones.
        if (audioPlayer != null) {
            audioPlayer.hasNewParams(chirpParams);
        }
        // New or incompatible params are stored and processed. Compatible ones only take the check
        // or delay path with their interval.
        if (this.chirpParams == null || !this.chirpParams.isCompatibleWith(chirpParams)) {
            this.chirpParams = chirpParams;
            // Null params stop playback. processDelay(0.3) then falls into its else branch and
            // restarts the player with loop count -1.
            if (chirpParams == null) {
                audioPlayer.stop();
                processDelay(0.3);
                logDebug("leave check params method");
                return;
            } else {
                if (chirpParams.getInterval() == 0) {

                }
                processParams(chirpParams);
            }
        } else {
            Log.e(getClass().getSimpleName(), "Last params equal current ones");
            if (chirpParams.getInterval() == 0) {
                scheduleImmediateCheck();
            } else {
                processDelay(chirpParams.getInterval());
            }
        }
    }

    private void processParams(ChirpParams chirpParams) {
        double interval = chirpParams.getInterval();
        // The interval given to the signal is capped at 1.0 while the params keep theirs.
        if (chirpParams.getInterval() > 1.0) {
            interval = 1.0;
        }
        if (chirpParams.getFrequencyBegin() == 0 && chirpParams.getFrequencyEnd() == 0) {
        }
        // Modulation 1 takes precedence and passes the uncapped interval. Otherwise, a positive
        // interval updates the unmodulated signal with the capped value, and zero or a negative
        // interval polls at once. Example: interval 2.5 without modulation reaches the signal as
        // 1.0.
        if (chirpParams.getModulation() == 1) {
            playChirpParams(chirpParams);
        } else if (chirpParams.getInterval() > 0.0) {
            updateSignal(chirpParams.getFrequencyBegin(), chirpParams.getFrequencyEnd(), chirpParams.getLength(), interval);
        } else {
            scheduleImmediateCheck();
        }
    }

    /**
     * Intervals above 1 s run ChirpRunnable endlessly at that spacing, and exactly 0 polls at
     * once. Anything else, including negatives and the 0.3 used for null params, interrupts any
     * chirp thread and restarts the player with loop count -1.
     */
    private void processDelay(double interval) {
        if (interval > 1.0) {
            startSignal(interval);
        } else if(interval == 0) {
            scheduleImmediateCheck();
        } else {
            interruptThread();
            audioPlayer.stop();
            audioPlayer.setLoopCount(-1);
            audioPlayer.run();
        }
    }

    private void playChirpParams(ChirpParams chirpParams) {
        updateSignalWithModulation(chirpParams.getFrequencyBegin(), chirpParams.getFrequencyEnd(), chirpParams.getLength(), chirpParams.getInterval(), chirpParams.getModulationParams());
    }

    private void updateSignal(double initialFrequency, double finalFrequency, double pulseDuration, double interval) {
        updateSignalWithModulation(initialFrequency, finalFrequency, pulseDuration, interval, null);
    }

    private void updateSignalWithModulation(double initialFrequency, double finalFrequency, double pulseDuration, double interval, @Nullable ModulationParams modulation) {
        // The configuration's signal must be an AudioSignalImpl, or this cast throws
        // ClassCastException. The modulated path turns the gold-code state on and the plain path
        // turns it off, and the updated signal is then stored back into the configuration.
        AudioSignalImpl signal = (AudioSignalImpl) configuration.getAudioSignal();
        if (modulation != null) {
            signal.setGoldCodeState(true);
            signal.updateParams(initialFrequency, finalFrequency, pulseDuration, interval, modulation.getFrequency(), modulation.getPhasesPerBit(), modulation.getPhasesIntermediate(), modulation.getOffset(), modulation.getBitSequence());
        } else {
            signal.setGoldCodeState(false);
            signal.updateParams(initialFrequency, finalFrequency, pulseDuration, interval);
        }
        configuration.setAudioSignal(signal);
    }

    private void checkInterval(double nextCheckTS) {
        logDebug("Check interval " + nextCheckTS);
        if (nextCheckTS == 0) {
            scheduleImmediateCheck();
        } else {
            processDelay(nextCheckTS);
        }
    }

    private void scheduleImmediateCheck() {
        scheduleCheck(0);
    }

    /**
     * At most one check task exists at a time. The listener clears checkTask, which allows
     * the next one. The delay here is in seconds.
     */
    private void scheduleCheck(long delay) {
        if (checkTask == null) {
            checkTask = new SingleChirpRpc(configuration, senderGUID, appContext);
            checkTask.setConnectionTimeout(20000);
            checkTask.setSocketTimeout(20000);
            checkTask.setListener(paramsListener);
            checkTask.setStatusListener(createCheckStatusListener());
            if (scheduler != null) {
                // After release() the scheduler is null, yet checkTask stays set, so later
                // checks are silently dropped.
                scheduler.schedule(checkTask, delay, TimeUnit.SECONDS);
            }
        }
    }


    public interface ChirpListener {
        void onParams(SingleChirpParams params);
        void onError(Exception ex);
    }

    private ChirpListener createChirpListener() {
        return new ChirpListener() {
            @DebugLog
            @Override
            public void onParams(SingleChirpParams params) {
                // Clear the task before handling the result, because handling may call
                // scheduleImmediateCheck, which needs checkTask to be null.
                checkTask.stop();
                checkTask = null;
                handleSingleChirp(params);
            }

            @DebugLog
            @Override
            public void onError(Exception ex) {
                checkTask.stop();
                checkTask = null;

                if (ex instanceof JsonRpcException) {
                    // A failed call is asked again after 1 s.
                    scheduleCheck(1);
                } else {
                    // Any exception other than JsonRpcException is retried at once, with no delay.
                    scheduleImmediateCheck();
                }
            }
        };
    }

    private void handleSingleChirp(SingleChirpParams params) {
        // Null params are only logged. checkTask has already been cleared and nothing reschedules
        // it here, so polling stops until another path calls scheduleCheck.
        if (params == null) {
            Log.e("SyralioAudioManager", "Params should not be null");
        } else if (params.getCount() < 1) {
            // A count below 1 means nothing plays now, so the interval decides what follows: 0
            // polls again, and other values follow processDelay.
            checkInterval(params.getInterval());
        }else {
            processSingleChirp(params);
        }
    }

    private void processSingleChirp(SingleChirpParams params) {
        logDebug("processSingleChirpParams " + params.toString());
        // Intervals in (0, 1] play through AudioTrack looping. Intervals above 1 use the chirp
        // thread. Values in [0.0001, 0] are impossible, so only values below 0.0001 poll again.
        if (params.getInterval() > 0.0 && params.getInterval() <= 1.0) {
            new ChirpTask(params).execute();
        } else if (params.getInterval() > 1.0) {
            Log.e("Syralio Audio Manager", "Non implemented");
            // The thread plays count times at the given spacing. No CompletionListener is passed,
            // so its end schedules no further check.
            startSignalRepeated(params.getInterval(), params.getCount());
        } else if (params.getInterval() < 0.0001) {
            scheduleImmediateCheck();
        }
    }

    private class ChirpTask extends AsyncTask<Void, Void, Void> {
        private SingleChirpParams params;

        @DebugLog
        public ChirpTask(SingleChirpParams params) {
            this.params = params;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Any exception thrown while reconfiguring or starting the player is caught and
                // ignored.
                audioPlayer.stop();
                // The loop count is one less than the chirp count, so count plays happen in
                // total. The periodic listener counts down from this value.
                markerCountdown = params.getCount();
                audioPlayer.setLoopCount(markerCountdown - 1);
                audioPlayer.getSignal().updateInterval(params.getInterval());
                // This listener links the end of this playback to the next single-chirp check.
                audioPlayer.setPlaybackListener(createPlaybackListener());
                audioPlayer.run();
            } catch (Exception ex) {
            }
            return null;
        }
    }

    public interface CompletionListener {
        void onComplete();
    }

    public class ChirpRunnable implements Runnable {

        private long intervalMillis;
        /**
         * -1 means repeat until stopped; any other value counts down once per play.
         */
        private int remainingCount;
        private boolean running;
        private final Object lock = new Object();
        private CompletionListener finishListener;

        public void setFinishListener(CompletionListener finishListener) {
            this.finishListener = finishListener;
        }

        private boolean isRunning() {
            synchronized (lock) {
                return running;
            }
        }
        private void setRunning(boolean running) {
            synchronized (lock) {
                this.running = running;
            }
        }

        /**
         * Seconds are truncated to whole milliseconds; for example, 0.0305 s becomes 30 ms.
         */
        public ChirpRunnable(double intervalSeconds, int count) {
            this.intervalMillis = (long)(1000 * intervalSeconds);
            this.remainingCount = count;
        }

        public ChirpRunnable(double intervalSeconds) {
            this(intervalSeconds, -1);
        }

        /**
         * The default spacing is 0.03 s (30 ms), repeating until stopped.
         */
        public ChirpRunnable() {
            this(0.03);
        }

        public ChirpRunnable setIntervalSeconds(double intervalSeconds) {
            this.intervalMillis = (long) (1000.0 * intervalSeconds);
            return this;
        }

        public ChirpRunnable setRepeatCount(int count) {
            this.remainingCount = count;
            return this;
        }

        @Override
        public void run() {
            // Each pass plays the signal once with loop count 0 and then sleeps intervalMillis
            // before the next play.
            audioPlayer.setLoopCount(0);
            setRunning(true);
            while (isRunning()) try {
                audioPlayer.run();
                Thread.sleep(intervalMillis);
                // Example: a count of 2 plays once and leaves 1, then plays again and reaches 0,
                // so finish runs. A count of 0 still plays once, because the decrement to -1 also
                // ends the loop.
                if (remainingCount > -1) {
                    remainingCount--;
                    if (remainingCount <= 0) finish();
                }
            } catch (InterruptedException e) {
                // An interrupt, such as one from interruptThread, also ends through finish, so the
                // finish listener set at that time still runs.
                finish();
            }
        }

        private void finish() {
            stop();
            if (finishListener != null) finishListener.onComplete();
        }

        /**
         * This interrupts the calling thread. When called from run, that is the signal thread
         * itself; outer code reaches signalThread through interruptThread instead.
         */
        public void stop() {
            setRunning(false);
            Thread.currentThread().interrupt();
        }
    }

    public void saveSignal() {
        audioPlayer.getSignal().saveSignal();
    }

    public void reset() {
        muteState = MuteState.NONE;
        markerCountdown = 0;
    }

    public void setMuted(boolean muted) {
        MuteState newMuteState = muted ? MuteState.MUTE : MuteState.UNMUTE;
        // Only a change of state pauses or plays; repeating the same value does nothing. muteState
        // is updated in every case.
        if (muteState != newMuteState) {
            Log.v(this.getClass().getSimpleName(), "Audio is " + (audioPlayer.getSignal().isPlaying() ? "" : "not ") + "playing - change to " + (muted ? "" : "un") + "mute");
            if (muted) {
                pause();
            } else {
                play();
            }
        }
        muteState = newMuteState;
    }

    public boolean isPlaying() {
        // Returns false once the player is gone, as after release, or when it has no signal.
        return audioPlayer != null
                && audioPlayer.getSignal() != null
                && audioPlayer.getSignal().isPlaying();
    }

    @DebugLog
    public void play() {
        audioPlayer.run();
    }

    @DebugLog
    public void pause() {
        audioPlayer.stop();
    }

    public void startSignal(double interval) {
        startSignalRepeated(interval, -1);
    }

    public void startSignalRepeated(double interval, int count) {
        startSignalWithListener(interval, count, null);
    }

    public void startSignalWithListener(double interval, int count, CompletionListener onCompletion) {
        // Any running chirp thread is interrupted, and has ended, before the same runnable is
        // reused on a new thread.
        logDebug("is running " + chirpRunnable.running);
        if(chirpRunnable.isRunning()) {
            interruptThread();
            try {
                signalThread.join();
            } catch (InterruptedException e) {
                // If the wait itself is interrupted, the flag is restored and a new thread is
                // started anyway.
                Thread.currentThread().interrupt();
            }
        }
        // The listener is set only after the join, so an interrupted old run reports completion to
        // its own listener, not to onCompletion.
        chirpRunnable.setFinishListener(onCompletion);
        chirpRunnable.setIntervalSeconds(interval).setRepeatCount(count);
        signalThread = new Thread(chirpRunnable);
        startThread();
    }

    private void startThread() {
        signalThread.start();
    }

    private void interruptThread() {
        if(signalThread != null) signalThread.interrupt();
    }

    private AudioTrack.OnPlaybackPositionUpdateListener createPlaybackListener() {
        return new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                // The marker marks the end of the final play, so the next single-chirp check
                // starts right away.
                logDebug("end of audio signal reached");

                scheduleImmediateCheck();
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
                logDebug("periodicnotification");

                // Example: a count of 3 starts at 3. After two notifications it reaches 1, and the
                // marker is placed at the signal's track length, where onMarkerReached fires.
                markerCountdown--;

                if (markerCountdown <= 1 && track != null && audioPlayer != null && audioPlayer.getSignal() != null)
                {
                    track.setNotificationMarkerPosition(audioPlayer.getSignal().getTrackLength());
                }

            }
        };
    }

    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
    }

    private void shutdownScheduler() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * Stops things in this order: the params RPC, the player (then nulled), the chirp thread, and
     * the scheduler. shutdownNow interrupts running scheduled tasks before the scheduler is
     * nulled.
     */
    public void release() {
        stopRpc();
        releaseAudioPlayer();
        interruptThread();
        shutdownScheduler();
    }

    private void logDebug(String message) {
        Log.v(getClass().getSimpleName(), message);
    }

    public void setCookie(String cookie) {
        // Only the tasks that exist at this moment receive the cookie.
        if (rpcTask != null) {
            rpcTask.setCookie(cookie);
        }

        if (checkTask != null) {
            checkTask.setCookie(cookie);
        }
    }
}
