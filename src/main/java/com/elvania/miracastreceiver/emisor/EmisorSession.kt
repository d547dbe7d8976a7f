package com.elvania.miracastreceiver.emisor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** SKELETON: filled by the phones' wall issue. */
class EmisorSession {
    val videoSize: StateFlow<Pair<Int, Int>> = MutableStateFlow(0 to 0)
    val screenOff: StateFlow<Boolean> = MutableStateFlow(false)
    val picture: StateFlow<ByteArray?> = MutableStateFlow(null)
}
