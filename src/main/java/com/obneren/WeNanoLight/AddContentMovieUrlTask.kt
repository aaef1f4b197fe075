/*
 * Task continuation run after a content movie upload. It rethrows the upload's exception so the
 * chained task fails, and otherwise asks the same storage reference for its download URL.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

internal class AddContentMovieUrlTask(private val ref: StorageReference) : Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
    override fun then(task: Task<UploadTask.TaskSnapshot>): Task<Uri> {
        // If the upload failed but reports no exception, nothing is thrown and the URL request
        // still runs.
        if (!task.isSuccessful) {
            task.exception?.let { throw it }
        }
        return ref.downloadUrl
    }
}
