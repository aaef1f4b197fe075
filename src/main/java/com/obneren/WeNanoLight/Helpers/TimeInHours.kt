/*
 * Formats a duration as a short label: whole days above 24 hours, hours and minutes from one hour
 * up, and minutes and seconds or "now" below that.
 */
package com.obneren.WeNanoLight.Helpers

class TimeInHours (val hours: Int, val minutes: Int, val seconds: Int){
    override fun toString(): String {
        // Days come from integer division, so 49 hours gives "2 days", while exactly 24 hours
        // still prints "24h, 00m".
        if (hours > 24) {
            val days = this.hours / 24
            return if (days==1) "1 day" else "$days days"
        } else if (hours >= 1) {
            return String.format("%dh, %02dm", hours, minutes)
        } else {
            if (seconds < 10 && minutes < 1) return "now"
            else if (minutes < 1) return String.format("%02ds", seconds)
            else return String.format("%02dm, %02ds", minutes, seconds)
        }
    }
}
