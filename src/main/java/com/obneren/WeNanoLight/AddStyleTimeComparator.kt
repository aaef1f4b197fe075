/*
 * Orders SpotReport items by timeOfReport ascending with compareValues; arguments that are not
 * SpotReport fail the cast.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.SpotReport
import kotlin.comparisons.compareValues

class AddStyleTimeComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((first as SpotReport).timeOfReport, (second as SpotReport).timeOfReport)
    }
}
