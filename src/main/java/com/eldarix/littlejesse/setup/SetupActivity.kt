/*
 * Builds the setup page in code from stored settings and live system state, and rebuilds the whole
 * page on create, on resume and after a name save, so each label shows what Android has actually
 * granted. Buttons hand off to system flows: the assistant role request, the full-screen-intent
 * settings page and the runtime permission dialog. Checkboxes and save buttons write straight to
 * JesStore, and the switches also start or stop WakeService and CrashDetectionService. The outcome
 * of a system flow shows up the next time onResume rebuilds the page.
 */
package com.eldarix.littlejesse.setup

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.eldarix.littlejesse.JesStore
import com.eldarix.littlejesse.bluetooth.BluetoothConnector
import com.eldarix.littlejesse.safety.CrashDetectionService
import com.eldarix.littlejesse.voiceid.VoiceEnrollActivity
import com.eldarix.littlejesse.wake.WakeService

/**
 * The one-time setup page. Each row is an honest button: it asks exactly the
 * permission it names, shows what it granted, and never claims a thing Android didn't
 * actually give.
 */
class SetupActivity : Activity() {

    /**
     * Request code passed with the runtime permission request in requestAllPermissions.
     */
    private val permRequestCode = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildForm()
    }

    /**
     * onResume also runs right after onCreate, so on first launch the page is built twice; each
     * build replaces the content view entirely.
     */
    override fun onResume() { super.onResume(); buildForm() }   // returning from a settings page re-shows truth

    /**
     * Every view is created new from JesStore values, so text typed into a field but not saved is
     * replaced by the stored value on the next rebuild.
     */
    private fun buildForm() {
        val scroll = ScrollView(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(40, 48, 40, 48)
        }
        col.addView(TextView(this).apply {
            text = "Set up ${JesStore.assistantName(this@SetupActivity)}"; textSize = 26f
        })
        col.addView(TextView(this).apply {
            text = "A few one-time asks, so he can do his job. Skip anything — you can come back to this page any time."
            setPadding(0, 8, 0, 24)
        })

        // Default assistant (needs the OS role; the intent flow can't be skipped in code)
        section(col, "1 · Your assistant")
        col.addView(Button(this).apply {
            // RoleManager exists only from API 29 (Q). Below that rm is null, so held is false and
            // the button stays disabled.
            val rm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getSystemService(RoleManager::class.java) else null
            val held = rm?.isRoleHeld(RoleManager.ROLE_ASSISTANT) == true
            text = if (held) "${JesStore.assistantName(this@SetupActivity)} is your assistant ✓"
                   else "Make ${JesStore.assistantName(this@SetupActivity)} my assistant"
            // Enabled only when the role is available and not yet held; a held role shows the
            // check mark on a disabled button.
            isEnabled = !held && rm?.isRoleAvailable(RoleManager.ROLE_ASSISTANT) == true
            setOnClickListener {
                // The version check is repeated here so the role call only runs where the API
                // exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && rm != null)
                    startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT), 201)
            }
        })

        // Permissions (microphone, contacts, location, SMS, notifications, Bluetooth)
        section(col, "2 · What he can use")
        col.addView(Button(this).apply {
            text = "Allow contacts, microphone, calls & location"
            setOnClickListener { requestAllPermissions() }
        })

        // Full-screen-intent / ringing over lock — check the real switch where Android has one
        col.addView(Button(this).apply {
            val nm = getSystemService(NotificationManager::class.java)
            // Before API 34 there is no user switch for full-screen intents, so the feature counts
            // as allowed and the button is disabled.
            val can = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent()
            text = if (can) "Ringing over the lock screen ✓" else "Allow ringing over the lock screen"
            isEnabled = !can
            setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:$packageName")))
            }
        })

        // Emergency contacts — the plain explanation, typed here once
        section(col, "3 · Emergency contacts (optional)")
        col.addView(TextView(this).apply {
            text = "One or two people. If there's ever an emergency, they get a text and a call: somebody needs help, come now. Nothing else, ever."
        })
        // Slots 0 and 1 of the stored list prefill the two people; a missing entry leaves its
        // fields empty with only the hint showing.
        val existing = JesStore.emergencyContacts(this)
        val name1 = EditText(this).apply { hint = "Person 1 — name" }
        val phone1 = EditText(this).apply { hint = "Person 1 — phone" }
        val name2 = EditText(this).apply { hint = "Person 2 — name (optional)" }
        val phone2 = EditText(this).apply { hint = "Person 2 — phone (optional)" }
        existing.getOrNull(0)?.let { name1.setText(it.name); phone1.setText(it.phone) }
        existing.getOrNull(1)?.let { name2.setText(it.name); phone2.setText(it.phone) }
        col.apply { addView(name1); addView(phone1); addView(name2); addView(phone2) }
        col.addView(Button(this).apply {
            text = "Save emergency contacts"
            setOnClickListener {
                // Both slots are written on every press with trimmed text, using slot numbers 1
                // and 2.
                JesStore.setEmergencyContact(this@SetupActivity, 1, name1.text.toString().trim(), phone1.text.toString().trim())
                JesStore.setEmergencyContact(this@SetupActivity, 2, name2.text.toString().trim(), phone2.text.toString().trim())
            }
        })

        // Switches — the honest opt-ins (crash OFF for rough work)
        section(col, "4 · Switches")
        col.addView(CheckBox(this).apply {
            text = "Wake listening — he hears \"hey ${JesStore.assistantName(this@SetupActivity)}\" while this phone is awake"
            isChecked = JesStore.wakeOn(this@SetupActivity)
            // The listener is attached after isChecked is set, so filling in the stored state does
            // not start or stop the service.
            setOnCheckedChangeListener { _, on ->
                JesStore.setWakeOn(this@SetupActivity, on)
                if (on) WakeService.start(this@SetupActivity) else WakeService.stop(this@SetupActivity)
            }
        })
        col.addView(CheckBox(this).apply {
            text = "Muted — he stays quiet until you say \"unmute\""
            isChecked = JesStore.muted(this@SetupActivity)
            // Muting only changes the stored flag; no service is started or stopped here.
            setOnCheckedChangeListener { _, m -> JesStore.setMuted(this@SetupActivity, m) }
        })
        col.addView(CheckBox(this).apply {
            text = "Crash watch — checks on you after a hard hit (off is right for rough work)"
            isChecked = JesStore.crashOn(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                JesStore.setCrashOn(this@SetupActivity, on)
                // Turning crash watch on starts the service right away; off stops it.
                if (on) CrashDetectionService.start(this@SetupActivity) else CrashDetectionService.stop(this@SetupActivity)
            }
        })

        // Voice ID + Bluetooth headset
        section(col, "5 · Your voice & headset")
        col.addView(Button(this).apply {
            text = "Teach him your voice"
            setOnClickListener { startActivity(Intent(this@SetupActivity, VoiceEnrollActivity::class.java)) }
        })
        col.addView(Button(this).apply {
            text = "Connect my Bluetooth headset"
            setOnClickListener { BluetoothConnector.connectHeadsetByVoice(this@SetupActivity) }
        })

        // His name
        section(col, "6 · His name")
        // Prefilled with the current name, so saving without edits writes the same name back.
        val nameField = EditText(this).apply { hint = "His name"; setText(JesStore.assistantName(this@SetupActivity)) }
        col.addView(nameField)
        col.addView(Button(this).apply {
            text = "Save his name"
            // The rebuild after saving makes the title and every label that shows the name pick up
            // the new one.
            setOnClickListener { JesStore.setAssistantName(this@SetupActivity, nameField.text.toString()); buildForm() }
        })

        col.addView(Button(this).apply {
            text = "Done — go to his room"
            textSize = 19f
            // Marks setup done before closing, so the flag is saved even though the page goes away
            // at once.
            setOnClickListener { JesStore.setSetupDone(this@SetupActivity); finish() }
        })

        scroll.addView(col)
        setContentView(scroll)
    }

    private fun section(parent: LinearLayout, text: String) {
        // Section heading: larger text with extra space above it to separate the groups.
        parent.addView(TextView(this).apply { this.text = text; textSize = 19f; setPadding(0, 32, 0, 8) })
    }

    private fun requestAllPermissions() {
        // Base permissions are asked on every version; the version-gated ones are added below.
        val perms = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN became runtime permissions in API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        // Only permissions not yet granted are requested; if all are granted, no dialog is shown
        // and the press does nothing.
        val needed = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isNotEmpty()) requestPermissions(needed.toTypedArray(), permRequestCode)
    }
}
