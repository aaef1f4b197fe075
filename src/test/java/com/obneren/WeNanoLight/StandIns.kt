package com.obneren.WeNanoLight

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import device.AndroidKeyStore
import nano.node.NanoNode

/** Starts the stand-ins from stubs/ that a run or a test needs, and clears their data between tests. */
object StandIns {
    /** The seed whose account holds the whole supply on the node stand-in. */
    const val GENESIS_SEED = "0000000000000000000000000000000000000000000000000000000000000001"
    private const val SUPPLY_RAW = "133248297920938463463374607431768211455"

    fun start() {
        AndroidKeyStore.install()
        FirebaseFirestore.reset()
        FirebaseAuth.reset()
        val port = NanoNode.start(0, GENESIS_SEED, SUPPLY_RAW)
        System.setProperty("nano.node.url", "http://127.0.0.1:$port")
    }
}
