/*
 * Names the four actions a map annotation can take.
 */
package com.obneren.WeNanoLight.maps

enum class AnnotationActions {
    Remove,
    Inactive,
    Active,
    Closed
}
