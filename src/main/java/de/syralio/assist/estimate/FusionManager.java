package de.syralio.assist.estimate;

import android.app.Application;

import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;

/**
 * Hands fixes and device contexts to the position tracker while fusion is on, and straight back
 * to the callback while it is off. The phone's sensors reach the tracker through the
 * LifecycleTracker, which runs while fusion is on.
 */
public class FusionManager implements Tracker.PositionCallback {

	private final PositionCallback callback;
	private final PositionTracker tracker;
	private final LifecycleTracker lifecycleTracker;
	private boolean enabled = false;

	public FusionManager(Application application, PositionCallback callback) {
		this.callback = callback;
		this.tracker = new PositionTracker(application.getApplicationContext(), this);
		// The lifecycle tracker gets the tracker's own callback, so sensor samples go to the
		// tracker without passing through this class, whether fusion is on or off.
		this.lifecycleTracker = new LifecycleTracker(application, tracker.getCallback());
	}

	/**
	 * Starts or stops the sensors; starting again also resumes sampling after an activity's
	 * onDestroy stopped it.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		lifecycleTracker.setTracking(enabled);
	}

	public void addPosition(Position position) {
		// Fixes reach the tracker only while fusion is on. While it is off they go straight to the
		// callback and no estimate is made.
		if (enabled) {
			tracker.onPosition(position);
		} else {
			callback.onPosition(position);
		}
	}

	public void addDeviceContext(DeviceContext context) {
		if (enabled) {
			tracker.onDeviceContext(context);
		} else {
			// While fusion is off, only the fix inside the context is passed on; the rest of the
			// context is dropped.
			callback.onPosition(context.getPosition());
		}
	}

	public void destroy() {
		// This stops the sensors but leaves enabled as it was, so a later fix is still routed by
		// the last setEnabled value.
		lifecycleTracker.setTracking(false);
		tracker.flushLog();
	}

	public void startLogging() {
		tracker.startLogging();
	}

	public float stopLogging() {
		return tracker.stopLogging();
	}

	public void resetImu() {
		tracker.reset();
	}

	@Override
	public void onPosition(Position p) {
		callback.onPosition(p);
	}

	@Override
	public void onEstimate(Position p, int type) {
		callback.onPositionUpdate(p, type);
	}

	public interface PositionCallback {
		void onPosition(Position pos);

		void onPositionUpdate(Position position, int type);
	}
}
