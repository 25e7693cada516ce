package com.eldarix.littlejesse.safety

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SmsManager
import com.eldarix.littlejesse.JesStore

/**
 * The emergency screen's line out: 911 and the emergency contacts, through this phone's
 * own dialer and SMS.
 */
object CloudLine {

    /** What happened, in the words she says out loud. */
    data class Outcome(val spokenReason: String)

    private val EMERGENCY_NUMBER: Uri = Uri.parse("tel:911")

    /** Opens the dialer with 911 typed in, so a bystander only presses call. */
    fun dialerIntentFor911(): Intent = Intent(Intent.ACTION_DIAL, EMERGENCY_NUMBER)

    /** Best effort to place the call itself; a null account uses the phone's default line. */
    fun call911(context: Context, account: PhoneAccountHandle?): Outcome {
        val couldNot = Outcome("I couldn't call 911 myself. Press the Call 911 button on this screen.")
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) return couldNot
        return try {
            val extras = Bundle()
            if (account != null) extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
            context.getSystemService(TelecomManager::class.java).placeCall(EMERGENCY_NUMBER, extras)
            Outcome("I'm calling 911 now.")
        } catch (_: SecurityException) {
            couldNot
        }
    }

    /** Texts the message to every emergency contact and says whom she reached. */
    fun alertContacts(context: Context, message: String): Outcome {
        val couldNot = Outcome("I couldn't text your emergency contacts.")
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) return couldNot
        val contacts = JesStore.emergencyContacts(context)
        return try {
            @Suppress("DEPRECATION")
            val sms = SmsManager.getDefault()
            for (c in contacts) sms.sendTextMessage(c.phone, null, message, null, null)
            Outcome("I texted ${contacts.joinToString(" and ") { it.name }}.")
        } catch (_: Exception) {
            couldNot
        }
    }
}
