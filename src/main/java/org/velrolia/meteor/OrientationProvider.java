/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees and hands each
 * new value to a callback. startOrientationProvider looks up both sensors, throws
 * OrientationException if either is absent, and registers one inner listener for both.
 * stopOrientationProvider unregisters that listener and clears it, so the listener field doubles
 * as the started flag that isStarted reads. The listener keeps the latest reading of each sensor
 * and recomputes the heading after every event.
 */
package org.velrolia.meteor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationProvider {

    private Sensor sensorAccelerometer;
    private Sensor sensorMagneticField;

    private MySensorEventListener listener;


    SensorManager sensorManager;

    private Context context;

    public OrientationProvider(Context context) {
        this.context = context;
    }

    public synchronized void startOrientationProvider(OrientationCallback listener) throws OrientationException {
        // Already started: only the callback is swapped, and the sensors stay registered once.
        if (this.listener != null) {
            this.listener.setOcb(listener);
            return;
        }
        if (sensorManager == null)
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are checked before the listener is created, so a throw leaves the provider
        // stopped and isStarted false.
        if (sensorAccelerometer == null)
            throw new OrientationException("No accelerometer found");
        if (sensorMagneticField == null) {
            throw new OrientationException("No mag field sensor found");
        }

        this.listener = new MySensorEventListener(listener);
        sensorManager.registerListener(this.listener, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this.listener, sensorMagneticField, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public synchronized void stopOrientationProvider() {
        if (listener == null)
            return;
        sensorManager.unregisterListener(listener, sensorAccelerometer);
        sensorManager.unregisterListener(listener, sensorMagneticField);
        listener = null;
    }

    public boolean isStarted() {
        return listener != null;
    }

    public interface OrientationCallback {
        void onOrientation(float mAzimuth);
    }

    private class MySensorEventListener implements SensorEventListener {

        private float mAzimuth; // degree
        private OrientationCallback ocb;

        private float[] valuesAccelerometer;
        private float[] valuesMagneticField;

        private float[] matrixR;
        private float[] matrixI;
        private float[] matrixValues;

        private MySensorEventListener(OrientationCallback ocb) {
            this.ocb = ocb;
            valuesAccelerometer = new float[3];
            valuesMagneticField = new float[3];
            matrixR = new float[9];
            matrixI = new float[9];
            matrixValues = new float[3];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            final int type = event.sensor.getType();
            switch (type) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Copied element by element into the listener's own array, so the reading is
                    // kept until the other sensor reports.
                    for (int i = 0; i < 3; i++) {
                        valuesAccelerometer[i] = event.values[i];
                    }
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    for (int i = 0; i < 3; i++) {
                        valuesMagneticField[i] = event.values[i];
                    }
                    break;
            }

            // Combines the newest accelerometer and magnetometer arrays; an event of either type
            // triggers a full recomputation.
            boolean success = SensorManager.getRotationMatrix(
                    matrixR,
                    matrixI,
                    valuesAccelerometer,
                    valuesMagneticField);

            // When no rotation matrix can be built, the event is dropped and the callback gets
            // nothing.
            if (success) {
                SensorManager.getOrientation(matrixR, matrixValues);

                // matrixValues[0] is the azimuth in radians, which getOrientation gives in the
                // range -π to π, so the callback receives -180 to 180 degrees; for example, 1.5708
                // rad becomes 90.0.
                final Double azimuth = Math.toDegrees(matrixValues[0]);
                final Double pitch = Math.toDegrees(matrixValues[1]);
                final Double roll = Math.toDegrees(matrixValues[2]);

                mAzimuth = azimuth.floatValue();
                if (ocb != null) {
                    ocb.onOrientation(mAzimuth);
                }

            }
        }

        /**
         * Called from startOrientationProvider under its lock; later events go to the new
         * callback.
         */
        public void setOcb(OrientationCallback ocb) {
            this.ocb = ocb;
        }
    }

    /**
     * Inner, non-static class, so each instance is tied to an OrientationProvider; it is thrown
     * when a required sensor is missing.
     */
    public class OrientationException extends Exception {
        public OrientationException(String message) {
            super(message);
        }
    }
}
