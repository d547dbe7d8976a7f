package com.elvania.miracastreceiver.ui

/** One language of a poem: its header, its lines and, for a translation, who translated it. */
class PoemColumn(
    val language: String,
    val lines: List<String>,
    val translator: String? = null
)
