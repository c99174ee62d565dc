/*
 * Tests how ServiceListener handles device contexts with fusion off and on, and tests
 * KalmanFilter.update on its own. The anonymous TelolibCallback records every position and message
 * into lists that the tests read. With fusion on, fusingListener registers an accelerometer, an
 * orientation sensor and a gyroscope, and sensorSet feeds them readings 20 ms apart on
 * Robolectric's clock. Fusion output is read back from IMU_POSITION messages, and one test also
 * compares those with the IMU log file.
 */
package de.syralio.assist.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import de.syralio.assist.ServiceListener;
import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.ServiceListeners.TelolibCallback;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;
import de.syralio.assist.io.net.rpc.result.DeviceContextImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FusionTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Position> positions = new ArrayList<>();
    private final List<TelolibMessage> messages = new ArrayList<>();

    private final TelolibCallback callback = new TelolibCallback() {
        public void onPositionServiceStarted() { }
        public void onPositionServiceStopped() { }
        public void onMessage(TelolibMessage message) { messages.add(message); }
        public void onDevicePosition(Position position) { positions.add(position); }
        public void onReceiverDetails(ReceiverSet receiverSet) { }
    };

    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor orientation;
    private Sensor gyroscope;

    /**
     * Builds a context holding position (x, y, 0) at time t with sigma 0.05, zero velocity and
     * three heard receivers; context(1.5, 2.0, 1000.3) must come back unchanged when fusion is
     * off.
     */
    private static DeviceContextImpl context(double x, double y, double t) throws Exception {
        return new DeviceContextImpl(new JSONObject("{\"status\":0,\"belief\":{\"position\":{\"x\":" + x + ",\"y\":" + y
                + ",\"z\":0,\"t\":" + t + ",\"sigma\":0.05},\"velocity\":{\"x\":0,\"y\":0,\"z\":0},\"beliefTime\":" + t
                + ",\"muted\":0,\"lastHeardTime\":" + t + ",\"received\":{\"R1\":1,\"R2\":1,\"R3\":1}}}"));
    }

    /** A ServiceListener with fusion on, over a phone with accelerometer, orientation and gyroscope. */
    private ServiceListener fusingListener() {
        // Sets the sensors field that sensorSet uses, so sensorSet may only run after this method.
        sensors = shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(orientation);
        sensors.addSensor(gyroscope);
        // The sensors are added before the ServiceListener is built, so they are already there
        // when it is constructed.
        ServiceListener listener = new ServiceListener(callback, application);
        listener.enableFusion(true);
        return listener;
    }

    /** One set of readings 20 ms after the last, facing east, with the given vertical swing. */
    private void sensorSet(double swing) {
        // Advancing the clock by 20 ms per set gives 50 sets per simulated second; the
        // accelerometer's z reading is 9.81 plus swing.
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{90f, 0f, 0f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0f, 0f, 0f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, (float) (9.81 + swing)}).build());
    }

    /**
     * The order follows message arrival, so the last entry is the latest estimate.
     */
    private List<double[]> imuPositions() throws Exception {
        List<double[]> imu = new ArrayList<>();
        for (TelolibMessage m : messages) {
            if (m.getMessageType() == TelolibMessage.MessageType.IMU_POSITION) {
                imu.add(new double[]{m.getJSONObject().getDouble("x"), m.getJSONObject().getDouble("y")});
            }
        }
        return imu;
    }

    @Test
    public void fusionOffHandsContextsStraightBack() throws Exception {
        ServiceListener listener = new ServiceListener(callback, application);
        listener.enableFusion(false);

        // With fusion off the context comes back as exactly one position carrying its x and y.
        listener.getCallback().onDeviceContext(context(1.5, 2.0, 1000.3));

        assertEquals(1, positions.size());
        assertEquals(1.5, positions.get(0).getX(), 1e-9);
        assertEquals(2.0, positions.get(0).getY(), 1e-9);
    }

    @Test
    public void fusionOnSendsImuPositionsThatFollowTheFixes() throws Exception {
        ServiceListener listener = fusingListener();
        // Building the fusing listener must have left listeners on the sensor manager.
        assertFalse(sensors.getListeners().isEmpty());

        // Walking east along y = 2 at 1 m/s: a fix every second, 50 sensor sets a second, two
        // steps a second (the acceleration swings around gravity).
        for (int second = 0; second < 20; second++) {
            // The fix at second s is x = 1 + s at time 1000 + s, so the last fix, at s = 19, is x
            // = 20.
            listener.getCallback().onDeviceContext(context(1.0 + second, 2.0, 1000 + second));
            for (int i = 0; i < 50; i++) {
                // The first two seconds are still; after that the swing runs through two sine
                // cycles per 50 sets, e.g. i = 6 gives 2 sin(0.48π) ≈ 2.0.
                sensorSet(second < 2 ? 0 : 2.0 * Math.sin(2 * Math.PI * 2 * i / 50.0));
            }
        }

        List<double[]> imu = imuPositions();
        // 20 seconds of 50 sets must yield over 100 estimates, and the last must lie within 3 of x
        // = 20 and within 0.5 of y = 2.
        assertTrue(imu.size() > 100);
        double[] last = imu.get(imu.size() - 1);
        assertEquals(20.0, last[0], 3.0);
        assertEquals(2.0, last[1], 0.5);
    }

    @Test
    public void noEstimateBeforeFiftySensorSetsFollowTheFirstFix() throws Exception {
        ServiceListener listener = fusingListener();
        // Sets before the first fix do not count toward the fifty.
        for (int i = 0; i < 10; i++) sensorSet(0);
        listener.getCallback().onDeviceContext(context(1.0, 2.0, 1000));

        // 49 sets after the fix give no estimate; the 50th gives the first.
        for (int i = 0; i < 49; i++) sensorSet(0);
        assertTrue(imuPositions().isEmpty());

        sensorSet(0);
        assertFalse(imuPositions().isEmpty());
    }

    @Test
    public void imuLogHoldsOneRecordALineForEachImuPosition() throws Exception {
        ServiceListener listener = fusingListener();
        // Logging spans the whole run, so every IMU position of the run is in the file.
        listener.startLogging();
        for (int i = 0; i < 10; i++) sensorSet(0);
        listener.getCallback().onDeviceContext(context(1.0, 2.0, 1000));
        for (int i = 0; i < 60; i++) sensorSet(0);
        listener.stopLogging();

        List<double[]> imu = imuPositions();
        assertTrue(imu.size() > 1);
        // Reads the first file in external storage's Data folder whose name ends in "imu"; each
        // line's x;y must equal the matching message with no tolerance.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Data").listFiles((d, name) -> name.endsWith("imu"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(imu.size(), lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String[] xy = lines.get(i).split(";");
            assertEquals(imu.get(i)[0], Double.parseDouble(xy[0]), 0);
            assertEquals(imu.get(i)[1], Double.parseDouble(xy[1]), 0);
        }
    }

    @Test
    public void kalmanCorrectionFollowsTheTrustedSide() {
        RealMatrix identity = MatrixUtils.createRealIdentityMatrix(2);
        RealMatrix prior = new Array2DRowRealMatrix(2, 1);
        RealMatrix innovation = new Array2DRowRealMatrix(new double[][]{{0.5}, {0.1}});

        KalmanFilter trustFix = new KalmanFilter();
        // The innovation (0.5, 0.1) meets a zero prior; with 1e-6 in the sixth argument and
        // identity in the last, the state lands on the innovation itself.
        trustFix.update(prior, identity.scalarMultiply(0.01), innovation, identity, identity, identity.scalarMultiply(1e-6), identity);
        assertEquals(0.5, trustFix.getState().getEntry(0, 0), 1e-4);
        assertEquals(0.1, trustFix.getState().getEntry(1, 0), 1e-4);

        KalmanFilter trustSteps = new KalmanFilter();
        trustSteps.update(prior, identity.scalarMultiply(0.01), innovation, identity, identity, identity.scalarMultiply(100), identity.scalarMultiply(1e-6));
        // Expected 0.5 × 0.010001 / (0.010001 + 100) ≈ 5.0e-5: the given 0.01 plus the last
        // argument's 1e-6, weighed against the sixth argument's 100.
        assertEquals(0.5 * 0.010001 / 100.010001, trustSteps.getState().getEntry(0, 0), 1e-9);
    }
}
