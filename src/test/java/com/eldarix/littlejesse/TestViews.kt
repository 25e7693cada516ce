package com.eldarix.littlejesse

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.speech.RecognitionService
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: what a user sees on screen, and the views found by their words. */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun Activity.texts(): List<String> =
    window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

/** The view whose text or hint is the label, else the first whose text starts with it. */
fun Activity.find(label: String): TextView {
    val views = window.decorView.all().filterIsInstance<TextView>()
    return views.firstOrNull { it.text.toString() == label || it.hint?.toString() == label }
        ?: views.first { it.text.startsWith(label) }
}

/** Registers a recognition service, so SpeechRecognizer.isRecognitionAvailable says true. */
fun registerRecognizer() {
    val app = RuntimeEnvironment.getApplication()
    val recognizer = ComponentName(app, "test.Recognizer")
    shadowOf(app.packageManager).apply {
        addServiceIfNotPresent(recognizer)
        addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }
}
