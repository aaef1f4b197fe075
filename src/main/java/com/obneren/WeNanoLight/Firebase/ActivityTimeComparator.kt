/*
 * Sorts activities newest first by comparing timeSent with the arguments swapped.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Activity

class ActivityTimeComparator : Comparator<Activity> {

    override fun compare(o1: Activity, o2: Activity): Int {
        return compareValues(o2.timeSent, o1.timeSent)
    }

}
