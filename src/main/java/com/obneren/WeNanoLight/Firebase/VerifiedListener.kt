/*
 * Reports through completion whether a fetched document exists, without reading any of its fields.
 * Unlike PayoutVerificationListener, a document whose isVerified is false still yields true here.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

//*******************************************************************************************************************************
//******************************************* LISTENERS *************************************************************************
//*******************************************************************************************************************************

//************************************************** Helper Listeners (private) ****************************************************

internal class VerifiedListener( private val completion: (Boolean) -> Unit): OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {

        // A non-null snapshot may still point at a missing document, so exists() decides the
        // result.
        documentSnapshot?.let { doc ->
            if (!doc.exists()) {
                completion(false)
            } else {

                completion(true)
            }
        } ?: run {

            // A null snapshot is treated like a missing document.
            completion(false)
        }
    }
}
