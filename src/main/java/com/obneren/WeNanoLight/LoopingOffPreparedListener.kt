/*
 * Turns looping off on each MediaPlayer once it is prepared, so playback stops at the end.
 */
package com.obneren.WeNanoLight

import android.media.MediaPlayer

internal object LoopingOffPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.isLooping = false
    }
}
