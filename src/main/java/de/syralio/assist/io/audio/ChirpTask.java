package de.syralio.assist.io.audio;

import de.syralio.assist.io.LifecycleTask;

/**
 * Deprecated task that plays its tone; the tone is never assigned, so run throws
 * NullPointerException.
 */
@Deprecated
public class ChirpTask implements LifecycleTask {
    private ChirpTone tone;

    @Override
    public void run() {
        tone.play();
    }

}
