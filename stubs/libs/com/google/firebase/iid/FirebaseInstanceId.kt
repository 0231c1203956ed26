// Stand-in for Firebase Instance ID (needs Play services): a token made once per install and kept in shared preferences.
package com.google.firebase.iid

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val token: String)

class FirebaseInstanceId private constructor(private val context: Context) {
    val token: String
        get() {
            val preferences = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE)
            return preferences.getString("token", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
        }

    val instanceId: Task<InstanceIdResult> get() = Tasks.forResult(InstanceIdResult(token))

    companion object {
        fun getInstance() = FirebaseInstanceId(ActivityThread.currentApplication())
    }
}
