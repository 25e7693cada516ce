package com.eldarix.littlejesse

import android.content.Intent
import com.eldarix.littlejesse.safety.CrashDetectionService
import com.eldarix.littlejesse.setup.SetupActivity
import com.eldarix.littlejesse.wake.WakeService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstRunOpensSetupAndShowsTheStoredName() {
        JesStore.setAssistantName(app, "Ava")
        val room = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(SetupActivity::class.java.name, shadowOf(room).nextStartedActivity.component?.className)
        assertTrue(room.texts().contains("Ava"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun switchesStoredOnStartTheirServices() {
        JesStore.setSetupDone(app)
        JesStore.setWakeOn(app, true)
        JesStore.setCrashOn(app, true)
        val room = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(room).nextStartedActivity)
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertEquals(listOf(WakeService::class.java.name, CrashDetectionService::class.java.name), started)
    }

    @Test
    fun aDoorOpensItsPlaceholderWithTitleNoteAndKey() {
        JesStore.setSetupDone(app)
        JesStore.setAssistantName(app, "Ava")
        val room = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        room.find("My Keys").performClick()
        val i = shadowOf(room).nextStartedActivity
        assertEquals(DoorPlaceholderActivity::class.java.name, i.component?.className)
        assertEquals("MyKeys", i.getStringExtra(DoorPlaceholderActivity.EXTRA_KEY))
        val note = "Your usernames and passwords, sealed behind your four-digit PIN."
        assertEquals(note, i.getStringExtra(DoorPlaceholderActivity.EXTRA_NOTE))

        val door = Robolectric.buildActivity(DoorPlaceholderActivity::class.java, i).setup().get().texts()
        assertEquals(listOf("My Keys", note), door.take(2))
        assertTrue(door[2].contains("talking to Ava works right now"))
    }

    @Test
    fun aDoorWithNoExtrasIsNamedDoor() {
        val door = Robolectric.buildActivity(DoorPlaceholderActivity::class.java,
            Intent(app, DoorPlaceholderActivity::class.java)).setup().get()
        assertEquals(listOf("Door", ""), door.texts().take(2))
    }
}
