package com.obneren.WeNanoLight

import device.AndroidKeyStore

/** Starts the stand-ins from stubs/ that a run or a test needs, once per JVM. */
object StandIns {
    fun start() {
        AndroidKeyStore.install()
    }
}
