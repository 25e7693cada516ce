package com.eldarix.littlejesse

import android.content.Context

/**
 * Little Jesse's persistent store: settings and small shared contracts,
 * kept in local shared preferences.
 */
object JesStore {

    /** The assistant's factory name, used until another is set. */
    const val DEFAULT_NAME = "Jes"

    private const val PREFS = "jes_store"
    private const val KEY_NAME = "assistant_name"
    private const val KEY_WAKE_ON = "wake_on"
    private const val KEY_MUTED = "muted"
    private const val KEY_CRASH_ON = "crash_on"
    private const val KEY_SETUP_DONE = "setup_done"
    private const val KEY_EC1_NAME = "ec1_name"
    private const val KEY_EC1_PHONE = "ec1_phone"
    private const val KEY_EC2_NAME = "ec2_name"
    private const val KEY_EC2_PHONE = "ec2_phone"
    private const val KEY_KNOWN_BT = "known_bt"
    private const val KEY_VOICE_ENROLLED = "voice_enrolled_count"

    /** The phrases that wake her. */
    val WAKE_PHRASES = listOf("hey jes", "hey lil jes", "hey little jesse", "hey jarvis")

    /**
     * Every accessor opens the same app-private preferences file, so all keys above share one
     * namespace and must stay distinct.
     */
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun assistantName(c: Context): String =
        prefs(c).getString(KEY_NAME, DEFAULT_NAME) ?: DEFAULT_NAME

    /**
     * Input is trimmed before saving, so "  Ava " is stored as "Ava". An empty or whitespace-only
     * name is ignored and the old name stays.
     */
    fun setAssistantName(c: Context, name: String) {
        val clean = name.trim()
        if (clean.isNotEmpty()) prefs(c).edit().putString(KEY_NAME, clean).apply()
    }

    /** Wake-word listening. Off by default. */
    fun wakeOn(c: Context): Boolean = prefs(c).getBoolean(KEY_WAKE_ON, false)
    fun setWakeOn(c: Context, on: Boolean) {
        // apply() writes to disk in the background; readers in this process see the new value at
        // once.
        prefs(c).edit().putBoolean(KEY_WAKE_ON, on).apply()
    }

    /** Mute switch. Off by default. */
    fun muted(c: Context): Boolean = prefs(c).getBoolean(KEY_MUTED, false)
    fun setMuted(c: Context, m: Boolean) {
        prefs(c).edit().putBoolean(KEY_MUTED, m).apply()
    }

    /** Crash detection. Off by default. */
    fun crashOn(c: Context): Boolean = prefs(c).getBoolean(KEY_CRASH_ON, false)
    fun setCrashOn(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(KEY_CRASH_ON, on).apply()
    }

    /** Setup wizard completion: until it is set, the room opens the wizard. */
    fun setupDone(c: Context): Boolean = prefs(c).getBoolean(KEY_SETUP_DONE, false)
    /**
     * Only ever sets true; nothing here turns setup back to undone.
     */
    fun setSetupDone(c: Context) = prefs(c).edit().putBoolean(KEY_SETUP_DONE, true).apply()

    data class EmergencyContact(val name: String, val phone: String)

    /** The two emergency contact slots; only slots with both name and phone set are returned. */
    fun emergencyContacts(c: Context): List<EmergencyContact> {
        val p = prefs(c)
        val list = mutableListOf<EmergencyContact>()
        val n1 = p.getString(KEY_EC1_NAME, "") ?: ""
        val ph1 = p.getString(KEY_EC1_PHONE, "") ?: ""
        // A slot with just one of name or phone filled is left out, and slot 1 always comes before
        // slot 2.
        if (n1.isNotBlank() && ph1.isNotBlank()) list += EmergencyContact(n1, ph1)
        val n2 = p.getString(KEY_EC2_NAME, "") ?: ""
        val ph2 = p.getString(KEY_EC2_PHONE, "") ?: ""
        if (n2.isNotBlank() && ph2.isNotBlank()) list += EmergencyContact(n2, ph2)
        return list
    }

    fun setEmergencyContact(c: Context, slot: Int, name: String, phone: String) {
        val e = prefs(c).edit()
        // Any slot other than 1, such as 0 or 3, writes slot 2. Values are stored as given, blanks
        // included.
        if (slot == 1) e.putString(KEY_EC1_NAME, name).putString(KEY_EC1_PHONE, phone)
        else e.putString(KEY_EC2_NAME, name).putString(KEY_EC2_PHONE, phone)
        e.apply()
    }

    /** Addresses of Bluetooth devices she already knows. */
    fun knownBluetooth(c: Context): Set<String> =
        prefs(c).getStringSet(KEY_KNOWN_BT, emptySet()) ?: emptySet()

    fun markBluetoothKnown(c: Context, address: String) {
        // Copied first because the set from getStringSet must not be changed in place, and a new
        // set is what gets saved. Adding an address already known leaves the set unchanged.
        val next = knownBluetooth(c).toMutableSet()
        next.add(address)
        prefs(c).edit().putStringSet(KEY_KNOWN_BT, next).apply()
    }

    /**
     * Reads 0 until a count has been saved; the setter stores any value it is given.
     */
    fun voiceEnrolledCount(c: Context): Int = prefs(c).getInt(KEY_VOICE_ENROLLED, 0)
    fun setVoiceEnrolledCount(c: Context, n: Int) {
        prefs(c).edit().putInt(KEY_VOICE_ENROLLED, n).apply()
    }
}
