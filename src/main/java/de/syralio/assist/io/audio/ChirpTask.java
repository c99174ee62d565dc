package de.syralio.assist.io.audio;

import de.syralio.assist.io.LifecycleTask;

/**
 * Deprecated task that plays the tone it is given.
 */
@Deprecated
public class ChirpTask implements LifecycleTask {
    private ChirpTone tone;

    public ChirpTask(ChirpTone tone) {
        this.tone = tone;
    }

    @Override
    public void run() {
        tone.play();
    }

}
