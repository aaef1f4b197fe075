/*
 * Prepared-listener that turns looping off on each player once it is prepared.
 */
package com.obneren.WeNanoLight

import android.media.MediaPlayer

object LoopingOffListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) { mp.isLooping = false }
}
