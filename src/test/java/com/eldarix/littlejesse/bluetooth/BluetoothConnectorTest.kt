package com.eldarix.littlejesse.bluetooth

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.provider.Settings
import com.eldarix.littlejesse.JesStore
import com.eldarix.littlejesse.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BluetoothConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter)

    private fun tap(): SetupActivity {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        BluetoothConnector.connectHeadsetByVoice(setup)
        return setup
    }

    @Test
    fun aBondedHeadsetIsRememberedThenKnown() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter.setEnabled(true)
        val headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(headset).setName("Buds")
        // BluetoothClass has no public constructor; 0x240404 is a wearable headset.
        shadowOf(headset).setBluetoothClass(
            ReflectionHelpers.callConstructor(BluetoothClass::class.java, ReflectionHelpers.ClassParameter.from(Int::class.java, 0x240404)))
        adapter.setBondedDevices(setOf(headset))

        tap()
        assertEquals(setOf("00:11:22:33:44:55"), JesStore.knownBluetooth(app))
        assertEquals("I found Buds. I'll remember it.", ShadowToast.getTextOfLatestToast())
        tap()
        assertEquals("Buds is ready.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withNoHeadsetItOpensBluetoothSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter.setEnabled(true)
        val setup = tap()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(setup).nextStartedActivity.action)
    }

    @Test
    fun withoutThePermissionNothingIsStored() {
        adapter.setEnabled(true)
        adapter.setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")))
        tap()
        assertTrue(JesStore.knownBluetooth(app).isEmpty())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Allow Bluetooth"))
    }
}
