// Stand-in for com.google.firebase.Timestamp (shipped with Cloud Firestore): seconds and nanoseconds since the epoch.
package com.google.firebase

import java.util.Date

/**
 * There are no range checks here, while the real Timestamp rejects nanoseconds outside 0 to
 * 999,999,999.
 */
data class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), (Math.floorMod(date.time, 1000L) * 1_000_000).toInt())

    fun toDate(): Date = Date(seconds * 1000 + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
        if (seconds != other.seconds) seconds.compareTo(other.seconds) else nanoseconds.compareTo(other.nanoseconds)

    companion object {
        @JvmStatic
        fun now(): Timestamp {
            val ms = System.currentTimeMillis()
            return Timestamp(Math.floorDiv(ms, 1000L), (Math.floorMod(ms, 1000L) * 1_000_000).toInt())
        }
    }
}
