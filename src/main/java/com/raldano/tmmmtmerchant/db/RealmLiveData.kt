package com.raldano.tmmmtmerchant.db

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.OnLifecycleEvent

import com.raldano.tmmmtmerchant.util.logI

import io.realm.RealmChangeListener
import io.realm.RealmObject

/**
 * this class helps in handling realm live data
 */
class RealmLiveData<T : RealmObject>(val realmObject: T?) : LiveData<T>(), LifecycleObserver {

    /**
     * validate the realm object, accessing an invalid one would crash
     */
    private val realmListener = object : RealmChangeListener<T> {
        override fun onChange(obj: T) {
            if (RealmObject.isValid(obj)) {
                setValue(obj)
            }
        }
    }

    init {
        // Nothing is emitted until the first change, and a null object never emits.
        realmObject?.addChangeListener(realmListener)
    }


    /**
     * closing the db connection when the lifecycle owner is destroyed
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun closeDb() {
        realmObject?.run {
            if (isValid) {
                // The listener is removed before the Realm is closed, since the object cannot be
                // used after that.
                removeChangeListener(realmListener)
                realm?.apply {
                    if (!isClosed) {
                        close()
                    }
                }
                // Inside run, this is the Realm object, so its class name is logged.
                logI("Live Data Destroyed : ${this::class.java.simpleName}")
            }
        }
    }
}
