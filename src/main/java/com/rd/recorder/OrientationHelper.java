/*
 * Watches the accelerometer and reports through Callback each time the phone comes to rest after
 * being moved. One instance is shared per process and is created on the first getInstance call.
 * start resets the detection state and registers the listener, stop unregisters it, and release
 * also drops the callback and the shared instance. Each reading is compared with the previous
 * reading, not with a fixed baseline.
 */
package com.rd.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 通过加速度传感器判断手机移动后静止, 以便重新对焦
 */
class OrientationHelper {

    /**
     * 手机移动后重新静止时回调
     */
    public interface Callback {
        void onChanged();
    }

    /**
     * 任一轴变化超过此值(m/s^2)视为移动
     */
    private static final float MOVE_THRESHOLD = 1.5f;
    /**
     * 各轴变化都小于此值(m/s^2)视为静止
     */
    private static final float STILL_THRESHOLD = 0.5f;
    /**
     * 连续静止的读数次数
     */
    private static final int STILL_COUNT = 5;

    private static OrientationHelper instance;

    private final SensorManager sensorManager;
    private Callback callback;
    private boolean hasLast = false;
    private float lastX;
    private float lastY;
    private float lastZ;
    private boolean moving = false;
    private int stillCount = 0;

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            onReading(event.values[0], event.values[1], event.values[2]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private OrientationHelper(Context context) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    static synchronized OrientationHelper getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored until release.
        if (null == instance) {
            instance = new OrientationHelper(context);
        }
        return instance;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 开始监听加速度传感器
     */
    void start() {
        // After the reset, the first reading following start only becomes the baseline, so a stale
        // value from an earlier session cannot count as movement.
        hasLast = false;
        moving = false;
        stillCount = 0;
        sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * 停止监听
     */
    void stop() {
        sensorManager.unregisterListener(listener);
    }

    /**
     * 停止监听并释放单例
     */
    void release() {
        stop();
        callback = null;
        synchronized (OrientationHelper.class) {
            // Clears the shared field only if it still points here, so releasing an old instance
            // does not drop a newer one.
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void onReading(float x, float y, float z) {
        if (!hasLast) {
            hasLast = true;
            lastX = x;
            lastY = y;
            lastZ = z;
            return;
        }
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        float dz = Math.abs(z - lastZ);
        lastX = x;
        lastY = y;
        lastZ = z;
        // Example: x jumping by 2.0 sets moving. Five readings in a row with every axis changing
        // by less than 0.5 then fire the callback once and clear moving. A change between 0.5 and
        // 1.5 restarts the count without ending the move, and small changes before any move are
        // ignored.
        if (dx > MOVE_THRESHOLD || dy > MOVE_THRESHOLD || dz > MOVE_THRESHOLD) {
            moving = true;
            stillCount = 0;
        } else if (moving) {
            if (dx < STILL_THRESHOLD && dy < STILL_THRESHOLD && dz < STILL_THRESHOLD) {
                stillCount++;
                if (stillCount >= STILL_COUNT) {
                    moving = false;
                    stillCount = 0;
                    if (null != callback) {
                        callback.onChanged();
                    }
                }
            } else {
                stillCount = 0;
            }
        }
    }
}
