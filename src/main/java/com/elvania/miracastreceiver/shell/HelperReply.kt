package com.elvania.miracastreceiver.shell

/**
 * Lo único que EduShare y el helper han de entenderse: si contestan **el mismo modo** y el mismo
 * nombre a la misma versión, su conversación es válida.
 */
object HelperReply {

    fun mode(miracast: Boolean): String = if (miracast) "listen" else "quiet"

    /**
     * The match is exact after trimming. With version 76, miracast and the name Aula, only
     * "pong 76 listen Aula" passes.
     */
    fun matches(reply: String?, version: Int, miracast: Boolean, name: String): Boolean =
        reply?.trim() == "pong $version ${mode(miracast)} $name"
}
