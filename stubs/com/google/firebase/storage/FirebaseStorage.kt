// Stand-in for Firebase Cloud Storage: objects kept as files on this machine, download URLs as file:// URIs (a new token, in the fragment, for each write).
package com.google.firebase.storage

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.Executor

class FirebaseStorage private constructor() {
    @get:JvmName("reference")
    val reference: StorageReference get() = StorageReference("")

    fun getReference(): StorageReference = reference

    companion object {
        private val INSTANCE = FirebaseStorage()

        /** System property naming the folder that holds the objects; default: firebase-storage in java.io.tmpdir. */
        const val DIR_PROPERTY = "firebase.storage.dir"

        @JvmStatic fun getInstance(): FirebaseStorage = INSTANCE

        @JvmStatic fun folder(): File =
            File(System.getProperty(DIR_PROPERTY) ?: File(System.getProperty("java.io.tmpdir"), "firebase-storage").path)

        /** Deletes every stored object (for tests). */
        @JvmStatic fun reset() { folder().deleteRecursively() }
    }
}

class StorageReference internal constructor(private val name: String) {
    /** The object's path from the bucket root, with a leading slash ("/spot/abc/x.png"). */
    val path: String get() = "/$name"

    private val file: File get() = File(FirebaseStorage.folder(), name)

    fun child(pathString: String): StorageReference {
        val p = pathString.split('/').filter { it.isNotEmpty() }.joinToString("/")
        require(p.isNotEmpty()) { "childName cannot be null or empty" }
        return StorageReference(if (name.isEmpty()) p else "$name/$p")
    }

    /** The token of the object's last write (kept beside it), so that each write has its own download URL. */
    private val token: File get() = File(file.parentFile, ".${file.name}.token")

    val downloadUrl: Task<Uri> get() = read { Uri.fromFile(file).buildUpon().fragment(if (token.isFile) "token=" + token.readText() else null).build() }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = read {
        if (file.length() > maxDownloadSizeBytes)
            throw StorageException(StorageException.ERROR_UNKNOWN, "the maximum allowed buffer size was exceeded.")
        file.readBytes()
    }

    fun putBytes(bytes: ByteArray): UploadTask = upload { bytes.inputStream() }

    fun putFile(uri: Uri): UploadTask = upload {
        if (uri.scheme == null || uri.scheme == "file") File(uri.path!!).inputStream()
        else app()?.contentResolver?.openInputStream(uri) ?: throw StorageException(StorageException.ERROR_UNKNOWN, "Could not open $uri")
    }

    private fun <T> read(get: () -> T): Task<T> = try {
        if (name.isEmpty() || !file.isFile) throw StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.")
        Tasks.forResult(get())
    } catch (e: Exception) {
        Tasks.forException(if (e is StorageException) e else StorageException(StorageException.ERROR_UNKNOWN, e.toString()))
    }

    /**
     * The upload runs to the end on the calling thread, and the task comes back already finished.
     * The real UploadTask runs in the background.
     */
    private fun upload(open: () -> InputStream): UploadTask = UploadTask(try {
        if (name.isEmpty()) throw StorageException(StorageException.ERROR_UNKNOWN, "Cannot upload to the root of the bucket")
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, ".${file.name}.part")
        val n = open().use { input -> tmp.outputStream().use { input.copyTo(it) } }
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        token.writeText(UUID.randomUUID().toString())
        Tasks.forResult(UploadTask.TaskSnapshot(this, n))
    } catch (e: Exception) {
        Tasks.forException(if (e is StorageException) e else StorageException(StorageException.ERROR_UNKNOWN, e.toString()))
    })

    private fun app(): Context? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    } catch (e: Exception) { null }

    override fun equals(other: Any?) = other is StorageReference && other.name == name
    override fun hashCode() = name.hashCode()
    /**
     * The bucket name is fixed here, while the real reference prints the bucket of its app.
     */
    override fun toString() = "gs://default-bucket/$name"
}

class StorageException internal constructor(val errorCode: Int, message: String) : FirebaseException(message) {
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}

