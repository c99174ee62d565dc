package de.syralio.assist.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;



import de.syralio.assist.ServiceListener;
import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.ServiceListeners.TelolibCallback;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;
import de.syralio.assist.io.net.rpc.result.DeviceContextImpl;
import de.syralio.assist.io.net.rpc.result.PositionImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

    private final List<Position> positions = new ArrayList<>();
    private final List<TelolibMessage> messages = new ArrayList<>();

    private final TelolibCallback callback = new TelolibCallback() {
        public void onPositionServiceStarted() { }
        public void onPositionServiceStopped() { }
        public void onMessage(TelolibMessage message) { messages.add(message); }
        public void onDevicePosition(Position position) { positions.add(position); }
        public void onReceiverDetails(ReceiverSet receiverSet) { }
    };

    private static DeviceContextImpl context(double x, double y, double t) throws Exception {
        return new DeviceContextImpl(new JSONObject("{\"status\":0,\"belief\":{\"position\":{\"x\":" + x + ",\"y\":" + y
                + ",\"z\":0,\"t\":" + t + ",\"sigma\":0.05},\"velocity\":{\"x\":0,\"y\":0,\"z\":0},\"beliefTime\":" + t
                + ",\"muted\":0,\"lastHeardTime\":" + t + ",\"received\":{\"R1\":1,\"R2\":1,\"R3\":1}}}"));
    }

    @Test
    public void fusionOffHandsContextsStraightBack() throws Exception {
        ServiceListener listener = new ServiceListener(callback, RuntimeEnvironment.getApplication());
        listener.enableFusion(false);

        listener.getCallback().onDeviceContext(context(1.5, 2.0, 1000.3));

        assertEquals(1, positions.size());
        assertEquals(1.5, positions.get(0).getX(), 1e-9);
        assertEquals(2.0, positions.get(0).getY(), 1e-9);
    }

    @Test
    public void fusionOnSendsImuPositionsThatFollowTheFixes() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowSensors.addSensor(accelerometer);
        shadowSensors.addSensor(orientation);
        shadowSensors.addSensor(gyroscope);

        ServiceListener listener = new ServiceListener(callback, application);
        listener.enableFusion(true);
        assertFalse(shadowSensors.getListeners().isEmpty());

        // Walking east along y = 2 at 1 m/s: a fix every second, 50 sensor sets a second, two
        // steps a second (the acceleration swings around gravity).
        double t = 1000;
        for (int second = 0; second < 20; second++) {
            listener.getCallback().onDeviceContext(context(1.0 + second, 2.0, t + second));
            for (int i = 0; i < 50; i++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                double swing = second < 2 ? 0 : 2.0 * Math.sin(2 * Math.PI * 2 * i / 50.0);
                shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{90f, 0f, 0f}).build());
                shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0f, 0f, 0f}).build());
                shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, (float) (9.81 + swing)}).build());
            }
        }

        List<double[]> imu = new ArrayList<>();
        for (TelolibMessage m : messages) {
            if (m.getMessageType() == TelolibMessage.MessageType.IMU_POSITION) {
                imu.add(new double[]{m.getJSONObject().getDouble("x"), m.getJSONObject().getDouble("y")});
            }
        }
        assertTrue(imu.size() > 100);
        double[] last = imu.get(imu.size() - 1);
        assertEquals(20.0, last[0], 3.0);
        assertEquals(2.0, last[1], 0.5);
    }
}
