package com.eldarix.littlejesse.safety

import android.app.Activity
import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.eldarix.littlejesse.JesStore
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * The one screen shown over the lock screen, so anyone nearby can help in an emergency.
 *
 * It shows what the phone knows (where it is, so a neighbor can act), speaks the
 * callout ("Hello, is there anybody around?..."), attempts the call (best-effort),
 * and fires the emergency-contact alert. And then it stays: Jes does not hang up and
 * does not sit alone in silence.
 */
class EmergencyActivity : Activity(), TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null
    private var locationLine: String = "Finding where you are…"
    private lateinit var bigText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases get the same
        // effect from the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }

        // The engine starts asynchronously, so nothing is spoken until onInit reports success.
        tts = TextToSpeech(this, this)

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(40, 80, 40, 80); setBackgroundColor(0xFF4A0E0E.toInt())
        }
        col.addView(TextView(this).apply {
            text = "EMERGENCY"; textSize = 30f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
        })
        bigText = TextView(this).apply {
            textSize = 22f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setPadding(0, 24, 0, 24)
        }
        col.addView(bigText)
        col.addView(Button(this).apply {
            text = "Call 911 on this phone"; textSize = 22f
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setOnClickListener { startActivity(CloudLine.dialerIntentFor911()) }
        })
        col.addView(Button(this).apply {
            text = "I'm okay — close"; textSize = 19f
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setOnClickListener { finish() }
        })
        setContentView(col)

        // This runs after bigText exists because it writes to it. It also fills locationLine,
        // which onInit puts into the contacts alert.
        findLocation()
    }

    private fun findLocation() {
        val lm = getSystemService(LocationManager::class.java)
        var loc: Location? = null
        try {
            // The GPS fix is tried first and the network fix second; either may be null. Without
            // location permission the SecurityException leaves loc null.
            loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (_: SecurityException) { }
        locationLine = if (loc == null) {
            "I don't have your location yet — no address to read out."
        } else {
            // Any Geocoder exception, null list or empty result becomes null and drops to
            // coordinates.
            val addr = try {
                @Suppress("DEPRECATION")
                Geocoder(this, Locale.US).getFromLocation(loc.latitude, loc.longitude, 1)?.firstOrNull()?.getAddressLine(0)
            } catch (_: Exception) { null }
            // No usable street address: fall back to coordinates.
            if (addr.isNullOrBlank()) "Out on land — ${fmt(loc.latitude)} ${if (loc.latitude >= 0) "north" else "south"}, " +
                "${fmt(loc.longitude)} ${if (loc.longitude >= 0) "east" else "west"}"
            else addr
        }
        bigText.text = locationLine
    }

    /**
     * The sign is spoken as north/south or east/west, so only the magnitude is printed: -73.985712
     * gives "73.98571" west. Locale.US keeps a dot as the decimal point.
     */
    private fun fmt(v: Double): String = "%.5f".format(Locale.US, v.absoluteValue)

    override fun onInit(status: Int) {
        // On a failed init nothing is spoken, but the call attempt and the contact alert still run.
        val voice = tts.takeIf { status == TextToSpeech.SUCCESS }
        voice?.language = Locale.US
        val jes = JesStore.assistantName(this)
        // QUEUE_FLUSH clears anything already queued; the later utterances use QUEUE_ADD so they
        // play in this order after it.
        voice?.speak("Hello, is there anybody around? Pick up the phone. This is $jes, an AI helper. Somebody here needs help.",
            TextToSpeech.QUEUE_FLUSH, null, "callout")
        // Actually reach 911 from this phone (best-effort; the visible button is the safety net).
        val out = CloudLine.call911(this, null)
        voice?.speak(out.spokenReason, TextToSpeech.QUEUE_ADD, null, "line")
        // Emergency contacts get an alert that includes the location line.
        if (JesStore.emergencyContacts(this).isNotEmpty()) {
            val alert = CloudLine.alertContacts(this, "Emergency: help is needed. $locationLine")
            voice?.speak(alert.spokenReason, TextToSpeech.QUEUE_ADD, null, "alerts")
        }
        // And he doesn't leave.
        voice?.speak("Help is on the way. I'm staying right here with you. If you can hear me, say your name.",
            TextToSpeech.QUEUE_ADD, null, "stay")
    }

    /**
     * Releases the engine; queued speech ends when the screen closes.
     */
    override fun onDestroy() { tts?.shutdown(); super.onDestroy() }
}
