// Stand-in for Cloud Firestore's value types (FieldValue, SetOptions, GeoPoint, settings, exception, listener types) and its object mapping.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

/**
 * Only serverTimestamp() exists here, while the real FieldValue also offers delete(), increment(),
 * arrayUnion() and arrayRemove().
 */
abstract class FieldValue internal constructor() {
    internal object ServerTimestamp : FieldValue()

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()
        @JvmStatic fun merge(): SetOptions = MERGE
    }
}

class GeoPoint(val latitude: Double, val longitude: Double) : Comparable<GeoPoint> {
    init {
        require(latitude in -90.0..90.0) { "Latitude must be in the range of [-90, 90]" }
        require(longitude in -180.0..180.0) { "Longitude must be in the range of [-180, 180]" }
    }
    override fun compareTo(other: GeoPoint): Int =
        if (latitude != other.latitude) latitude.compareTo(other.latitude) else longitude.compareTo(other.longitude)
    override fun equals(other: Any?) = other is GeoPoint && other.latitude == latitude && other.longitude == longitude
    override fun hashCode() = latitude.hashCode() * 31 + longitude.hashCode()
    override fun toString() = "GeoPoint { latitude=$latitude, longitude=$longitude }"
}

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean, val cacheSizeBytes: Long) {
    class Builder {
        private var persistence = true
        private var cacheSize = 100L * 1024 * 1024
        fun setPersistenceEnabled(enabled: Boolean): Builder { persistence = enabled; return this }
        fun setCacheSizeBytes(bytes: Long): Builder {
            require(bytes == CACHE_SIZE_UNLIMITED || bytes >= 1024 * 1024) { "Cache size must be at least 1 MB or CACHE_SIZE_UNLIMITED" }
            cacheSize = bytes; return this
        }
        fun build() = FirebaseFirestoreSettings(persistence, cacheSize)
    }

    companion object {
        const val CACHE_SIZE_UNLIMITED = -1L
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * This enum has fewer codes than the real one, which also has UNAVAILABLE, ABORTED,
     * DEADLINE_EXCEEDED and others.
     */
    enum class Code { OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED, FAILED_PRECONDITION }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/** Every write here is applied at once, so no snapshot has pending writes or comes from a cache. */
class SnapshotMetadata internal constructor() {
    val isFromCache: Boolean get() = false
    fun hasPendingWrites(): Boolean = false
}

/** Firestore's value rules: how values are stored, compared and mapped to and from objects. */
internal object Codec {
    /** A value as Firestore keeps it: whole numbers as Long, fractions as Double, Date as Timestamp, objects as maps. */
    fun enc(v: Any?, depth: Int = 0): Any? {
        if (depth > 500) throw IllegalArgumentException("Exceeded maximum depth of 500, which likely indicates a self-referencing object")
        // A server timestamp becomes the local clock's time at once, whereas real local snapshots
        // read it as null until the server sets it. Short, Byte and other Number types are
        // converted here, while the real mapper rejects every type but int, long, float and
        // double.
        return when (v) {
            null, is String, is Boolean, is Long, is Double, is Timestamp, is GeoPoint, is DocumentReference -> v
            is FieldValue.ServerTimestamp -> Timestamp.now()
            is Int, is Short, is Byte -> (v as Number).toLong()
            is Number -> v.toDouble()
            is Date -> Timestamp(v)
            is Enum<*> -> v.name
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { m ->
                v.forEach { (k, x) -> m[k as? String ?: throw IllegalArgumentException("Map keys must be strings")] = enc(x, depth + 1) }
            }
            is Collection<*> -> v.mapTo(ArrayList()) { enc(it, depth + 1) }
            else -> {
                if (v.javaClass.isArray || v is Char) throw IllegalArgumentException("Serializing ${v.javaClass.simpleName} is not supported, please use Lists instead")
                bean(v, depth)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun top(data: Any): Map<String, Any?> =
        enc(data) as? Map<String, Any?> ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a suitable POJO object")

    /** Public getters (getFoo / isFoo) and public fields of an object, by property name. */
    private fun bean(o: Any, depth: Int): Map<String, Any?> {
        // Annotations such as @Exclude, @PropertyName, @DocumentId and @ServerTimestamp are
        // ignored here, unlike in the real mapper, which honors them.
        val m = LinkedHashMap<String, Any?>()
        for (f in o.javaClass.fields) if (!Modifier.isStatic(f.modifiers) && !Modifier.isTransient(f.modifiers)) m[f.name] = enc(f.get(o), depth + 1)
        for (g in o.javaClass.methods) {
            if (g.parameterCount != 0 || Modifier.isStatic(g.modifiers) || g.name == "getClass" || g.declaringClass == Any::class.java) continue
            val isGet = g.name.length > 3 && g.name.startsWith("get")
            val isIs = g.name.length > 2 && g.name.startsWith("is") && (g.returnType == Boolean::class.javaPrimitiveType || g.returnType == Boolean::class.javaObjectType)
            if (isGet || isIs) m[propName(g.name)] = enc(g.invoke(o), depth + 1)
        }
        return m
    }

    /** getFoo, isFoo, setFoo -> "foo"; a leading run of capitals is lowered (getID -> "id"). */
    fun propName(method: String): String {
        val s = method.removePrefix(if (method.startsWith("is")) "is" else method.take(3)).toCharArray()
        var i = 0
        while (i < s.size && s[i].isUpperCase()) { s[i] = s[i].lowercaseChar(); i++ }
        return String(s)
    }

    /** Builds an object of type [t] from a stored value: a no-argument constructor, then setters or public fields. */
    fun dec(v: Any?, t: Type): Any? {
        if (t is WildcardType) return dec(v, t.upperBounds[0])
        if (t is ParameterizedType) {
            val raw = t.rawType as Class<*>
            if (v == null) return null
            if (Collection::class.java.isAssignableFrom(raw)) {
                val list = v as? List<*> ?: fail(v, raw)
                return list.mapTo(if (Set::class.java.isAssignableFrom(raw)) LinkedHashSet() else ArrayList()) { dec(it, t.actualTypeArguments[0]) }
            }
            if (Map::class.java.isAssignableFrom(raw)) {
                val map = v as? Map<*, *> ?: fail(v, raw)
                return map.entries.associateTo(HashMap()) { (k, x) -> k to dec(x, t.actualTypeArguments[1]) }
            }
            return dec(v, raw)
        }
        val c = t as? Class<*> ?: return copy(v)
        if (v == null) return null
        return when {
            c == Any::class.java || c == Number::class.java -> copy(v)
            c == String::class.java -> v as? String ?: fail(v, c)
            c == Boolean::class.javaObjectType || c == Boolean::class.javaPrimitiveType -> v as? Boolean ?: fail(v, c)
            c == Int::class.javaObjectType || c == Int::class.javaPrimitiveType ->
                if (v is Long && v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else fail(v, c)
            c == Long::class.javaObjectType || c == Long::class.javaPrimitiveType ->
                if (v is Long) v else if (v is Double && v == Math.rint(v)) v.toLong() else fail(v, c)
            c == Double::class.javaObjectType || c == Double::class.javaPrimitiveType -> (v as? Number ?: fail(v, c)).toDouble()
            c == Float::class.javaObjectType || c == Float::class.javaPrimitiveType -> (v as? Number ?: fail(v, c)).toFloat()
            c == Date::class.java -> (v as? Timestamp ?: fail(v, c)).toDate()
            c.isEnum -> c.enumConstants.firstOrNull { (it as Enum<*>).name == v } ?: fail(v, c)
            c.isInstance(v) -> copy(v)
            v is Map<*, *> -> toBean(v, c)
            else -> fail(v, c)
        }
    }

    fun <T> toBean(data: Map<*, *>, c: Class<T>): T {
        val ctor = try { c.getDeclaredConstructor() } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${c.name} does not define a no-argument constructor.")
        }
        ctor.isAccessible = true
        val o = ctor.newInstance()
        val setters = c.methods.filter { it.parameterCount == 1 && it.name.length > 3 && it.name.startsWith("set") && !Modifier.isStatic(it.modifiers) }
            .associateBy { propName(it.name) }
        for ((k, x) in data) {
            val s = setters[k]
            if (s != null) {
                val a = dec(x, s.genericParameterTypes[0])
                if (a != null || !s.parameterTypes[0].isPrimitive) s.invoke(o, a)
                continue
            }
            // A key with no matching setter or field is skipped silently, while the real mapper
            // logs a warning for it.
            val f = c.fields.firstOrNull { it.name == k && !Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) } ?: continue
            val a = dec(x, f.genericType)
            if (a != null || !f.type.isPrimitive) f.set(o, a)
        }
        return o
    }

    private fun fail(v: Any, c: Class<*>): Nothing =
        throw RuntimeException("Could not deserialize object. Failed to convert value of type ${v.javaClass.name} to ${c.simpleName}")

    /** A deep copy, so callers never hold the store's own maps and lists. */
    fun copy(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(HashMap<String, Any?>()) { (k, x) -> k as String to copy(x) }
        is List<*> -> v.mapTo(ArrayList()) { copy(it) }
        else -> v
    }

    /**
     * There is no slot for blobs, which the real order places between strings and references.
     */
    private fun rank(v: Any?) = when (v) {
        null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4
        is DocumentReference -> 6; is GeoPoint -> 7; is List<*> -> 8; is Map<*, *> -> 9; else -> 10
    }

    fun sameKind(a: Any?, b: Any?) = rank(a) == rank(b)

    /** Firestore's order: null < booleans < numbers < timestamps < strings < references < geo points < arrays < maps. */
    fun cmp(a: Any?, b: Any?): Int {
        val r = rank(a).compareTo(rank(b))
        if (r != 0) return r
        // Firestore orders NaN before every other number and compares strings by UTF-8 bytes. Here
        // Double.compareTo puts NaN after all numbers, and strings compare by UTF-16 code units.
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
            is GeoPoint -> a.compareTo(b as GeoPoint)
            is List<*> -> {
                val l = b as List<*>
                for (i in 0 until minOf(a.size, l.size)) cmp(a[i], l[i]).let { if (it != 0) return it }
                a.size.compareTo(l.size)
            }
            is Map<*, *> -> cmp(a.entries.sortedBy { it.key as String }.flatMap { listOf(it.key, it.value) },
                (b as Map<*, *>).entries.sortedBy { it.key as String }.flatMap { listOf(it.key, it.value) })
            else -> 0
        }
    }

    /** Reads a field path ("a.b.c"); [NONE] when absent. */
    fun field(data: Map<String, Any?>?, path: String): Any? {
        var cur: Any? = data
        for (part in path.split('.')) {
            val m = cur as? Map<*, *> ?: return NONE
            if (!m.containsKey(part)) return NONE
            cur = m[part]
        }
        return cur
    }

    /** Writes a field path into a copy of [data], copying each map on the way. */
    fun withField(data: Map<String, Any?>, path: List<String>, v: Any?): Map<String, Any?> {
        val m = LinkedHashMap(data)
        if (path.size == 1) m[path[0]] = v
        else m[path[0]] = withField((m[path[0]] as? Map<*, *>)?.let { @Suppress("UNCHECKED_CAST") (it as Map<String, Any?>) } ?: emptyMap(), path.drop(1), v)
        return m
    }

    fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
        val m = LinkedHashMap(old)
        for ((k, v) in new) {
            val o = m[k]
            @Suppress("UNCHECKED_CAST")
            m[k] = if (v is Map<*, *> && o is Map<*, *>) merge(o as Map<String, Any?>, v as Map<String, Any?>) else v
        }
        return m
    }

    val NONE = Any()
}
