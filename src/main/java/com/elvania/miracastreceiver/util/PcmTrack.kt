/*
 * Builds streaming AudioTracks for 16-bit PCM with media/music attributes and a fresh audio
 * session. A channel count of 1 means mono and any other count means stereo, and minBuffer uses
 * the same mask, so its size fits the track that create builds for those arguments.
 */
package com.elvania.miracastreceiver.util

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/** AudioTracks for 16-bit PCM. */
object PcmTrack {

    private fun mask(channels: Int) =
        if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO

    /** The smallest buffer, in bytes, that the platform takes for this rate and channel count. */
    fun minBuffer(rate: Int, channels: Int): Int =
        AudioTrack.getMinBufferSize(rate, mask(channels), AudioFormat.ENCODING_PCM_16BIT)

    /**
     * bufferBytes is passed through unchecked. Callers get the platform minimum from minBuffer
     * with the same rate and channels.
     */
    fun create(rate: Int, channels: Int, bufferBytes: Int): AudioTrack = AudioTrack(
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build(),
        AudioFormat.Builder()
            .setSampleRate(rate)
            .setChannelMask(mask(channels))
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build(),
        bufferBytes,
        AudioTrack.MODE_STREAM,
        android.media.AudioManager.AUDIO_SESSION_ID_GENERATE
    )
}
