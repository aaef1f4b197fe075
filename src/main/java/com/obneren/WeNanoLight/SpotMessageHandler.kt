package com.obneren.WeNanoLight

import android.util.Log
import com.obneren.WeNanoLight.Models.SpotMessage

class SpotMessageHandler(val activity: SpothubModroomActivity): (SpotMessage) -> Unit
{
    //baut Spotmessage auf und triggert db Abruf von Sender
    override fun invoke(it: SpotMessage) {
        Log.d("INACT", it.senderUserName)
        // Stored on the activity before the sender lookup, which reports back through
        // PersonSelectedCallback.
        activity.spotMessage = it
        activity.fb.getPersonFromDB(it.sender, PersonSelectedCallback(this))
    }
}
