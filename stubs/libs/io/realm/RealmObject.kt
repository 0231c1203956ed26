// Stand-in for Realm's RealmObject and RealmChangeListener (Realm is served here only as native builds).
package io.realm

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}

/** Base of stored models. Its fields are transient, so neither the store's reflection nor Gson sees them. */
open class RealmObject {
    @Transient internal var owner: Realm? = null
    @Transient internal var deleted = false
    @Transient internal var listeners: MutableList<RealmChangeListener<*>>? = null
    @Transient internal var seen: Any? = null

    val isValid: Boolean get() = !deleted

    /** The realm that stored this object; null for an unmanaged (detached) object. */
    val realm: Realm? get() = owner

    fun <E : RealmObject> addChangeListener(listener: RealmChangeListener<E>) = Realm.watch(this) {
        if (listeners == null) listeners = mutableListOf()
        listeners!!.add(listener)
    }

    fun <E : RealmObject> removeChangeListener(listener: RealmChangeListener<E>) = Realm.watch(this) {
        listeners?.remove(listener)
    }

    companion object {
        fun isValid(obj: RealmObject?) = obj?.isValid ?: false
    }
}
