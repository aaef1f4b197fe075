package com.obneren.WeNanoLight

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

/**
 * Takes one picture with the device's camera into a file of its own and hands it back to the
 * caller: the file Uri as the "path" extra (read by the screens' onActivityResult) and as data.
 */
class CameraXActivity : AppCompatActivity() {

    private val CAPTURE_REQUEST = 1
    private var file: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        file = savedInstanceState?.getString("file")?.let { File(it) }
        if (file == null) {
            val newFile = File.createTempFile("JPEG_${System.currentTimeMillis()}_", ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            file = newFile
            val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera app gets a content Uri; a file Uri would throw FileUriExposedException.
            capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.fileprovider", newFile))
            startActivityForResult(capture, CAPTURE_REQUEST)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("file", file?.absolutePath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val captured = file
        if (requestCode == CAPTURE_REQUEST && resultCode == RESULT_OK && captured != null && captured.length() > 0) {
            val uri = Uri.fromFile(captured)
            setResult(RESULT_OK, Intent().setData(uri).putExtra("path", uri.toString()))
        } else {
            captured?.delete()
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}
