/*
 * Starts, binds and tears down the library in a fixed order for each test and collects every
 * callback into thread-safe lists that await polls. start must run bindService before
 * startLocatingService so the bind finds a service, and close runs the service thread's queued
 * work before onDestroy.
 */
package de.syralio.assist;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.ServiceListeners.SlotIdListener;
import de.syralio.assist.io.ServiceListeners.TelolibCallback;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.PositioningServer;

/**
 * An app's side of the library against the stand-in server: its Application, a TelolibCallback
 * that records what arrives, ServiceListener and LocatingServiceControl. The test does the host's
 * part of binding the service, which Robolectric leaves out.
 */
public class LocatingHarness implements TelolibCallback {
    public final Application application = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let the library's threads append while the test thread iterates them in
     * await and the helpers.
     */
    public final List<Position> positions = new CopyOnWriteArrayList<>();
    public final List<TelolibMessage> messages = new CopyOnWriteArrayList<>();
    public final List<ReceiverSet> receivers = new CopyOnWriteArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final ServiceListener listener;
    public final LocatingServiceControl control;
    public LocatingService service;

    public LocatingHarness() {
        listener = new ServiceListener(this, application);
        // Slot numbers go into events, which the timeout message of await prints.
        listener.set((SlotIdListener) slot -> events.add("slot " + slot));
        control = new LocatingServiceControl(application, listener);
    }

    /** The host binds the service for the library, as the platform would. */
    public LocatingHarness bindService() {
        Intent intent = new Intent(application, LocatingService.class);
        // The service is created directly, and its binder is registered so the library's
        // bindService call receives it.
        service = Robolectric.buildService(LocatingService.class, intent).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, LocatingService.class), service.onBind(intent));
        return this;
    }

    public LocatingHarness start(PositioningServer server) {
        bindService();
        // The server address is set before starting, so the service's first call goes to this
        // server.
        control.setServerAddress(StandIn.address(server));
        control.startLocatingService(false);
        return this;
    }

    /**
     * The app destroys the control; once the service's thread has run what that sent, the
     * platform destroys the service.
     */
    public void close() {
        control.destroy();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the live looper of the thread named LocatingService is idled; a dead thread's
            // looper cannot run anything more.
            if (looper.getThread().getName().equals("LocatingService") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // service is null when bindService was never called, as for a harness built only for its
        // control.
        if (service != null) service.onDestroy();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            // Each round runs pending main-looper work before testing the condition, and the 20 ms
            // sleep gives the other threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure.
                break;
            }
        }
        fail("timed out waiting for " + what + "; messages " + messages + ", events " + events);
    }

    public boolean hasMessage(TelolibMessage.MessageType type) {
        for (TelolibMessage m : messages) {
            // Null messages are skipped, here and in count.
            if (m != null && m.getMessageType() == type) return true;
        }
        return false;
    }

    public int count(TelolibMessage.MessageType type) {
        int n = 0;
        for (TelolibMessage m : messages) {
            if (m != null && m.getMessageType() == type) n++;
        }
        return n;
    }

    public void onPositionServiceStarted() { events.add("started"); }
    public void onPositionServiceStopped() { events.add("stopped"); }
    public void onMessage(TelolibMessage message) { messages.add(message); }
    public void onDevicePosition(Position position) { positions.add(position); }
    public void onReceiverDetails(ReceiverSet receiverSet) { receivers.add(receiverSet); }
}
