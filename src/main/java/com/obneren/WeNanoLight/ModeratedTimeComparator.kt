/*
 * Sorts SpotReport elements by ascending timeOfReport; the unchecked casts throw if an element is
 * any other type.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.SpotReport
import kotlin.comparisons.compareValues

class ModeratedTimeComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((first as SpotReport).timeOfReport, (second as SpotReport).timeOfReport)
    }
}
