// Stand-in for Realm (served here only as native builds): an in-memory store, one live object per @PrimaryKey.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class RealmConfiguration private constructor(val schemaVersion: Long, val deleteRealmIfMigrationNeeded: Boolean) {
    class Builder {
        private var version = 0L
        private var deleteIfNeeded = false
        fun schemaVersion(version: Long) = apply { this.version = version }
        fun deleteRealmIfMigrationNeeded() = apply { deleteIfNeeded = true }
        fun build() = RealmConfiguration(version, deleteIfNeeded)
    }
}

interface RealmMigration {
    fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long)
}

class DynamicRealm

class RealmResults<E> : ArrayList<E>()

class RealmQuery<E : RealmObject>(private val clazz: Class<E>) {
    private val conditions = mutableListOf<Pair<String, Any?>>()

    fun equalTo(fieldName: String, value: Any?) = apply { conditions.add(fieldName to value) }

    /**
     * Gives a fixed list of the matching live objects; Realm's RealmResults update themselves as
     * data changes.
     */
    fun findAll(): RealmResults<E> = synchronized(Realm.lock) {
        RealmResults<E>().apply {
            Realm.tables[clazz]?.values?.forEach { o ->
                if (conditions.all { (name, value) -> Realm.fields(clazz).first { it.name == name }.get(o) == value }) add(clazz.cast(o))
            }
        }
    }

    fun findFirst(): E? = findAll().firstOrNull()
}

class Realm private constructor() : Closeable {
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    var isClosed = false
        private set

    /**
     * Only sets the flag; this instance keeps working, whereas Realm throws IllegalStateException
     * on use after close.
     */
    override fun close() {
        isClosed = true
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(clazz)

    /** Runs the transaction under the store's lock, then tells the listeners of every changed object. */
    fun executeTransaction(transaction: Transaction) {
        // A transaction that throws keeps its earlier writes here; Realm cancels it, rolling them
        // back, and rethrows.
        synchronized(lock) { transaction.execute(this) }
        notifyChanges()
    }

    /** Copies the object's values into the live object with its primary key, creating that one if missing. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = synchronized(lock) {
        val table = tables.getOrPut(obj.javaClass) { LinkedHashMap() }
        // With no @PrimaryKey field each call stores a new object here; Realm throws
        // IllegalArgumentException, and it also requires a write transaction, which this stub
        // never checks.
        val key = fields(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }?.get(obj) ?: Any()
        val live = table.getOrPut(key) { newInstance(obj.javaClass).also { it.owner = this } }
        obj.javaClass.cast(copyInto(obj, live))
    }

    fun <E : RealmObject> copyFromRealm(obj: E): E = synchronized(lock) { obj.javaClass.cast(detach(obj)) }

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> = objects.map { copyFromRealm(it) }

    fun delete(clazz: Class<out RealmObject>) {
        synchronized(lock) { tables.remove(clazz)?.values?.forEach { it.deleted = true } }
    }

    fun deleteAll() {
        synchronized(lock) {
            tables.values.forEach { table -> table.values.forEach { it.deleted = true } }
            tables.clear()
        }
    }

    companion object {
        internal val lock = Any()
        internal var tables = HashMap<Class<*>, LinkedHashMap<Any, RealmObject>>()
        private val watched = mutableSetOf<RealmObject>()
        private var configuration: RealmConfiguration? = null
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        /** Starts an empty store: the data lives as long as the app process. */
        fun init(context: Context) = synchronized(lock) {
            // Each call empties the store here; Realm.init leaves stored data alone.
            tables = HashMap()
            watched.clear()
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            this.configuration = configuration
        }

        fun getDefaultInstance(): Realm {
            checkNotNull(configuration) { "Call Realm.init(Context) and setDefaultConfiguration first" }
            return Realm()
        }

        internal fun fields(clazz: Class<*>): List<Field> =
            generateSequence<Class<*>>(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java && it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
                .onEach { it.isAccessible = true }.toList()

        private fun <E> newInstance(clazz: Class<E>): E = clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

        private fun copyInto(from: RealmObject, to: RealmObject): RealmObject {
            fields(from.javaClass).forEach { it.set(to, detach(it.get(from))) }
            return to
        }

        /** A deep copy that no later write reaches. */
        private fun detach(value: Any?): Any? = when (value) {
            is RealmObject -> copyInto(value, newInstance(value.javaClass))
            is RealmList<*> -> RealmList<Any?>().apply { value.forEach { add(detach(it)) } }
            else -> value
        }

        private fun snapshot(value: Any?): Any? = when (value) {
            is RealmObject -> fields(value.javaClass).map { snapshot(it.get(value)) }
            is List<*> -> value.map { snapshot(it) }
            else -> value
        }

        internal fun watch(obj: RealmObject, change: RealmObject.() -> Unit) {
            synchronized<Unit>(lock) {
                obj.change()
                if (obj.listeners.isNullOrEmpty()) watched.remove(obj) else if (watched.add(obj)) obj.seen = snapshot(obj)
            }
        }

        /** Listeners run on the main looper after the commit, for objects whose values changed or that were deleted. */
        private fun notifyChanges() = synchronized(lock) {
            watched.toList().forEach { obj ->
                val now = if (obj.deleted) null else snapshot(obj)
                if (obj.deleted || now != obj.seen) {
                    obj.seen = now
                    if (obj.deleted) watched.remove(obj)
                    @Suppress("UNCHECKED_CAST")
                    mainHandler.post { obj.listeners?.toList()?.forEach { (it as RealmChangeListener<RealmObject>).onChange(obj) } }
                }
            }
        }
    }
}
