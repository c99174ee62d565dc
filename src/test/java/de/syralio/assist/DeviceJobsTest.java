/*
 * Drives the library end to end in Robolectric against a PositioningServer started per test: audio
 * chirp playback and pausing, single-chirp checks, WAV export, BLE scan averaging, volume checks
 * and dialogs, notifications, log files, permissions, coordinate converters and volume keys. Most
 * tests start the server, start a LocatingHarness against it and then poll with await, because
 * results arrive from the service's and the server's threads. Shared state lives in statics (the
 * last AudioTrack on ShadowOutputAudioTrack and the LocatingServiceSettings singleton), so
 * tearDown and some tests reset it to keep one test from seeing another's values.
 */
package de.syralio.assist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import de.syralio.assist.data.Position;
import de.syralio.assist.io.audio.AudioController;
import de.syralio.assist.io.audio.ShadowOutputAudioTrack;
import de.syralio.assist.io.audio.SoundChecker;
import de.syralio.assist.io.utils.TelolibNotifications;
import de.syralio.assist.utils.FileLogWriter;
import de.syralio.assist.utils.PermissionVerifier;
import de.syralio.assist.utils.SyralioPositionConverter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PositioningServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Set by each test that needs a server; tearDown stops it only when it is non-null.
     */
    private PositioningServer server;
    /**
     * Nulled by a test that has already closed it, so tearDown does not close it a second time.
     */
    private LocatingHarness app;

    @After
    public void tearDown() {
        // The harness is closed before the server stops, so the client's last calls still reach a
        // running server.
        if (app != null) app.close();
        if (server != null) server.stop();
        // The settings come from a singleton that outlives the test, so flags turned on by one
        // test are switched back off here.
        LocatingServiceSettings.getInstance().LOG_ENABLED = false;
        LocatingServiceSettings.getInstance().getBleSettings().setEnabled(false);
    }

    /**
     * Builds a server from the given track lines and the sample receivers file, then starts the
     * harness against it.
     */
    private void startWithTrack(String... trackLines) throws Exception {
        server = new PositioningServer(Arrays.asList(trackLines),
                Files.readAllLines(Paths.get(StandIn.SAMPLE + "receivers.txt")), null, "").start(0);
        app = new LocatingHarness().start(server);
    }

    /**
     * The shadow keeps only the most recent track, which is null until one is built; a paused or
     * stopped track counts as not playing.
     */
    private static boolean playing() {
        AudioTrack track = ShadowOutputAudioTrack.lastTrack;
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    @Test
    public void chirpPlaysAndTheMutedFlagPausesAndResumesIt() throws Exception {
        // The six track lines differ only in their last column, which goes 0, 0, 1, 1, 1, 0; the
        // three awaits expect play, pause and play again in that order.
        startWithTrack("1 1 0 0.2 0", "2 1 0 0.2 0", "3 1 0 0.2 1", "4 1 0 0.2 1", "5 1 0 0.2 1", "6 1 0 0.2 0");

        app.await("the chirp to play", DeviceJobsTest::playing);
        app.await("the muted flag to pause it", () -> !playing());
        app.await("it to resume", DeviceJobsTest::playing);
    }

    @Test
    public void singleChirpModePlaysTheBurstTheServerAsksFor() throws Exception {
        server = StandIn.start().setSingleChirp(true);
        // Clears the track left by an earlier test, so only a burst from this run can satisfy the
        // await.
        ShadowOutputAudioTrack.lastTrack = null;
        app = new LocatingHarness().start(server);

        app.await("the burst", DeviceJobsTest::playing);
    }

    @Test
    public void singleChirpModeChecksAgainAfterFailedChecks() throws Exception {
        // Atomic because the server answers on its own thread while the test thread reads the
        // count.
        final AtomicInteger checks = new AtomicInteger();
        server = new PositioningServer(Files.readAllLines(Paths.get(StandIn.SAMPLE + "track.txt")),
                Files.readAllLines(Paths.get(StandIn.SAMPLE + "receivers.txt")), null, "") {
            @Override
            protected JSONObject call(String method, JSONObject params) throws JSONException {
                // The first three getSingleChirp calls throw, so reaching a fourth call shows the
                // client keeps checking after failures.
                if (method.equals("getSingleChirp") && checks.incrementAndGet() <= 3) {
                    throw new IllegalArgumentException("Busy");
                }
                return super.call(method, params);
            }
        }.setSingleChirp(true).start(0);
        app = new LocatingHarness().start(server);

        app.await("a check after the failed ones", () -> checks.get() > 3);
    }

    @Test
    public void saveSignalWritesTheWavFile() throws Exception {
        server = StandIn.start();
        app = new LocatingHarness().start(server);
        app.await("the chirp", DeviceJobsTest::playing);
        short[] samples = ShadowOutputAudioTrack.lastSamples;
        File directory = new File(Environment.getExternalStorageDirectory(), "GoldCodes");

        app.control.saveSignal();

        app.await("the WAV file", () -> {
            File[] files = directory.listFiles();
            // The file length must be the 44-byte WAV header plus 2 bytes per 16-bit sample; with
            // 48000 samples that is 96044 bytes.
            return files != null && files.length == 1 && files[0].length() == 44 + 2L * samples.length;
        });
        byte[] wav = Files.readAllBytes(directory.listFiles()[0].toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
        // Bytes 24 to 26 hold the little-endian sample rate; the fourth byte is left out because
        // it is zero for 48000.
        assertEquals(48000, (wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16);
        int i = 100;
        // Rebuilds sample 100 from bytes 244 and 245: the low byte is masked to stay unsigned, and
        // the high byte keeps its sign so negative samples come out right after the short cast.
        assertEquals(samples[i], (short) ((wav[44 + 2 * i] & 0xff) | wav[45 + 2 * i] << 8));
    }

    @Test
    public void headsetPlugPausesAndUnplugResumesTheChirp() throws Exception {
        server = StandIn.start();
        app = new LocatingHarness().start(server);
        app.await("the chirp", DeviceJobsTest::playing);

        // A plug broadcast with state 1 must pause the chirp and state 0 must resume it.
        app.application.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.await("the pause", () -> !playing());

        app.application.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        app.await("the chirp again", DeviceJobsTest::playing);
    }

    @Test
    public void bleResultsAreAveragedAndSentToTheServer() throws Exception {
        LocatingServiceSettings.getInstance().getBleSettings().setEnabled(true);
        // Without the BLE feature on the shadow package manager the scan would not start; the next
        // test sets it false to cover that path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        server = StandIn.start();
        app = new LocatingHarness().start(server);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scanner registers its callback asynchronously, so the test waits for it before
        // delivering results.
        app.await("the scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{2, 1, 6});
        callback.onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -60, 0));
        callback.onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -70, 0));

        app.await("the bt extension", () -> server.getBluetooth(1) != null && server.getBluetooth(1).has("00:11:22:33:44:55"));
        JSONObject bt = server.getBluetooth(1);
        // Two results for one device, -60 and -70, are expected to be averaged to -65.
        assertEquals(-65, bt.getInt("00:11:22:33:44:55"));

        // A result without a scan record, and a batch of weak results too long for a short sum.
        callback.onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), null, -75, 0));
        // 300 results at -120 sum to -36000, below the short minimum of -32768, yet the average
        // must still come out as -120.
        for (int i = 0; i < 300; i++) {
            callback.onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:77"), record, -120, 0));
        }
        app.await("the long batch", () -> server.getBluetooth(1).has("00:11:22:33:44:77"));
        assertEquals(-75, server.getBluetooth(1).getInt("00:11:22:33:44:66"));
        assertEquals(-120, server.getBluetooth(1).getInt("00:11:22:33:44:77"));
    }

    @Test
    public void bleOnAPhoneWithoutBleLocatesWithoutAScanAndStopsCleanly() throws Exception {
        LocatingServiceSettings.getInstance().getBleSettings().setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        server = StandIn.start();
        app = new LocatingHarness().start(server);
        // Two positions show that locating runs even though no BLE scan could start.
        app.await("two positions", () -> app.positions.size() >= 2);

        app.close();
        app = null;
        // No bt extension may have reached the server, since no scan ran.
        assertNull(server.getBluetooth(1));
    }

    /**
     * Short name for the scan callback type passed with every delivered result.
     */
    private static class ScanSettingsCallbackType {
        static final int ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }

    @Test
    public void soundCheckSetsTheVolumeAndTheBlockerShowsTheDialog() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioController.STREAM);
        // The volume starts at 1 so that starting the service has to raise it.
        audio.setStreamVolume(AudioController.STREAM, 1, 0);
        server = StandIn.start();
        app = new LocatingHarness().start(server);
        // The service is expected to set 12/15 of the maximum, rounded down; with a maximum of 25
        // that is floor(300 / 15) = 20.
        assertEquals((int) Math.floor(12 * max / 15.0), audio.getStreamVolume(AudioController.STREAM));

        app.control.enableVolumeCheck();
        audio.setStreamVolume(AudioController.STREAM, 2, 0);
        // The content change notifies the volume observer, and idling the main looper runs its
        // handler and shows the dialog.
        app.application.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.application.getString(R.string.Syralio_Volume_Alert_Dialog_Title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.application.getString(R.string.Syralio_Volume_Alert_Dialog_Message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void volumeBlockerRegisteredFromAnotherScreenWarnsThere() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        SoundChecker checker = new SoundChecker();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        // The blocker is registered with one activity, shows its dialog and is then unregistered
        // before that activity is destroyed.
        checker.registerVolumeBlocker(first.get());
        audio.setStreamVolume(AudioController.STREAM, 2, 0);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog firstDialog = ShadowAlertDialog.getLatestAlertDialog();
        firstDialog.dismiss();
        checker.unregisterVolumeBlocker(first.get());
        first.destroy();

        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        checker.registerVolumeBlocker(second);
        audio.setStreamVolume(AudioController.STREAM, 3, 0);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();

        // A different, showing dialog proves the warning is built for the second activity rather
        // than reusing the dismissed one.
        assertNotSame(firstDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void serviceNotificationIsPostedAndCancelledWithTheActivity() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Constructing it with true is expected to post exactly one notification, and destroying
        // the activity must cancel it.
        new TelolibNotifications(Activity.class, RuntimeEnvironment.getApplication(), true);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        activity.destroy();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void serviceLogAndImuFileAreWritten() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocatingServiceSettings.getInstance().LOG_ENABLED = true;
        server = StandIn.start();
        app = new LocatingHarness().start(server);
        app.await("a position", () -> !app.positions.isEmpty());

        // Starting and stopping logging is expected to leave a single IMU file ending in "imu"
        // under Data.
        app.listener.startLogging();
        app.listener.stopLogging();
        // The files are checked only after close, which runs the service thread's pending work and
        // then onDestroy.
        app.close();

        File logs = new File(Environment.getExternalStorageDirectory(), "Wayfind/logs");
        app.await("the service log", () -> {
            File[] files = logs.listFiles();
            return files != null && files.length > 0 && files[0].length() > 0;
        });
        String log = new String(Files.readAllBytes(logs.listFiles()[0].toPath()), "UTF-8");
        assertTrue(log.contains("Locatingservice:  start"));
        File[] imu = new File(Environment.getExternalStorageDirectory(), "Data").listFiles();
        assertTrue(imu != null && imu.length == 1 && imu[0].getName().endsWith("imu"));
    }

    @Test
    public void fileWriterBuiltFromABuilderWritesTheList() throws Exception {
        // The file name must end in the given suffix, and the content must be the list's strings
        // written as they are.
        new SyralioFileWriter(new FileLogWriter.Builder(RuntimeEnvironment.getApplication()))
                .writeFile(new ArrayList<>(Arrays.asList("1.0;2.0\n")), "rssi");

        File[] files = new File(Environment.getExternalStorageDirectory(), "Data").listFiles();
        assertTrue(files != null && files.length == 1 && files[0].getName().endsWith("rssi"));
        assertEquals("1.0;2.0\n", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
    }

    @Test
    public void permissionVerifierRequestsAndReportsThePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // One of the three permissions is denied, so hasPermissions must report false while the
        // granted ones report true.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        new PermissionVerifier(activity);

        assertTrue(PermissionVerifier.hasPermission(Manifest.permission.BLUETOOTH));
        assertFalse(PermissionVerifier.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertFalse(PermissionVerifier.hasPermissions());
        // The request covers all three permissions, granted ones included, in this exact order.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_ADMIN}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void convertersGiveKnownCoordinates() {
        // Length of one degree of arc on a sphere of the equatorial radius.
        double oneDegree = 2 * Math.PI * LatLongConverter.EQUATORIAL_RADIUS / 360;

        // Going one degree of arc due east (bearing 90) from 0,0 must give latitude 0 in X and
        // longitude 1 in Y.
        Position east = new LatLongConverter(0, 0, 90).destinationPoint(oneDegree);
        assertEquals(0, east.getX(), 1e-9);
        assertEquals(1, east.getY(), 1e-9);

        SyralioPositionConverter converter = new SyralioPositionConverter(0, 0);
        // The second argument is the northward distance, so one degree of arc north gives latitude
        // 1 and longitude 0.
        double[] north = converter.getLatLng(0, oneDegree);
        assertEquals(1, north[0], 1e-9);
        assertEquals(0, north[1], 1e-9);
        double[] xy = converter.getXY(1, 0);
        assertEquals(0, xy[0], 1e-3);
        // One degree of latitude must map to 110574 m north within 1 m, which is less than
        // oneDegree, so north distances are not taken from the equatorial sphere.
        assertEquals(110574, xy[1], 1);

        // With scale 2 a point converted to x and y and back must return to the same latitude and
        // longitude within 1e-5 degrees.
        SyralioPositionConverter scaled = new SyralioPositionConverter(48.0, 7.8).setScale(2);
        double[] point = scaled.getXY(48.001, 7.8);
        double[] back = scaled.getLatLng(point[0], point[1]);
        assertEquals(48.001, back[0], 1e-5);
        assertEquals(7.8, back[1], 1e-5);
    }

    @Test
    public void volumeKeysRaiseAndLowerTheMusicStream() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        LocatingServiceControl control = new LocatingHarness().control;

        control.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Each key event moves the music stream by exactly one step: 5 up to 6, then down twice to
        // 4.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        control.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        control.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
