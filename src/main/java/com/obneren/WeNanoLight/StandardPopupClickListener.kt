package com.obneren.WeNanoLight

import android.content.DialogInterface

object StandardPopupClickListener : DialogInterface.OnClickListener {
        /**
         * This single shared instance holds no state, so any dialog can reuse it.
         */
        override fun onClick(di: DialogInterface?, i: Int) {
            //this onClickListener simply dismisses the dialog when the button is clicked.
            di!!.dismiss()
        }

    }
