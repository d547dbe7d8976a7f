package com.elvania.miracastreceiver.shell

/**
 * Lo único que EduShare y el helper han de entenderse: si contestan **el mismo modo** a la misma
 * versión, su conversación es válida.
 */
object HelperReply {

    fun mode(miracast: Boolean): String = if (miracast) "listen" else "quiet"

    /**
     * The match is exact after trimming. With version 76 and miracast, only "pong 76 listen"
     * passes.
     */
    fun matches(reply: String?, version: Int, miracast: Boolean): Boolean =
        reply?.trim() == "pong $version ${mode(miracast)}"
}
