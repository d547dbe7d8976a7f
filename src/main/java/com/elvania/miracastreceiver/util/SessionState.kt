package com.elvania.miracastreceiver.util

/** What is being cast right now: set by the receiver service, read by the screens. */
object SessionState {
    @Volatile var active = false
    /** Who is casting, or null when unknown. */
    @Volatile var sender: String? = null
    /** How they cast; null when nobody is. */
    @Volatile var protocol: String? = null
}
