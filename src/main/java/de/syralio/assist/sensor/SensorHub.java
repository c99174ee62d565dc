/*
 * Collects accelerometer, magnetic field, orientation and gyroscope readings from Android's
 * SensorManager and passes them in groups to the static SampleListener. start() registers this hub
 * with all four sensors and creates the Vector3 holders that each event overwrites in place. Every
 * onSensorChanged call records the event in the inner snapshot. The snapshot hands the four
 * vectors on once orientation, accelerometer and gyroscope have each reported since the last
 * hand-off. stop() unregisters the hub and drops the SensorManager, so a later start() fetches it
 * again.
 */
package de.syralio.assist.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorHub implements SensorEventListener
{
    private Context context;
    private SensorManager sensorManager = null;
	/**
	 * The listener is static, so one listener receives the samples of every SensorHub instance.
	 */
	public static SampleListener listener;
    SensorSnapshot snapshot = new SensorSnapshot();
	/**
	 * These four vectors are created in start() and replaced each time start() runs. Between those
	 * calls every event of the matching type overwrites them.
	 */
	Vector3 orientation;
	Vector3 gyroscope;
	Vector3 accelerometer;
	Vector3 magnetic;

    public SensorHub(final Context context)
    {
        this.context = context;
    }

    public void onSensorChanged(SensorEvent event)
    {
        if(snapshot!=null)
        {
            snapshot.record(event);
            snapshot.dispatchIfReady();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    public void stop()
    {
        unregister();
        sensorManager = null;
    }

    public void start()
    {
        // The SensorManager is fetched lazily and fetched again after stop() has cleared it.
        if(sensorManager == null)
            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        // Registration uses the default sensor of each type at SENSOR_DELAY_GAME, and all four
        // readings arrive through onSensorChanged.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);

	    orientation = new Vector3();
	    accelerometer = new Vector3();
	    magnetic = new Vector3();
	    gyroscope = new Vector3();

    }

    /**
     * Does nothing when the hub was never started or has already been stopped.
     */
    public void unregister()
    {
        if(sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    public interface SampleListener
    {
        public void onSamples(Vector3[] samples);
    }

    private class SensorSnapshot
    {
        private int eventCount = 0;
        private String label;
        private boolean hasOrientation;
        private boolean hasAccelerometer;
        private boolean hasMagnetic;
        private boolean hasGyroscope;
        /**
         * The same array and the same Vector3 objects go out on every dispatch, so a listener that
         * keeps them sees later events overwrite their values.
         */
        Vector3[] samples;

        public SensorSnapshot()
        {
            reset();
            samples = new Vector3[4];
        }

        public void reset()
        {
            hasOrientation = false;
            hasAccelerometer = false;
            hasMagnetic = false;
            hasGyroscope = false;
            eventCount = 0;
            label = "";
        }

        public void record(SensorEvent event)
        {
            switch(event.sensor.getType())
            {
                case Sensor.TYPE_ACCELEROMETER:
                    hasAccelerometer = true;
	                accelerometer.setFromArray(event.values);
                    break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                    hasMagnetic = true;
	                magnetic.setFromArray(event.values);
                    break;
                case Sensor.TYPE_ORIENTATION:
                    hasOrientation = true;
	                orientation.setFromArray(event.values);
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    hasGyroscope = true;
	                gyroscope.setFromArray(event.values);
                    break;
            }
        }

        /**
         * The magnetic field is not required. Its slot holds the most recent magnetic reading,
         * which can be older than the other three or still all zeros.
         */
        public void dispatchIfReady()
        {
            if(hasOrientation && hasAccelerometer && hasGyroscope)
            {
	            samples[0] = accelerometer;
	            samples[1] = orientation;
	            samples[2] = gyroscope;
	            samples[3] = magnetic;

                if(listener != null)
                    listener.onSamples(samples);

                // Clearing the flags means the next dispatch waits for new orientation,
                // accelerometer and gyroscope events.
                reset();
            }
        }
    }
}
