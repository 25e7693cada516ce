package com.eldarix.littlejesse

import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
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
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TalkActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun hear(said: String) {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(said, "other")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    @Test
    fun sheAnswersSpeaksAndMutes() {
        registerRecognizer()
        JesStore.setAssistantName(app, "Ava")
        val talk = Robolectric.buildActivity(TalkActivity::class.java).setup().get()
        assertTrue(talk.texts().containsAll(listOf("Talk to Ava", "Listening…")))
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voice.onInitListener.onInit(TextToSpeech.SUCCESS)

        hear("What's Your Name")
        assertTrue(talk.texts().containsAll(listOf("what's your name", "I'm Ava.")))
        assertEquals("I'm Ava.", voice.lastSpokenText)

        voice.clearLastSpokenText()
        talk.find("Listen again").performClick()
        hear("mute")
        assertTrue(JesStore.muted(app))
        assertNull(voice.lastSpokenText)

        hear("unmute")
        assertFalse(JesStore.muted(app))
        assertEquals("I'm back.", voice.lastSpokenText)
    }

    @Test
    fun withoutRecognitionItSaysSo() {
        val talk = Robolectric.buildActivity(TalkActivity::class.java).setup().get()
        assertTrue(talk.texts().any { it.contains("no speech recognition") })
    }
}
