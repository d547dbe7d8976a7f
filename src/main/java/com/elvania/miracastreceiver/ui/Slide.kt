package com.elvania.miracastreceiver.ui

import java.io.File

/**
 * One picture of the idle gallery, with its caption.
 */
class Slide(
    /** Drawable resource of the picture; 0 if none. */
    val imageRes: Int = 0,
    /** Picture file, as an alternative to [imageRes]. */
    val imageFile: File? = null,
    val kind: String? = null,
    val title: String,
    val subtitle: String? = null,
    val credit: String,
    /** Poem columns shown over the picture, if any. */
    val columns: List<PoemColumn> = emptyList(),
    /** Where to read more about the picture. */
    val link: String? = null,
    /** How many seconds the slide stays on screen; 0 by default. */
    val seconds: Int = 0
)
