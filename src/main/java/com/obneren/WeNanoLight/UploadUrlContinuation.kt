/*
 * Turns a finished upload into a request for the uploaded file's download URL.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

internal class UploadUrlContinuation<TResult, TContinuationResult>(
    private val ref: StorageReference
) : Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
    override fun then(task: Task<UploadTask.TaskSnapshot>): Task<Uri> {
        // Rethrowing fails the chained task; a failure carrying no exception still falls through
        // to the URL request.
        if (!task.isSuccessful) {
            task.exception?.let {
                throw it
            }
        }
        return ref.downloadUrl
    }

}
