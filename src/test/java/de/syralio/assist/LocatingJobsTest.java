/*
 * Drives the locating service end to end under Robolectric. Each test starts a PositioningServer
 * from StandIn on a free port and lets LocatingHarness bind and start the service against it. It
 * then calls one method of app.control and waits on what the harness's lists record: positions,
 * messages, events and receivers. setUp builds a fresh server and harness for every test, and
 * tearDown closes the harness before stopping the server. Positions keep arriving while the
 * service polls, so most waits are conditions on those lists or are relative to their current
 * size.
 */
package de.syralio.assist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.syralio.assist.android.ui.activity.utils.ReceiverPoller;
import de.syralio.assist.data.Belief;
import de.syralio.assist.io.ServiceListeners.AllDevicesContextListener;
import de.syralio.assist.io.ServiceListeners.ConfigurationDetailsListener;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;
import de.syralio.assist.io.ServiceListeners.TelolibMessage.MessageType;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PositioningServer;

@RunWith(RobolectricTestRunner.class)
public class LocatingJobsTest {
    private PositioningServer server;
    private LocatingHarness app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = new LocatingHarness();
    }

    @After
    public void tearDown() {
        // The harness is closed first, while the server it talks to is still running.
        app.close();
        server.stop();
    }

    private void awaitPositions(int count) {
        // The target is fixed before waiting: with 3 positions recorded and count 2, the wait ends
        // once the list holds 5, whatever arrives meanwhile.
        int target = app.positions.size() + count;
        app.await(count + " more positions", () -> app.positions.size() >= target);
    }

    @Test
    public void startLocatingServiceDeliversTheTrackInOrder() {
        app.start(server);

        // Absolute indices are safe only here, where nothing was recorded before the start; later
        // tests wait relative to the current size.
        app.await("three positions", () -> app.positions.size() >= 3);
        assertEquals(1.0, app.positions.get(0).getX(), 1e-9);
        assertEquals(2.0, app.positions.get(1).getX(), 1e-9);
        assertEquals(3.0, app.positions.get(2).getX(), 1e-9);
        // Besides positions, the start must have reported a connection, the device slot and the
        // params, and the harness must have logged "slot 1".
        assertTrue(app.hasMessage(MessageType.CONNECTION));
        assertTrue(app.hasMessage(MessageType.DEVICE_SLOT_ID));
        assertTrue(app.hasMessage(MessageType.PARAMS));
        assertTrue(app.events.contains("slot 1"));
    }

    @Test
    public void receiverPollerDeliversTheServersReceivers() {
        app.start(server);
        awaitPositions(1);
        // Receiver lists gathered during the start are dropped, so only a list delivered by the
        // poller can end the wait.
        app.receivers.clear();

        // The poller gets app.control and is started with the arguments 0, 1 and TimeUnit.SECONDS.
        new ReceiverPoller(app.control).Start(0, 1, TimeUnit.SECONDS);

        app.await("receivers", () -> !app.receivers.isEmpty());
        // The first delivered set must hold four receivers, the count this test expects from the
        // sample receivers file.
        assertEquals(4, app.receivers.get(0).size());
    }

    @Test
    public void getConfigurationReportsAndSavesIt() {
        final List<Configuration> configurations = new CopyOnWriteArrayList<>();
        // The listener goes in before app.start, so it is in place for any reply that comes during
        // or after the start.
        app.listener.set((ConfigurationDetailsListener) configurations::add);
        app.start(server);
        awaitPositions(1);

        app.control.getConfiguration();

        app.await("configuration", () -> !configurations.isEmpty());
        Configuration configuration = configurations.get(0);
        // The reported address is the server's base URL; the same string and the cookie are stored
        // in the "pref" SharedPreferences under "ServerAddress" and "Cookie", and the cookie may
        // not be empty.
        assertEquals(StandIn.address(server), configuration.getServerAddress());
        SharedPreferences pref = app.application.getSharedPreferences("pref", Context.MODE_PRIVATE);
        assertEquals(StandIn.address(server), pref.getString("ServerAddress", null));
        assertEquals(configuration.getCookie(), pref.getString("Cookie", null));
        assertTrue(configuration.getCookie().length() > 0);
    }

    @Test
    public void activityPauseAndResumeStopAndRestartPolling() throws Exception {
        app.start(server);
        awaitPositions(2);
        // A plain Activity taken through create, start and resume; only its pause and resume are
        // used below, with no harness call in between.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start().resume();

        activity.pause();
        // The half second lets a request already under way at the pause finish, so its position is
        // counted in paused rather than seen as a new one.
        Thread.sleep(500);
        int paused = app.positions.size();
        Thread.sleep(1000);
        // A further second with the list unchanged shows that polling has stopped.
        assertEquals(paused, app.positions.size());

        activity.resume();
        awaitPositions(2);
    }

    @Test
    public void restartContinuesAgainstTheNewAddress() throws Exception {
        // A second server with a one-line track, the sample receivers, no installation and an
        // empty password, started on its own free port.
        PositioningServer other = new PositioningServer(Arrays.asList("50 5 0 0.2"),
                Files.readAllLines(Paths.get(StandIn.SAMPLE + "receivers.txt")), null, "").start(0);
        try {
            app.start(server);
            awaitPositions(1);

            // The wait ends only on x = 50, which here only the second server's track yields.
            app.control.setServerAddressAndRestart(StandIn.address(other));
            // The list is not empty at this point because of awaitPositions(1), so reading index
            // size - 1 cannot fail.
            app.await("a position of the new server", () -> app.positions.get(app.positions.size() - 1).getX() == 50.0);

            // Here the address change, refresh and restart are three separate calls; a last
            // position below x = 50 shows the service is back on the first server.
            app.control.setServerAddress(StandIn.address(server));
            app.control.refresh();
            app.control.restartLocatingService();
            app.await("a position of the first server", () -> app.positions.get(app.positions.size() - 1).getX() < 50.0);
        } finally {
            // Stopping in finally frees the second server's port even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void serverAddressWithoutADotKeepsItsHostAndPort() {
        app.control.setServerAddress("localhost:8080/");
        assertEquals("http://localhost:8080/", app.control.getServerAddress());
        app.control.setServerAddress("http://localhost:8080/");
        assertEquals("http://localhost:8080/", app.control.getServerAddress());
    }

    @Test
    public void resumeAfterStopLeavesTheServiceAnswering() {
        app.start(server);
        awaitPositions(1);
        // Logins so far are counted first, so only a login after the stop, resume and restart can
        // end the wait.
        int logins = app.count(MessageType.CONNECTION);

        app.control.sendMessage(LocatingService.Action.STOP_LOCATING);
        app.control.resume();
        app.control.restartLocatingService();

        app.await("a new login", () -> app.count(MessageType.CONNECTION) > logins);
    }

    @Test
    public void refreshAndRestartBeforeTheStartLeaveTheStartWorking() {
        // Only binds the service; nothing has been started yet when refresh and a raw RESTART
        // arrive.
        app.bindService();
        app.control.refresh();
        app.control.sendMessage(LocatingService.Action.RESTART);
        // The address is set after those calls, and one position proves the first real start still
        // works.
        app.control.setServerAddress(StandIn.address(server));
        app.control.startLocatingService(false);

        awaitPositions(1);
    }

    @Test
    public void emptyParamsRepliesAreAskedForAgainAfterAPause() throws Exception {
        // empty switches getParams to an empty reply; asked counts how many such empty replies
        // were served.
        final AtomicBoolean empty = new AtomicBoolean();
        final AtomicInteger asked = new AtomicInteger();
        PositioningServer emptyParams = new PositioningServer(Files.readAllLines(Paths.get(StandIn.SAMPLE + "track.txt")),
                Files.readAllLines(Paths.get(StandIn.SAMPLE + "receivers.txt")), null, "") {
            @Override
            protected JSONObject call(String method, JSONObject params) throws JSONException {
                // Only getParams changes, and only while the flag is on; every other call goes to
                // the normal implementation.
                if (method.equals("getParams") && empty.get()) {
                    asked.incrementAndGet();
                    return new JSONObject();
                }
                return super.call(method, params);
            }
        }.start(0);
        try {
            app.start(emptyParams);
            awaitPositions(1);

            // A start that reloads the saved session pings with its cookie, then asks for params.
            empty.set(true);
            app.control.startLocatingService();
            app.await("a params request", () -> asked.get() > 0);
            Thread.sleep(2000);
            // Turning the flag off freezes asked, since later requests no longer reach the
            // counting branch.
            empty.set(false);

            // Fewer than 5 requests in the two seconds means the empty reply is asked for again
            // only after a pause, not in a tight loop.
            assertTrue("asked " + asked.get() + " times in 2 s", asked.get() < 5);
        } finally {
            emptyParams.stop();
        }
    }

    @Test
    public void destroyLogsOutAndSavesThePreferences() {
        app.start(server);
        awaitPositions(1);

        // destroy must log out, report "stopped" and leave the server address saved in the "pref"
        // SharedPreferences.
        app.control.destroy();

        app.await("logout", () -> app.hasMessage(MessageType.LOGOUT));
        assertTrue(app.events.contains("stopped"));
        SharedPreferences pref = app.application.getSharedPreferences("pref", Context.MODE_PRIVATE);
        assertEquals(StandIn.address(server), pref.getString("ServerAddress", null));
    }

    @Test
    public void installationAndAllContextsReachTheApp() throws Exception {
        final List<Map<String, Belief>> all = new CopyOnWriteArrayList<>();
        // Set before the start, so the listener is in place from the first moment; maps gathered
        // until the installation arrives are dropped by all.clear().
        app.listener.set((AllDevicesContextListener) all::add);
        app.start(server);
        // An EXTENSION message marks that the installation reached the app.
        app.await("installation", () -> app.hasMessage(MessageType.EXTENSION));
        awaitPositions(1);
        all.clear();

        app.control.sendMessage(LocatingService.Action.EXECUTE_ALL_CONTEXT);

        // The list was cleared after the start, so only a map that arrives after
        // EXECUTE_ALL_CONTEXT can end the wait, and it must hold an entry under "1".
        app.await("all contexts", () -> !all.isEmpty() && all.get(0).containsKey("1"));
        // Each EXTENSION message must carry the installation named "Lab".
        for (TelolibMessage m : app.messages) {
            if (m.getMessageType() == MessageType.EXTENSION) {
                assertEquals("Lab", m.getJSONObject().getJSONObject("installation").getString("name"));
            }
        }
    }

    @Test
    public void unreachableServerIsReportedAsServerError() throws Exception {
        int port;
        // The socket only finds a free port and closes at the end of the try, so a connection to
        // that port is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        app.bindService();
        // Nothing calls app.start here; the address is set directly, and the failed connection
        // must show up as a SERVER message with code -1.
        app.control.setServerAddress("http://127.0.0.1:" + port + "/");
        app.control.startLocatingService(false);

        app.await("SERVER -1", () -> {
            for (TelolibMessage m : app.messages) {
                if (m.getMessageType() == MessageType.SERVER && m.getMessageCode() == -1) return true;
            }
            return false;
        });
    }

    @Test
    public void composeEmailStartsTheMailComposer() {
        // The activity is only created; Robolectric records the intents it starts, and shadowOf
        // reads the next one back.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        // The intent must be ACTION_SENDTO with data "mailto:" and carry the recipients, subject
        // and body as the standard email extras.
        app.control.composeEmail(new String[]{"lab@example.org"}, "Log", activity, "Attached.");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:", intent.getDataString());
        assertArrayEquals(new String[]{"lab@example.org"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Log", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Attached.", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
