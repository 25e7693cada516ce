package com.eldarix.littlejesse.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.widget.Toast
import com.eldarix.littlejesse.JesStore

/**
 * Setup's headset button: finds the paired audio devices, remembers new ones, and tells
 * the user what to do when there is none.
 */
object BluetoothConnector {

    /** Kept so the line can be spoken once the engine is up; the next line replaces it. */
    private var tts: TextToSpeech? = null

    fun connectHeadsetByVoice(activity: Activity) {
        // From API 31, names and paired devices need the Bluetooth connect permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            say(activity, "Allow Bluetooth under \"What he can use\" first.")
            return
        }
        val adapter = activity.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) {
            say(activity, "This phone has no Bluetooth.")
            return
        }
        if (!adapter.isEnabled) {
            activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            say(activity, "Turn Bluetooth on, then tap again.")
            return
        }
        val headsets = adapter.bondedDevices.orEmpty()
            .filter { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO }
        if (headsets.isEmpty()) {
            activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            say(activity, "Put your headset in pairing mode and pick it here.")
            return
        }
        val known = JesStore.knownBluetooth(activity)
        say(activity, headsets.joinToString(" ") { d ->
            val name = d.name ?: d.address
            if (d.address in known) "$name is ready."
            else {
                JesStore.markBluetoothKnown(activity, d.address)
                "I found $name. I'll remember it."
            }
        })
    }

    /** Shown as a Toast, and spoken unless she is muted. */
    private fun say(activity: Activity, line: String) {
        Toast.makeText(activity, line, Toast.LENGTH_LONG).show()
        if (JesStore.muted(activity)) return
        tts?.shutdown()
        tts = TextToSpeech(activity.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.speak(line, TextToSpeech.QUEUE_FLUSH, null, "bluetooth")
        }
    }
}
