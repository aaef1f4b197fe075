/*
 * Metadata builder callback that marks stored files with the generic binary content type.
 */
package com.obneren.WeNanoLight

import com.google.firebase.storage.StorageMetadata

internal object OctetStreamMetadata : (StorageMetadata.Builder) -> Unit {
    override fun invoke(builder: StorageMetadata.Builder) {
        builder.setContentType("application/octet-stream")
    }
}
