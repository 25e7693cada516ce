/*
 * Derives enrollment state from the stored take count alone: status compares it with ENROLL_TIMES,
 * while verifyOwner returns a fixed result without reading anything.
 */
package com.eldarix.littlejesse.voiceid

import android.content.Context
import com.eldarix.littlejesse.JesStore

/**
 * Voice ID — recognising that it's YOU talking, not just ANY voice.
 *
 * This file is the ENROLLMENT + ENGINE seam. Today: you can record
 * yourself saying the enrollment phrase a few times and Jes remembers
 * you were recorded. The MATCHING (deciding "is this the owner or a
 * stranger") is not implemented; enrolled installs report
 * ENROLLED_ENGINE_PENDING.
 */
object VoiceId {

    /** The phrase we ask the owner to say while enrolling. */
    const val ENROLL_PHRASE = "Hey Jes, it's me"
    /** How many takes make a voiceprint. */
    const val ENROLL_TIMES = 3

    /**
     * status only ever yields the first two values; NOT_VERIFIED comes only from verifyOwner.
     */
    enum class Status { NOT_ENROLLED, ENROLLED_ENGINE_PENDING, NOT_VERIFIED }

    fun status(context: Context): Status =
        when {
            // For example, 3 or more stored takes give ENROLLED_ENGINE_PENDING, while 2 gives
            // NOT_ENROLLED.
            JesStore.voiceEnrolledCount(context) >= ENROLL_TIMES ->
                Status.ENROLLED_ENGINE_PENDING
            else -> Status.NOT_ENROLLED
        }

    /**
     * The "is this the owner?" check. Always returns NOT_VERIFIED,
     * since there is no matching engine yet.
     */
    @Suppress("UNUSED_PARAMETER")
    fun verifyOwner(context: Context): Status = Status.NOT_VERIFIED
}
