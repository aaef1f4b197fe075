/*
 * Closes the clicked dialog whatever button was pressed; a null dialog throws.
 */
package com.obneren.WeNanoLight

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