class StorageMetadata private constructor(val contentType: String?, private val custom: Map<String, String>) {
    fun getCustomMetadata(key: String): String? = custom[key]

    class Builder {
        private val custom = LinkedHashMap<String, String>()

        var contentType: String? = null
            @JvmName("contentType") set

        fun setContentType(contentType: String?): Builder { this.contentType = contentType; return this }
        fun setCustomMetadata(key: String, value: String?): Builder { if (value == null) custom.remove(key) else custom[key] = value; return this }
        fun build() = StorageMetadata(contentType, LinkedHashMap(custom))
    }
}

/** A storage operation as a Task: every Task call goes to the finished task it wraps. */
abstract class StorageTask<R> internal constructor(private val t: Task<R>) : Task<R>() {
    /**
     * The wrapped task is already finished, so there is no progress, pause or cancel. The real
     * StorageTask also offers addOnProgressListener(), pause() and cancel().
     */
    override fun isComplete() = t.isComplete
    override fun isSuccessful() = t.isSuccessful
    override fun isCanceled() = t.isCanceled
    override fun getResult(): R = t.result
    override fun <X : Throwable?> getResult(type: Class<X>): R = t.getResult(type)
    override fun getException(): Exception? = t.exception
    override fun addOnSuccessListener(l: OnSuccessListener<in R>): Task<R> = apply { t.addOnSuccessListener(l) }
    override fun addOnSuccessListener(e: Executor, l: OnSuccessListener<in R>): Task<R> = apply { t.addOnSuccessListener(e, l) }
    override fun addOnSuccessListener(a: Activity, l: OnSuccessListener<in R>): Task<R> = apply { t.addOnSuccessListener(a, l) }
    override fun addOnFailureListener(l: OnFailureListener): Task<R> = apply { t.addOnFailureListener(l) }
    override fun addOnFailureListener(e: Executor, l: OnFailureListener): Task<R> = apply { t.addOnFailureListener(e, l) }
    override fun addOnFailureListener(a: Activity, l: OnFailureListener): Task<R> = apply { t.addOnFailureListener(a, l) }
    override fun addOnCompleteListener(l: OnCompleteListener<R>): Task<R> = apply { t.addOnCompleteListener(l) }
    override fun addOnCompleteListener(e: Executor, l: OnCompleteListener<R>): Task<R> = apply { t.addOnCompleteListener(e, l) }
    override fun addOnCompleteListener(a: Activity, l: OnCompleteListener<R>): Task<R> = apply { t.addOnCompleteListener(a, l) }
    override fun addOnCanceledListener(l: OnCanceledListener): Task<R> = apply { t.addOnCanceledListener(l) }
    override fun addOnCanceledListener(e: Executor, l: OnCanceledListener): Task<R> = apply { t.addOnCanceledListener(e, l) }
    override fun addOnCanceledListener(a: Activity, l: OnCanceledListener): Task<R> = apply { t.addOnCanceledListener(a, l) }
    override fun <C> continueWith(c: Continuation<R, C>): Task<C> = t.continueWith(c)
    override fun <C> continueWith(e: Executor, c: Continuation<R, C>): Task<C> = t.continueWith(e, c)
    override fun <C> continueWithTask(c: Continuation<R, Task<C>>): Task<C> = t.continueWithTask(c)
    override fun <C> continueWithTask(e: Executor, c: Continuation<R, Task<C>>): Task<C> = t.continueWithTask(e, c)
    override fun <C> onSuccessTask(c: SuccessContinuation<R, C>): Task<C> = t.onSuccessTask(c)
    override fun <C> onSuccessTask(e: Executor, c: SuccessContinuation<R, C>): Task<C> = t.onSuccessTask(e, c)
}

class UploadTask internal constructor(t: Task<TaskSnapshot>) : StorageTask<UploadTask.TaskSnapshot>(t) {
    class TaskSnapshot internal constructor(val storage: StorageReference, val bytesTransferred: Long) {
        val totalByteCount: Long get() = bytesTransferred
    }
}
