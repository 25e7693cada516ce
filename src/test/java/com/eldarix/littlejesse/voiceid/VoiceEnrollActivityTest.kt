/*
 * Checks voice enrolment by seeding two saved takes, recording and stopping a third, then
 * confirming the count reaches 3, the output file name, the disabled Record button, the "3 of 3"
 * label and the VoiceId status change from not enrolled.
 */
package com.eldarix.littlejesse.voiceid

import android.media.MediaRecorder
import com.eldarix.littlejesse.JesStore
import com.eldarix.littlejesse.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VoiceEnrollActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun recordThenStopSavesTheNextTakeAndTheThirdEnrolls() {
        // With a count of 2, the next take is written as voice_enroll_2.m4a, so the count serves
        // as a zero-based file index, and stopping raises it to 3.
        JesStore.setVoiceEnrolledCount(app, 2)
        val screen = Robolectric.buildActivity(VoiceEnrollActivity::class.java).setup().get()
        assertEquals(VoiceId.Status.NOT_ENROLLED, VoiceId.status(app))
        screen.find("Record").performClick()
        // The private field "recorder" is read by reflection, so renaming it breaks this test.
        val recorder = ReflectionHelpers.getField<MediaRecorder>(screen, "recorder")
        assertTrue(shadowOf(recorder).outputPath.endsWith("/voice_enroll_2.m4a"))
        screen.find("Stop").performClick()

        assertEquals(3, JesStore.voiceEnrolledCount(app))
        assertFalse(screen.find("Record").isEnabled)
        assertTrue(screen.find("Enrolled — 3 of 3").isShown)
        assertEquals(VoiceId.Status.ENROLLED_ENGINE_PENDING, VoiceId.status(app))
    }
}
