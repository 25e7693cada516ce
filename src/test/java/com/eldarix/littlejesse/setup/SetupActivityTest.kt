/*
 * Drives SetupActivity under Robolectric by finding its views through their visible text, typing
 * into them or clicking them, then checking what JesStore saved and what the shadow application
 * recorded: started or stopped services and permission requests. Each test gets a fresh activity
 * from open(), which fills its form from JesStore. The contacts test opens a second activity to
 * prove saved values are shown again.
 */
package com.eldarix.littlejesse.setup

import android.Manifest
import com.eldarix.littlejesse.JesStore
import com.eldarix.littlejesse.JesStore.EmergencyContact
import com.eldarix.littlejesse.find
import com.eldarix.littlejesse.safety.CrashDetectionService
import com.eldarix.littlejesse.wake.WakeService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() runs the activity through its start-up lifecycle, so the fields already show stored
     * values before a test edits them; every call builds a new instance.
     */
    private fun open() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    @Test
    fun emergencyContactsAreSavedTrimmedAndShownAgain() {
        val form = open()
        // The padding is deliberate: the expected contacts have no spaces, so the save step must
        // trim both name and phone, and "222  " is expected to become "222".
        form.find("Person 1 — name").text = " Ann "
        form.find("Person 1 — phone").text = " 111 "
        form.find("Person 2 — name (optional)").text = "Bob"
        form.find("Person 2 — phone (optional)").text = "222  "
        form.find("Save emergency contacts").performClick()
        assertEquals(listOf(EmergencyContact("Ann", "111"), EmergencyContact("Bob", "222")), JesStore.emergencyContacts(app))
        // A second activity reads from JesStore, not from the first form, so this checks the
        // values both persisted and reload into the fields.
        val again = open()
        assertEquals("Ann", again.find("Person 1 — name").text.toString())
        assertEquals("222", again.find("Person 2 — phone (optional)").text.toString())
    }

    @Test
    fun hisNameIsSavedTrimmedAndABlankKeepsIt() {
        val form = open()
        form.find("His name").text = "  Max "
        form.find("Save his name").performClick()
        assertEquals("Max", JesStore.assistantName(app))
        // The button label follows the saved name, so "Set up" is found by its prefix while
        // reading "Set up Max".
        assertEquals("Set up Max", form.find("Set up").text.toString())
        // A name that trims to empty is expected to leave the stored "Max" in place rather than
        // overwrite it.
        form.find("His name").text = "   "
        form.find("Save his name").performClick()
        assertEquals("Max", JesStore.assistantName(app))
    }

    @Test
    fun switchesStoreTheirFlagsAndFollowWithTheirServices() {
        val form = open()
        // Each click toggles the switch: the first stores the flag and starts the service, the
        // second clears it and stops it; nextStartedService and nextStoppedService each take one
        // entry off the shadow's queue.
        form.find("Wake listening").performClick()
        assertTrue(JesStore.wakeOn(app))
        assertEquals(WakeService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        form.find("Wake listening").performClick()
        assertFalse(JesStore.wakeOn(app))
        assertEquals(WakeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        form.find("Crash watch").performClick()
        assertTrue(JesStore.crashOn(app))
        assertEquals(CrashDetectionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        form.find("Crash watch").performClick()
        assertFalse(JesStore.crashOn(app))
        assertEquals(CrashDetectionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // Muted is checked only as a stored flag, with no service expected to start.
        form.find("Muted").performClick()
        assertTrue(JesStore.muted(app))
    }

    @Test
    fun doneMarksSetupDoneAndFinishes() {
        val form = open()
        form.find("Done — go to his room").performClick()
        assertTrue(JesStore.setupDone(app))
        assertTrue(form.isFinishing)
    }

    @Test
    fun permissionsButtonAsksOnlyForWhatIsMissing() {
        // Six of the eight runtime permissions are pre-granted, so only SEND_SMS and CALL_PHONE
        // should be requested, and assertArrayEquals also fixes that order.
        val granted = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app).grantPermissions(*granted)
        val form = open()
        form.find("Allow contacts, microphone, calls & location").performClick()
        assertArrayEquals(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE),
            shadowOf(form).lastRequestedPermission.requestedPermissions)

        // Once the last two are granted, a fresh activity makes no request at all, so
        // lastRequestedPermission stays null.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE)
        val allGranted = open()
        allGranted.find("Allow contacts, microphone, calls & location").performClick()
        assertNull(shadowOf(allGranted).lastRequestedPermission)
    }
}
