/*
 * Runs a microphone-type foreground service that chains SpeechRecognizer sessions one after
 * another and scans both partial and final transcripts for mute, unmute and wake phrases.
 * onStartCommand checks the wake setting, posts the notification and starts the loop once. listen
 * creates the recognizer lazily, and restartEar opens a new session after every result, timeout or
 * no-match error; any other error ends the loop and the service.
 * handleHeard reads and writes the muted flag in JesStore, re-posts the notification so its text
 * matches the state, and opens TalkActivity, once a session, on a wake phrase or unmute. The
 * running flag, shared with onDestroy, ends the loop.
 */
package com.eldarix.littlejesse.wake

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.eldarix.littlejesse.JesStore
import com.eldarix.littlejesse.TalkActivity
import java.util.Locale

/**
 * The ears: a foreground service that keeps listening continuously and
 * wakes Jes when you say the wake word.
 *
 * It runs only while the wake setting is on, and the permanent
 * notification says so. Say "mute" and it goes quiet; say "unmute"
 * and it comes back.
 */
class WakeService : Service() {

    private var recognizer: SpeechRecognizer? = null
    /**
     * Stops repeated start commands from launching a second loop, and is cleared to halt
     * restartEar.
     */
    private var running = false
    /**
     * Set once this session's transcript has opened the talk screen, so the later partials and the
     * final result of the same utterance don't open it again; cleared when a new session starts.
     */
    private var wokeThisSession = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With the wake setting off, the service ends itself and asks not to be recreated.
        if (!JesStore.wakeOn(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Called on every start command, even while already running; this meets
        // startForegroundService's requirement and refreshes the notification text.
        goForeground()
        if (!running) {
            running = true
            listen()
        }
        // The system may recreate the service after killing it; the wake setting is then checked
        // again above.
        return START_STICKY
    }

    private fun goForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel whose ID already exists does not add a second one, so repeating this
        // call each time is harmless.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Jes listening",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // Tapping the notification opens TalkActivity; API 31+ requires a mutability flag.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, TalkActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = Notification.Builder(this, CHANNEL)
            .setContentTitle("${JesStore.assistantName(this)} is listening")
            .setContentText(
                if (JesStore.muted(this)) "Muted — say \"unmute\" or tap to wake him."
                else "Say \"hey ${JesStore.assistantName(this)}\" — or say \"mute\" to quiet him."
            )
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(open)
            .build()
        // API 34+ requires a foreground service type, and microphone matches what this service
        // does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIF_ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun listen() {
        // With no recognition service on the device, the loop is marked stopped and the service
        // ends.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            running = false
            stopSelf()
            return
        }
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
                setRecognitionListener(object : RecognitionListener {
                    override fun onResults(results: Bundle?) {
                        // Lowercasing with Locale.US keeps comparisons against lowercase literals
                        // such as "mute" independent of the device locale.
                        val said = results
                            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            ?.map { it.lowercase(Locale.US) }
                            .orEmpty()
                        handleHeard(said)
                        // A final result ends the session, so a new one is started at once.
                        restartEar()
                    }
                    override fun onPartialResults(partialResults: Bundle?) {
                        val said = partialResults
                            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            ?.map { it.lowercase(Locale.US) }
                            .orEmpty()
                        // Partial results can trigger a wake before the speaker finishes; the
                        // session is still open, so no restart happens here.
                        handleHeard(said)
                    }
                    // Timeouts and no match restart, which keeps listening continuous. Any other
                    // error (no mic permission, a busy recognizer) would only repeat at once, so the
                    // loop and the service end as they do when no recognizer exists.
                    override fun onError(error: Int) {
                        if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH) {
                            restartEar()
                        } else {
                            running = false
                            stopSelf()
                        }
                    }
                    override fun onReadyForSpeech(params: Bundle?) {}
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
            }
        }
        restartEar()
    }

    private fun restartEar() {
        // Returns once the service is stopping or the setting is off, letting the loop lapse
        // without stopping the service.
        if (!running || !JesStore.wakeOn(this)) return
        wokeThisSession = false
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        try {
            // If startListening throws, the exception is dropped and no new session begins.
            recognizer?.startListening(i)
        } catch (_: Exception) {}
    }

    private fun handleHeard(phrases: List<String>) {
        if (phrases.isEmpty()) return
        // All alternatives are joined, so a wake phrase found in any candidate counts. Mute and
        // unmute must instead match a whole alternative after trimming, so "mute the tv" does not
        // mute.
        val joined = phrases.joinToString(" ")
        val muted = JesStore.muted(this)
        // While muted, only "unmute" is acted on; wake phrases are ignored.
        if (muted) {
            if (phrases.any { it.trim() == "unmute" }) {
                JesStore.setMuted(this, false)
                // Re-posts the notification so its text switches back to the unmuted wording.
                goForeground()
                openTalk()
            }
            return
        }
        when {
            // Mute is checked before the wake phrases, so a transcript that matches both only
            // mutes.
            phrases.any { it.trim() == "mute" } -> {
                JesStore.setMuted(this, true)
                goForeground()
            }
            JesStore.WAKE_PHRASES.any { joined.contains(it) } -> openTalk()
        }
    }

    private fun openTalk() {
        if (wokeThisSession) return
        wokeThisSession = true
        val i = Intent(this, TalkActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }

    override fun onDestroy() {
        // Cleared first so that any late callback reaching restartEar returns without listening.
        running = false
        try { recognizer?.destroy() } catch (_: Exception) {}
        recognizer = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "jes_wake"
        private const val NOTIF_ID = 41

        fun start(context: Context) {
            val i = Intent(context, WakeService::class.java)
            // The service must call startForeground shortly afterwards, which onStartCommand does
            // through goForeground.
            context.startForegroundService(i)
        }

        fun stop(context: Context) {
            // Ends the service; onDestroy then stops the loop and destroys the recognizer.
            context.stopService(Intent(context, WakeService::class.java))
        }
    }
}
