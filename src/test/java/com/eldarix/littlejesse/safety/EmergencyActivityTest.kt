package com.eldarix.littlejesse.safety

import android.Manifest
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import android.telecom.TelecomManager
import com.eldarix.littlejesse.JesStore
import com.eldarix.littlejesse.find
import com.eldarix.littlejesse.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** The emergency screen makes its own Geocoder; this one knows one street address. */
@Implements(Geocoder::class)
class StreetGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.US).apply { setAddressLine(0, "1 Main St, Springfield") })
}

@RunWith(RobolectricTestRunner::class)
class EmergencyActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun openAndSpeak(voiceStatus: Int = TextToSpeech.SUCCESS): Pair<EmergencyActivity, List<String>> {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -33.8688197; longitude = 151.2092955 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        JesStore.setEmergencyContact(app, 1, "Ann", "111")
        JesStore.setEmergencyContact(app, 2, "Bob", "222")
        val screen = Robolectric.buildActivity(EmergencyActivity::class.java).setup().get()
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voice.onInitListener.onInit(voiceStatus)
        return screen to voice.spokenTextList
    }

    @Test
    @Config(shadows = [StreetGeocoder::class])
    fun itCallsTextsAndReadsTheAddress() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE)
        val (screen, spoken) = openAndSpeak()
        assertTrue(screen.texts().contains("1 Main St, Springfield"))
        val call = shadowOf(app.getSystemService(TelecomManager::class.java)).onlyOutgoingCall
        assertEquals("tel:911", call.address.toString())
        val text = shadowOf(android.telephony.SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("222", text.destinationAddress)
        assertEquals("Emergency: help is needed. 1 Main St, Springfield", text.text)
        assertTrue(spoken.containsAll(listOf("I'm calling 911 now.", "I texted Ann and Bob.")))
    }

    @Test
    fun withoutAddressOrPermissionsItShowsCoordinatesAndSaysWhatFailed() {
        val (screen, spoken) = openAndSpeak()
        assertTrue(screen.texts().contains("Out on land — 33.86882 south, 151.20930 east"))
        assertTrue(shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.isEmpty())
        assertNull(shadowOf(android.telephony.SmsManager.getDefault()).lastSentTextMessageParams)
        assertTrue(spoken.containsAll(listOf(
            "I couldn't call 911 myself. Press the Call 911 button on this screen.",
            "I couldn't text your emergency contacts.")))

        screen.find("Call 911 on this phone").performClick()
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:911", dial.dataString)
    }

    @Test
    fun withoutAVoiceItStillCallsAndTexts() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE)
        openAndSpeak(TextToSpeech.ERROR)
        assertEquals("tel:911", shadowOf(app.getSystemService(TelecomManager::class.java)).onlyOutgoingCall.address.toString())
        assertEquals("222", shadowOf(android.telephony.SmsManager.getDefault()).lastSentTextMessageParams.destinationAddress)
    }
}
