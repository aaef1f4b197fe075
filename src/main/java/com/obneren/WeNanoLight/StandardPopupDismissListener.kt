/*
 * Single shared instance that closes the dialog whatever button was pressed.
 */
package com.obneren.WeNanoLight

import android.content.DialogInterface

object StandardPopupDismissListener: DialogInterface.OnClickListener{

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
