/*
 * Runs WakeService under Robolectric with a shadow speech recognizer and feeds it heard phrases.
 * The tests check when it opens TalkActivity, toggles mute, updates its foreground notification
 * text, and stops itself. listening() must register the recognizer and set the wake flag before
 * the service starts.
 */
package com.eldarix.littlejesse.wake

import android.app.Notification
import android.os.Bundle
import android.speech.SpeechRecognizer
import com.eldarix.littlejesse.JesStore
import com.eldarix.littlejesse.TalkActivity
import com.eldarix.littlejesse.registerRecognizer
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
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class WakeServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun results(vararg said: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*said)) }

    /**
     * The shadow of the most recently created recognizer, so hear() and the trigger calls reach
     * the one the service is using.
     */
    private fun ear() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun hear(vararg said: String) = ear().triggerOnResults(results(*said))

    private fun listening(): WakeService {
        registerRecognizer()
        JesStore.setWakeOn(app, true)
        // The wake flag is set first; without it the service stops itself, as the first test
        // shows.
        return Robolectric.buildService(WakeService::class.java).create().startCommand(0, 1).get()
    }

    /**
     * nextStartedActivity removes the launch it returns, so a later null check proves no further
     * launch happened.
     */
    private fun openedTalk() = shadowOf(app).nextStartedActivity?.component?.className == TalkActivity::class.java.name

    @Test
    fun withWakeOffItStopsItself() {
        val service = Robolectric.buildService(WakeService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun wakeMuteAndUnmuteFollowWhatSheHears() {
        val service = listening()
        val text = { shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals("Say \"hey Jes\" — or say \"mute\" to quiet him.", text())

        hear("Hey Jes what's the time")
        assertTrue(openedTalk())

        // "mute the tv" leaves mute off while "Mute " turns it on, so the whole utterance must be
        // the command after trimming and ignoring case.
        hear("mute the tv")
        assertFalse(JesStore.muted(app))
        hear("Mute ")
        assertTrue(JesStore.muted(app))
        assertEquals("Muted — say \"unmute\" or tap to wake him.", text())

        // While muted, the wake phrase opens nothing; only "unmute" wakes it, and that also opens
        // Talk.
        hear("hey jes")
        assertNull(shadowOf(app).nextStartedActivity)

        hear("unmute")
        assertFalse(JesStore.muted(app))
        assertTrue(openedTalk())
    }

    @Test
    fun oneUtteranceOpensTalkOnce() {
        listening()
        // Partial results already contain the wake phrase, yet only one launch is expected for the
        // whole utterance.
        ear().triggerOnPartialResults(results("hey jes"))
        ear().triggerOnPartialResults(results("hey jes what's"))
        hear("hey jes what's the time")
        assertTrue(openedTalk())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aTimeoutListensAgainButAPersistentErrorEndsTheService() {
        val service = listening()
        // A speech timeout keeps the service listening, but a permission error makes it stop
        // itself.
        ear().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        assertFalse(shadowOf(service).isStoppedBySelf)
        ear().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
