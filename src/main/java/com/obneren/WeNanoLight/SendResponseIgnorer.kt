/*
 * A send callback that does nothing, used for the developer share so that its result is discarded.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Helpers.SendResponse

val SendResponseIgnorer = { sendResponseDev: SendResponse ->
}
