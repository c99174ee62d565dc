package de.syralio.assist.io;

/**
 * Light weight interface for background tasks that have different states.
 */
public interface LifecycleTask extends Runnable {
	/**
	 * States a task passes through; FAILING marks an aborted run rather than a normal finish.
	 */
	public enum State {
		STARTING, RUNNING, STOPPING, FINISHED, FAILING;
	}
}
