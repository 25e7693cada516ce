package com.eldarix.littlejesse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * Talking to her: listens for one utterance, shows what she heard and answers it,
 * on screen and out loud unless she is muted.
 */
class TalkActivity : Activity(), TextToSpeech.OnInitListener {

    private var recognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    /** Nothing can be spoken until the engine reports success. */
    private var ttsReady = false
    private lateinit var heard: TextView
    private lateinit var answer: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tts = TextToSpeech(this, this)

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 96, 48, 48)
        }
        col.addView(TextView(this).apply {
            text = "Talk to ${JesStore.assistantName(this@TalkActivity)}"; textSize = 26f
        })
        heard = TextView(this).apply { textSize = 18f; setPadding(0, 32, 0, 16) }
        col.addView(heard)
        answer = TextView(this).apply { textSize = 20f; setPadding(0, 0, 0, 32) }
        col.addView(answer)
        col.addView(Button(this).apply {
            text = "Listen again"
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setOnClickListener { listen() }
        })
        setContentView(col)
        // Opened to talk, so she listens at once.
        listen()
    }

    private fun listen() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            answer.text = "This phone has no speech recognition, so I can't hear you."
            return
        }
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
                setRecognitionListener(object : RecognitionListener {
                    override fun onResults(results: Bundle?) {
                        // The first alternative is the recognizer's best guess; Locale.US as in
                        // WakeService, so "mute" compares the same on every device.
                        val said = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            ?.firstOrNull()?.lowercase(Locale.US)
                        if (said == null) onError(SpeechRecognizer.ERROR_NO_MATCH) else reply(said)
                    }
                    override fun onError(error: Int) { answer.text = "Sorry, I didn't catch that." }
                    override fun onReadyForSpeech(params: Bundle?) {}
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onPartialResults(partialResults: Bundle?) {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
            }
        }
        heard.text = "Listening…"
        answer.text = ""
        recognizer?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        })
    }

    private fun reply(said: String) {
        heard.text = said
        val name = JesStore.assistantName(this)
        // Mute and unmute must be the whole utterance, as in WakeService.
        val line = when {
            said.trim() == "mute" -> {
                JesStore.setMuted(this, true)
                "I'm muted until you say \"unmute\"."
            }
            said.trim() == "unmute" -> {
                JesStore.setMuted(this, false)
                "I'm back."
            }
            said.contains("your name") || said.contains("who are you") -> "I'm $name."
            else -> "I heard \"$said\", but I can't do that yet."
        }
        answer.text = line
        // Read after a mute or unmute, so "mute" itself stays quiet and "unmute" is answered.
        if (ttsReady && !JesStore.muted(this)) tts?.speak(line, TextToSpeech.QUEUE_FLUSH, null, "answer")
    }

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        tts?.language = Locale.US
        ttsReady = true
    }

    override fun onDestroy() {
        recognizer?.destroy()
        tts?.shutdown()
        super.onDestroy()
    }
}
