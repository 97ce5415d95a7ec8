/*
 * Listens to the device light sensor and reports dark or bright readings to a listener. start
 * looks up the light sensor and registers for readings only if the device has one. stop
 * unregisters and clears it, so calling stop on a device without the sensor does nothing. Each
 * reading is classified by its lux value, with a gap between the two thresholds.
 */
package a5;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 相機開啟期間讀取光線感應器，環境變暗或變亮時通知監聽者
 */
public class AmbientLightManager implements SensorEventListener {

    // 低於此照度視為昏暗，高於 BRIGHT_LUX 視為明亮，兩者之間不改變狀態
    private static final float DARK_LUX = 45.0f;
    private static final float BRIGHT_LUX = 450.0f;

    private final SensorManager sensorManager;
    private final AmbientLightListener listener;
    private Sensor lightSensor;

    public AmbientLightManager(Context context, AmbientLightListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    public void start() {
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (lightSensor != null) {
            sensorManager.unregisterListener(this);
            lightSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float lux = event.values[0];
        // A reading of 45 lux or less reports dark, and 450 lux or more reports bright. A reading
        // such as 200 lux calls neither. The listener is called again on every reading that
        // qualifies, not only when the state changes.
        if (lux <= DARK_LUX) {
            listener.onAmbientDark();
        } else if (lux >= BRIGHT_LUX) {
            listener.onAmbientLight();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface AmbientLightListener {
        void onAmbientDark();

        void onAmbientLight();
    }
}
