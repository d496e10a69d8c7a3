package com.calberia.flashlightpp;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer between resume() and pause() and reports a shake: several strong
 * jolts within about a second. A phone lying still or moved gently never reaches the jolt force.
 */
public class ShakeListener implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    // A jolt is an acceleration of at least this many g; gravity alone is 1 g.
    private static final double JOLT_FORCE = 2.5;
    // Readings closer than this to the last jolt belong to that jolt.
    private static final long JOLT_GAP_NS = 100000000L;
    // This many jolts within SHAKE_NS make one shake.
    private static final int SHAKE_JOLTS = 3;
    private static final long SHAKE_NS = 1000000000L;

    private final SensorManager sensorManager;
    private OnShakeListener mShakeListener;
    private int jolts = 0;
    private long firstJolt;
    private long lastJolt;

    public ShakeListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void resume() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void pause() {
        sensorManager.unregisterListener(this);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH < JOLT_FORCE) {
            return;
        }
        long now = event.timestamp;
        if (jolts > 0 && now - lastJolt < JOLT_GAP_NS) {
            return;
        }
        // A jolt after the window starts a new shake, so one shake calls onShake once.
        if (jolts == 0 || now - firstJolt > SHAKE_NS) {
            jolts = 0;
            firstJolt = now;
        }
        lastJolt = now;
        if (++jolts == SHAKE_JOLTS && mShakeListener != null) {
            mShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
