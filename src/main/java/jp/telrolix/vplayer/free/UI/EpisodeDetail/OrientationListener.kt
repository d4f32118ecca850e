/*
 * Reads the accelerometer and turns a strong tilt into landscape, reverse landscape or portrait.
 * It calls onRotationDetected only when that choice changes. startListening registers at normal
 * delay, but only if the device has an accelerometer. stopListening unregisters this listener. The
 * stored orientation starts as unspecified, so the first reading that passes the threshold always
 * reports.
 */
package jp.telrolix.vplayer.free.UI.EpisodeDetail

import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class OrientationListener(context: Context, private val onRotationDetected: (Int) -> Unit) : SensorEventListener {

        private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        /**
         * Accelerometer values are in m/s², so with gravity near 9.8 a reading above 6 on one axis
         * means the device is clearly tilted toward that axis.
         */
        private val threshold = 6.0f // Adjust this value to control sensitivity
        private var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        fun startListening() {
            // With no accelerometer, nothing is registered and the callback never fires.
            sensor?.also { accel ->
                sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }

        fun stopListening() {
            sensorManager.unregisterListener(this)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            // Do nothing
        }

        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                val x: Float = event.values[0]
                val y: Float = event.values[1]
                // Starting from the current value lets weak readings, such as x = 3 and y = 4,
                // keep the last orientation.
                var newOrientation = orientation

                // Tilt along x selects (reverse) landscape, tilt along y selects portrait
                if (Math.abs(x) > threshold) {
                    // x = 7 gives landscape and x = -7 gives reverse landscape. The x axis is
                    // checked first, so it wins when both axes pass the threshold.
                    newOrientation = if (x > threshold) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    else if (x < -threshold) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    else orientation
                } else if (Math.abs(y) > threshold) {
                    // Either sign of y gives portrait: y = 8 and y = -8 both end here.
                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                // This comparison stops repeated sensor events from calling the callback again for
                // an unchanged orientation.
                if (newOrientation != orientation) {
                    orientation = newOrientation
                    onRotationDetected(orientation)
                }
            }
        }
    }
