/*
 * Runs one shell command through the device's own adbd over a loopback socket and returns what the
 * command printed, or null on any failure. `shell` drives the whole exchange: connect handshake,
 * RSA token authentication, opening a shell stream, then collecting data packets until the stream
 * closes. `write` and `read` frame each packet as a 24-byte little-endian header plus payload.
 * `AdbKeys` supplies the key pair from app storage, signs the auth token and encodes the public
 * key in the form adbd expects. `waitingForAuthorization` and `lastFailure` are shared state that
 * callers on other threads can read.
 */
package com.elvania.miracastreceiver.shell

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import timber.log.Timber

/**
 * Local ADB client: talks the adb wire protocol to the device's own adbd at
 * 127.0.0.1, authenticating with our own on-device RSA key pair. When the key
 * is not yet known, adbd shows the debugging authorization dialog, which must
 * be accepted once.
 */
object LocalAdb {

    @Volatile
    var waitingForAuthorization = false
        private set

    /** Runs [command] over a local adb shell and returns its stdout, or null. */
    fun shell(context: Context, command: String, port: Int = 5555, timeoutMs: Int = 8_000): String? {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), 1_500)
                socket.soTimeout = timeoutMs
                val out = socket.getOutputStream()
                val input = DataInputStream(socket.getInputStream())

                write(out, A_CNXN, VERSION, MAX_DATA, "host::\u0000".toByteArray())
                var message = read(input)
                // A token challenge means adbd wants a signature; if the first reply is already a
                // connect message, authentication is skipped entirely.
                if (message.command == A_AUTH && message.arg0 == AUTH_TOKEN) {
                    val keys = AdbKeys.load(context)
                    write(out, A_AUTH, AUTH_SIGNATURE, 0, keys.sign(message.data))
                    message = read(input)
                    // A second auth challenge after signing means adbd does not know this key, so
                    // the public key is sent and the read waits up to 90 seconds for the user to
                    // answer.
                    if (message.command == A_AUTH) {
                        Timber.i("Local adb: waiting for the debugging authorization dialog")
                        waitingForAuthorization = true
                        socket.soTimeout = AUTHORIZE_TIMEOUT_MS
                        write(out, A_AUTH, AUTH_RSAPUBLICKEY, 0, keys.adbPublicKey())
                        message = read(input)
                        socket.soTimeout = timeoutMs
                    }
                }
                waitingForAuthorization = false
                if (message.command != A_CNXN) {
                    Timber.w("Local adb: not authorized (reply 0x%x)", message.command)
                    // The non-local return leaves `shell` directly, and `use` still closes the
                    // socket.
                    return null
                }

                // `LOCAL_ID` is this side's stream id; adbd's replies carry its own id in `arg0`,
                // which is echoed back in every `OKAY` and `CLSE`.
                write(out, A_OPEN, LOCAL_ID, 0, "shell:$command\u0000".toByteArray())
                val output = ByteArrayOutputStream()
                while (true) {
                    message = read(input)
                    // Any other command, such as the `OKAY` that confirms the open, is read and
                    // ignored.
                    when (message.command) {
                        A_WRTE -> {
                            // Bytes are kept until the end so a character split between packets
                            // decodes whole.
                            output.write(message.data)
                            write(out, A_OKAY, LOCAL_ID, message.arg0, ByteArray(0))
                        }
                        A_CLSE -> {
                            write(out, A_CLSE, LOCAL_ID, message.arg0, ByteArray(0))
                            break
                        }
                    }
                }
                // The collected bytes are decoded once with the platform default charset, which is
                // UTF-8 on Android.
                String(output.toByteArray())
            }
        } catch (e: Exception) {
            waitingForAuthorization = false
            // A timeout, a refused connection or a truncated read all land here; the reason is cut
            // before " from /" and falls back to the exception class name when there is no
            // message.
            val reason = e.message?.substringBefore(" from /") ?: e.javaClass.simpleName
            // Only a reason that differs from the previous one is logged, so repeated polling
            // against an unreachable adbd does not flood the log.
            if (reason != lastFailure) {
                lastFailure = reason
                Timber.w("Local adb unavailable: $reason")
            }
            null
        }
    }

    @Volatile
    internal var lastFailure: String? = null

    private fun write(out: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray) {
        // The checksum is the sum of the unsigned payload bytes; for example, a payload of 0xFF
        // and 0x01 gives 256.
        val checksum = data.sumOf { it.toInt() and 0xFF }
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(checksum).putInt(command.inv())
        out.write(header.array())
        out.write(data)
        out.flush()
    }

    private fun read(input: DataInputStream): Message {
        val header = ByteArray(24)
        input.readFully(header)
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = buffer.int
        val arg0 = buffer.int
        buffer.int // arg1
        val length = buffer.int
        // Declared lengths are clamped to 0 to 1 MiB. A negative length reads no payload, and a
        // larger one reads only the first 1 MiB, so the stream can fall out of step with the
        // packet boundaries.
        val data = ByteArray(length.coerceIn(0, 1 shl 20))
        input.readFully(data)
        return Message(command, arg0, data)
    }

    private const val A_CNXN = 0x4e584e43
    private const val A_AUTH = 0x48545541
    private const val A_OPEN = 0x4e45504f
    private const val A_OKAY = 0x59414b4f
    private const val A_CLSE = 0x45534c43
    private const val A_WRTE = 0x45545257
    private const val VERSION = 0x01000000
    private const val MAX_DATA = 4096
    private const val LOCAL_ID = 1
    private const val AUTH_TOKEN = 1
    private const val AUTH_SIGNATURE = 2
    private const val AUTH_RSAPUBLICKEY = 3
    private const val AUTHORIZE_TIMEOUT_MS = 90_000

    private class Message(val command: Int, val arg0: Int, val data: ByteArray)

    /** Our own ADB key pair, generated once and kept in app-private storage. */
    private class AdbKeys(
        private val privateKey: PrivateKey,
        private val publicKey: RSAPublicKey,
    ) {
        fun sign(token: ByteArray): ByteArray =
            Signature.getInstance("NONEwithRSA").run {
                initSign(privateKey)
                // `NONEwithRSA` signs the bytes as given, so prefixing the DigestInfo makes the
                // token be treated as a precomputed SHA-1 digest under PKCS#1 v1.5 padding.
                update(SHA1_DIGEST_INFO + token)
                sign()
            }

        fun adbPublicKey(): ByteArray {
            val words = KEY_BITS / 32
            val n = publicKey.modulus
            val two32 = BigInteger.ONE.shiftLeft(32)
            // Computes -n⁻¹ mod 2³², the Montgomery constant stored in adb's public key format.
            val n0inv = two32.subtract(n.mod(two32).modInverse(two32)).toInt()
            // Computes R² mod n with R = 2^2048, the second precomputed value in that format.
            val rr = BigInteger.ONE.shiftLeft(KEY_BITS * 2).mod(n)
            val buffer = ByteBuffer.allocate(4 * (3 + 2 * words)).order(ByteOrder.LITTLE_ENDIAN)
            buffer.putInt(words)
            buffer.putInt(n0inv)
            buffer.put(n.littleEndian(KEY_BYTES))
            buffer.put(rr.littleEndian(KEY_BYTES))
            buffer.putInt(publicKey.publicExponent.toInt())
            return (Base64.encodeToString(buffer.array(), Base64.NO_WRAP) +
                " EduShare@panel\u0000").toByteArray()
        }

        private fun BigInteger.littleEndian(bytes: Int): ByteArray {
            val big = toByteArray()
            val result = ByteArray(bytes)
            for (i in 0 until minOf(big.size, bytes)) {
                // `toByteArray` is big-endian and may begin with a sign byte; a 2048-bit modulus
                // yields 257 bytes, and copying only 256 in reverse drops that leading zero.
                result[i] = big[big.size - 1 - i]
            }
            return result
        }

        companion object {
            private const val KEY_BITS = 2048
            private const val KEY_BYTES = KEY_BITS / 8

            // DER prefix of the SHA-1 DigestInfo for the PKCS#1 v1.5 signature.
            private val SHA1_DIGEST_INFO = byteArrayOf(
                0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03,
                0x02, 0x1A, 0x05, 0x00, 0x04, 0x14,
            )

            /**
             * Synchronizing keeps two concurrent callers from both generating a pair and
             * overwriting each other's files.
             */
            @Synchronized
            fun load(context: Context): AdbKeys {
                val privateFile = File(context.filesDir, "adbkey")
                val publicFile = File(context.filesDir, "adbkey.pub")
                val factory = KeyFactory.getInstance("RSA")
                // If either file is missing, a fresh pair replaces both, and the old key is no
                // longer recognized by adbd.
                if (!privateFile.exists() || !publicFile.exists()) {
                    val pair = KeyPairGenerator.getInstance("RSA")
                        .apply { initialize(KEY_BITS) }.generateKeyPair()
                    privateFile.writeBytes(pair.private.encoded)
                    publicFile.writeBytes(pair.public.encoded)
                }
                val privateKey =
                    factory.generatePrivate(PKCS8EncodedKeySpec(privateFile.readBytes()))
                val publicKey =
                    factory.generatePublic(X509EncodedKeySpec(publicFile.readBytes())) as RSAPublicKey
                return AdbKeys(privateKey, publicKey)
            }
        }
    }
}
