package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView

/**
 * Shows the moderator option's label for the given state. A moderator is offered removal, and
 * anyone else is offered being set as moderator.
 */
class ModeratorLabelUpdater(private val view: View): (Boolean) -> Unit {
        override fun invoke(isModerator: Boolean) {
            if (isModerator) {
                val txtmoderator = view.findViewById<TextView>(R.id.popup_useradm_moderator_text)
                txtmoderator.text = "remove as moderator"
            } else {
                val txtmoderator = view.findViewById<TextView>(R.id.popup_useradm_moderator_text)
                txtmoderator.text = "set as moderator"
            }
        }
    }
