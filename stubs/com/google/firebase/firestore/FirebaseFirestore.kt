// Stand-in for Cloud Firestore: one in-memory document store for the whole process, with queries and snapshot listeners.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.security.SecureRandom

class FirebaseFirestore private constructor() {
    /**
     * Settings are kept, but nothing in this stub reads them. The real SDK uses them for its
     * cache, and it throws IllegalStateException if they are set after the instance is first used.
     */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    /**
     * There is no check of the path here, while the real collection() throws
     * IllegalArgumentException when the path has an even number of segments.
     */
    fun collection(collectionPath: String): CollectionReference = CollectionReference(Store.norm(collectionPath))

    companion object {
        private val INSTANCE = FirebaseFirestore()
        @JvmStatic fun getInstance(): FirebaseFirestore = INSTANCE

        /** Empties the store and drops every snapshot listener (for tests). */
        @JvmStatic fun reset() = synchronized(Store) { Store.docs.clear(); Store.watches.toList().forEach { it.remove() } }
    }
}

/** The documents, by path ("spots/abc/messages/xyz"), and the live listeners. */
internal object Store {
    val docs = HashMap<String, Map<String, Any?>>()
    val watches = ArrayList<Watch>()
    private val rnd = SecureRandom()
    private const val ABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    fun norm(p: String) = p.split('/').filter { it.isNotEmpty() }.joinToString("/")
    fun newId() = String(CharArray(20) { ABC[rnd.nextInt(ABC.length)] })

    /**
     * The block runs and every listener is refreshed on the calling thread, and the returned Task
     * is already complete. The real SDK returns a pending Task that completes when the server
     * acknowledges the write.
     */
    fun <T> write(block: () -> T?): Task<T> = try {
        synchronized(this) { val r = block(); changed(); Tasks.forResult(r) }
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun changed() = watches.toList().forEach { it.refresh() }

    /** Listener calls run on the main looper, as the real SDK delivers them. */
    fun onMain(r: Runnable) {
        val main = Looper.getMainLooper()
        // With no main looper, the listener runs at once on the writing thread while the store
        // lock is held. The real SDK always delivers on the main thread unless it is given an
        // executor.
        if (main == null) r.run() else Handler(main).post(r)
    }
}

internal class Watch(private val doc: DocumentReference?, private val query: Query?, private val listener: EventListener<Any>) : ListenerRegistration {
    private var last: List<QueryDocumentSnapshot>? = null
    @Volatile private var gone = false

    fun refresh() {
        val now = doc?.let { d -> Store.docs[d.path]?.let { listOf(QueryDocumentSnapshot(d, it)) } ?: emptyList() } ?: query!!.run()
        val before = last
        if (before == now) return
        last = now
        val value: Any = if (doc != null) now.firstOrNull() ?: DocumentSnapshot(doc, null) else {
            val old = before.orEmpty().associateBy { it.id }
            val ids = now.map { it.id }.toSet()
            val changes = before.orEmpty().filter { it.id !in ids }.map { DocumentChange(DocumentChange.Type.REMOVED, it) } +
                now.mapNotNull { d ->
                    val o = old[d.id]
                    if (o == null) DocumentChange(DocumentChange.Type.ADDED, d) else if (o != d) DocumentChange(DocumentChange.Type.MODIFIED, d) else null
                }
            QuerySnapshot(now, changes)
        }
        // The error argument is always null here. The real SDK can pass an error, and after that
        // the listener gets no more events.
        Store.onMain { if (!gone) listener.onEvent(value, null) }
    }

    override fun remove() {
        gone = true
        synchronized(Store) { Store.watches.remove(this) }
    }

