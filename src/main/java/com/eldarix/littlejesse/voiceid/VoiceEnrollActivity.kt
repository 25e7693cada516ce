/*
 * Shows an enrollment screen built in code and records microphone takes into app-private files,
 * one take per pair of button presses. The take count stored in JesStore drives the screen.
 * refresh reads it to set the status text and disable the button once ENROLL_TIMES is reached,
 * toggleRecord uses it to name the next file, and stopRecord raises it only after a stop succeeds.
 * The recorder field is the shared state: while it is non-null a take is in progress, so the same
 * button stops instead of starts.
 */
package com.eldarix.littlejesse.voiceid

import android.app.Activity
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.eldarix.littlejesse.JesStore
import java.io.File

/**
 * Voice ID enrollment — tap Record, say the phrase, 3 times.
 *
 * The recordings are saved on-device, but there is no matching
 * engine yet that compares future voices against them (see [VoiceId]).
 * So today this only counts how many takes were recorded, and the
 * status text says so.
 */
class VoiceEnrollActivity : Activity() {

    private lateinit var recordBtn: Button
    private lateinit var status: TextView
    /**
     * Set only while a take is being recorded; toggleRecord reads it as the recording flag.
     */
    private var recorder: MediaRecorder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 96, 48, 48)
        }
        col.addView(TextView(this).apply {
            text = "Teach ${JesStore.assistantName(this@VoiceEnrollActivity)} your voice"
            textSize = 24f
        })
        col.addView(TextView(this).apply {
            text = "Say \"${VoiceId.ENROLL_PHRASE}\" — 3 times, once per tap. Your recordings stay on this phone."
            setPadding(0, 16, 0, 32)
        })
        status = TextView(this).apply { textSize = 17f }
        col.addView(status)
        recordBtn = Button(this).apply {
            text = "Record"
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setOnClickListener { toggleRecord() }
        }
        col.addView(recordBtn)
        // Runs after status and recordBtn are assigned, since refresh touches both lateinit views.
        refresh()
        setContentView(col)
    }

    private fun refresh() {
        val n = JesStore.voiceEnrolledCount(this)
        status.text = if (n >= VoiceId.ENROLL_TIMES) {
            "Enrolled — $n of ${VoiceId.ENROLL_TIMES}. Voice matching itself is still being built; nothing is gated on it yet."
        } else "Recorded $n of ${VoiceId.ENROLL_TIMES}."
        // With ENROLL_TIMES at 3, a stored count of 3 disables the button, so no further takes can
        // start.
        recordBtn.isEnabled = n < VoiceId.ENROLL_TIMES
    }

    private fun toggleRecord() {
        if (recorder != null) {
            stopRecord()
            return
        }
        val n = JesStore.voiceEnrolledCount(this)
        // The index is the current count, so with 2 takes stored the next one goes to
        // voice_enroll_2.m4a; a failed take leaves the count unchanged, so the next attempt reuses
        // the same name.
        val out = File(filesDir, "voice_enroll_$n.m4a")
        // API 31+ uses the context-taking constructor; older releases only have the deprecated
        // no-argument one.
        @Suppress("DEPRECATION")
        recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this)
        else MediaRecorder()
        recorder?.apply {
            // MediaRecorder needs source, format, encoder and output set in this order before
            // prepare.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(out.absolutePath)
            try {
                prepare()
                start()
                recordBtn.text = "Stop"
            } catch (e: Exception) {
                // The failed recorder is released, and clearing the field makes the next tap try a
                // fresh start rather than a stop; the button keeps its Record label.
                release()
                recorder = null
                status.text = "The mic didn't open — check the microphone permission and try again."
            }
        }
    }

    private fun stopRecord() {
        try {
            recorder?.stop()
        } catch (e: Exception) {
            // A failed stop discards the take: the recorder is released, the count is not raised
            // and the button goes back to Record.
            recorder?.release()
            recorder = null
            recordBtn.text = "Record"
            return
        }
        recorder?.release()
        recorder = null
        recordBtn.text = "Record"
        // The count is re-read and raised only here, after a successful stop.
        val n = JesStore.voiceEnrolledCount(this) + 1
        JesStore.setVoiceEnrolledCount(this, n)
        refresh()
    }

    override fun onDestroy() {
        // Releases a take still in progress if the screen closes mid-recording; that take is never
        // counted.
        try { recorder?.release() } catch (_: Exception) {}
        super.onDestroy()
    }
}
