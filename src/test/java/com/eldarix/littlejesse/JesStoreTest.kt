package com.eldarix.littlejesse

import com.eldarix.littlejesse.JesStore.EmergencyContact
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JesStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun emergencySlots() {
        JesStore.setEmergencyContact(app, 1, "Ann", "")
        JesStore.setEmergencyContact(app, 3, "Bob", "222")
        // Slot 1 is half filled and left out; slot 3 wrote slot 2.
        assertEquals(listOf(EmergencyContact("Bob", "222")), JesStore.emergencyContacts(app))
        JesStore.setEmergencyContact(app, 1, "Ann", "111")
        assertEquals(listOf(EmergencyContact("Ann", "111"), EmergencyContact("Bob", "222")), JesStore.emergencyContacts(app))
        JesStore.setEmergencyContact(app, 0, "Cy", "333")
        assertEquals("Cy", JesStore.emergencyContacts(app)[1].name)
    }

    @Test
    fun knownBluetoothAddressesAccumulateOnce() {
        JesStore.markBluetoothKnown(app, "AA:BB")
        JesStore.markBluetoothKnown(app, "AA:BB")
        JesStore.markBluetoothKnown(app, "CC:DD")
        assertEquals(setOf("AA:BB", "CC:DD"), JesStore.knownBluetooth(app))
    }
}
