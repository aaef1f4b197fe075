/*
 * Storage metadata callback that sets the uploaded camera picture's content type to generic binary
 * data.
 */
package com.obneren.WeNanoLight

import com.google.firebase.storage.StorageMetadata

internal object AddCameraPictureMetadata : Function1<StorageMetadata.Builder, Unit> {
    override fun invoke(value: StorageMetadata.Builder) {
        value.setContentType("application/octet-stream")
    }
}
