package com.eldarix.littlejesse.safety

import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import com.eldarix.littlejesse.JesStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CrashDetectionServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aHardHitRingsTheEmergencyScreen() {
        JesStore.setCrashOn(app, true)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accel)
        Robolectric.buildService(CrashDetectionService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        assertEquals(1, sensors.listeners.size)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val before = notifications.allNotifications.size

        val reading = { x: Float -> SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(x, 0f, 9.81f)).build() }
        sensors.sendSensorEventToListeners(reading(0f))
        assertEquals(before, notifications.allNotifications.size)

        sensors.sendSensorEventToListeners(reading(40f))
        val alert = notifications.allNotifications.single { it.fullScreenIntent != null }
        assertEquals(EmergencyActivity::class.java.name, shadowOf(alert.fullScreenIntent).savedIntent.component?.className)
    }

    @Test
    fun withCrashOffItStopsItself() {
        val service = Robolectric.buildService(CrashDetectionService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
