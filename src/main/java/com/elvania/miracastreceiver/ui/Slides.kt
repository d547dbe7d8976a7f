package com.elvania.miracastreceiver.ui

import com.elvania.miracastreceiver.R
import java.net.URLEncoder

/** The idle gallery. */
val SLIDES = listOf(
    Slide(
        imageRes = R.drawable.bg_art_escuela_atenas,
        title = "La escuela de Atenas",
        credit = "Rafael Sanzio, 1511",
        link = wikipedia("La escuela de Atenas Rafael")
    ),
    Slide(
        imageRes = R.drawable.bg_art_noche_estrellada,
        title = "La noche estrellada",
        credit = "Vincent van Gogh, 1889",
        link = wikipedia("La noche estrellada Van Gogh")
    ),
    Slide(
        imageRes = R.drawable.bg_art_dama_armino,
        title = "La dama del armiño",
        credit = "Leonardo da Vinci, hacia 1490",
        link = wikipedia("La dama del armiño Leonardo")
    ),
    Slide(
        imageRes = R.drawable.bg_art_gran_ola,
        title = "La gran ola de Kanagawa",
        credit = "Katsushika Hokusai, 1831",
        link = wikipedia("La gran ola de Kanagawa Hokusai")
    )
)

/** Spanish Wikipedia search link for [query]. */
private fun wikipedia(query: String) =
    "https://es.wikipedia.org/wiki/Special:Search?search=" +
    URLEncoder.encode(query, "UTF-8")