    fun start(): ListenerRegistration = synchronized(Store) { Store.watches.add(this); refresh(); this }
}

class DocumentReference internal constructor(internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(Store.norm("$path/$collectionPath"))

    fun get(): Task<DocumentSnapshot> = synchronized(Store) { Tasks.forResult(snapshot()) }

    internal fun snapshot(): DocumentSnapshot = Store.docs[path]?.let { QueryDocumentSnapshot(this, it) } ?: DocumentSnapshot(this, null)

    fun set(data: Any): Task<Void> = Store.write { Store.docs[path] = Codec.top(data); null }

    fun set(data: Any, options: SetOptions): Task<Void> =
        Store.write { Store.docs[path] = Codec.merge(Store.docs[path] ?: emptyMap(), Codec.top(data)); null }

    fun update(data: Map<String, Any?>): Task<Void> = Store.write {
        var d = Store.docs[path] ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        for ((k, v) in data) d = Codec.withField(d, k.split('.'), Codec.enc(v))
        Store.docs[path] = d
        null
    }

    fun delete(): Task<Void> = Store.write { Store.docs.remove(path); null }

    @Suppress("UNCHECKED_CAST")
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        Watch(this, null, listener as EventListener<Any>).start()

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"
}

open class DocumentSnapshot internal constructor(private val ref: DocumentReference, data: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    private val fields = Codec.copy(data) as Map<String, Any?>?

    val id: String get() = ref.id
    val reference: DocumentReference get() = ref
    val metadata: SnapshotMetadata get() = SnapshotMetadata()
    val data: Map<String, Any?>? get() = Codec.copy(fields) as Map<String, Any?>?

    fun exists() = fields != null

    operator fun get(field: String): Any? = Codec.field(fields, field).takeIf { it !== Codec.NONE }?.let { Codec.copy(it) }
    fun getString(field: String) = get(field) as String?
    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()
    fun getBoolean(field: String) = get(field) as Boolean?
    fun getTimestamp(field: String) = get(field) as Timestamp?

    open fun <T : Any> toObject(valueType: Class<T>): T? = fields?.let { Codec.toBean(it, valueType) }

    internal fun raw(field: String) = Codec.field(fields, field)

    override fun equals(other: Any?) = other is DocumentSnapshot && other.ref == ref && other.fields == fields
    override fun hashCode() = ref.hashCode() * 31 + (fields?.hashCode() ?: 0)
    override fun toString() = "DocumentSnapshot(${ref.path}, $fields)"
}

class QueryDocumentSnapshot internal constructor(ref: DocumentReference, data: Map<String, Any?>) : DocumentSnapshot(ref, data) {
    override fun <T : Any> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>, val documentChanges: List<DocumentChange>) :
    Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = ArrayList(docs)
    val isEmpty: Boolean get() = docs.isEmpty()
    val metadata: SnapshotMetadata get() = SnapshotMetadata()
    fun size() = docs.size
    override fun iterator() = docs.iterator()
}

/** A query: a collection, filters, order, limit and cursors, run against the store at each get() and each change. */
open class Query internal constructor(internal val spec: Spec) {
    internal data class Filter(val field: String, val op: String, val value: Any?)
    internal class Bound(val values: List<Any?>, val inclusive: Boolean, val docId: String?)
    internal data class Spec(
        val col: String, val filters: List<Filter> = emptyList(), val orders: List<Pair<String, Direction>> = emptyList(),
        val limit: Long = -1, val last: Boolean = false, val start: Bound? = null, val end: Bound? = null
    )

    enum class Direction { ASCENDING, DESCENDING }

    private fun where(f: String, op: String, v: Any?) = Query(spec.copy(filters = spec.filters + Filter(f, op, Codec.enc(v))))
    fun whereEqualTo(field: String, value: Any?) = where(field, "==", value)
    fun whereLessThan(field: String, value: Any) = where(field, "<", value)
    fun whereLessThanOrEqualTo(field: String, value: Any) = where(field, "<=", value)
    fun whereGreaterThan(field: String, value: Any) = where(field, ">", value)
    fun whereGreaterThanOrEqualTo(field: String, value: Any) = where(field, ">=", value)

    fun orderBy(field: String) = orderBy(field, Direction.ASCENDING)
    fun orderBy(field: String, direction: Direction) = Query(spec.copy(orders = spec.orders + (field to direction)))
    /**
     * Any limit is accepted here: 0 gives no documents and a negative value means no limit. The
     * real SDK throws for a limit that isn't positive.
     */
    fun limit(limit: Long) = Query(spec.copy(limit = limit, last = false))
    fun limitToLast(limit: Long) = Query(spec.copy(limit = limit, last = true))
    fun startAt(vararg fieldValues: Any?) = Query(spec.copy(start = Bound(fieldValues.map { Codec.enc(it) }, true, null)))
    fun endAt(vararg fieldValues: Any?) = Query(spec.copy(end = Bound(fieldValues.map { Codec.enc(it) }, true, null)))
    fun startAfter(snapshot: DocumentSnapshot): Query {
        if (!snapshot.exists()) throw IllegalArgumentException("Can't use a DocumentSnapshot for a document that doesn't exist")
        return Query(spec.copy(start = Bound(orders().map { snapshot.raw(it.first) }, false, snapshot.id)))
    }

    fun get(): Task<QuerySnapshot> = try {
        val docs = synchronized(Store) { run() }
        Tasks.forResult(QuerySnapshot(docs, docs.map { DocumentChange(DocumentChange.Type.ADDED, it) }))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    @Suppress("UNCHECKED_CAST")
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        Watch(null, this, listener as EventListener<Any>).start()

    /** Explicit order, else the first inequality field; the document id breaks ties. */
    private fun orders(): List<Pair<String, Direction>> = spec.orders.ifEmpty {
        spec.filters.firstOrNull { it.op != "==" }?.let { listOf(it.field to Direction.ASCENDING) } ?: emptyList()
    }

    internal fun run(): List<QueryDocumentSnapshot> {
        val orders = orders()
        if (spec.last && spec.orders.isEmpty()) throw IllegalStateException("limitToLast() queries require specifying at least one orderBy() clause")
        val keyDir = if (orders.lastOrNull()?.second == Direction.DESCENDING) -1 else 1
        val rows = Store.docs.filter { (p, _) -> p.substringBeforeLast('/', "") == spec.col && p.contains('/') }
            .map { (p, d) -> QueryDocumentSnapshot(DocumentReference(p), d) }
            .filter { d -> spec.filters.all { matches(d.raw(it.field), it) } && orders.all { d.raw(it.first) !== Codec.NONE } }
        fun cmpBound(d: DocumentSnapshot, b: Bound): Int {
            for ((i, v) in b.values.withIndex()) {
                // Values beyond the orderBy clauses count as equal here. The real SDK rejects a
                // cursor that has more values than orderBy clauses.
                val c = if (i < orders.size) Codec.cmp(d.raw(orders[i].first), v) * (if (orders[i].second == Direction.DESCENDING) -1 else 1) else 0
                if (c != 0) return c
            }
            return if (b.docId != null) d.id.compareTo(b.docId) * keyDir else 0
        }
        var out = rows.sortedWith { a, b ->
            for ((f, dir) in orders) {
                val c = Codec.cmp(a.raw(f), b.raw(f))
                if (c != 0) return@sortedWith if (dir == Direction.DESCENDING) -c else c
            }
            a.id.compareTo(b.id) * keyDir
        }.filter { d ->
            spec.start?.let { val c = cmpBound(d, it); if (it.inclusive) c >= 0 else c > 0 } ?: true &&
                spec.end?.let { val c = cmpBound(d, it); if (it.inclusive) c <= 0 else c < 0 } ?: true
        }
        if (spec.limit >= 0) out = if (spec.last) out.takeLast(spec.limit.toInt()) else out.take(spec.limit.toInt())
        return out
    }

    private fun matches(v: Any?, f: Filter): Boolean {
        if (v === Codec.NONE) return false
        if (f.op == "==") return Codec.sameKind(v, f.value) && Codec.cmp(v, f.value) == 0
        if (!Codec.sameKind(v, f.value)) return false
        val c = Codec.cmp(v, f.value)
        return when (f.op) { "<" -> c < 0; "<=" -> c <= 0; ">" -> c > 0; else -> c >= 0 }
    }
}

class CollectionReference internal constructor(path: String) : Query(Spec(path)) {
    val id: String get() = spec.col.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference {
        val p = Store.norm("${spec.col}/$documentPath")
        if (p.count { it == '/' } % 2 == 0) throw IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but $p has an odd number")
        return DocumentReference(p)
    }

    fun add(data: Any): Task<DocumentReference> {
        val ref = DocumentReference("${spec.col}/${Store.newId()}")
        return Store.write { Store.docs[ref.path] = Codec.top(data); ref }
    }
}
