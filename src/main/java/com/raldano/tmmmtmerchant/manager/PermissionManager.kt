/*
 * Checks and requests Android runtime permissions for either an activity or a fragment, depending
 * on which constructor was used. A request first checks all the given permissions and asks the
 * system only when any of them is missing. It stores the request code so that onPermissionResult
 * can match the later callback. The host must forward its permission result to onPermissionResult,
 * which reports Success only when every grant result is granted.
 */
package com.raldano.tmmmtmerchant.manager

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result

class PermissionManager {

    /**
     * Request code of the latest request; onPermissionResult ignores results that carry any other
     * code.
     */
    private var permissionRequestCode = PERMISSION_REQUEST_CODE

    companion object {
        private const val PERMISSION_REQUEST_CODE = 5801
    }

    private var activity: Activity? = null
    private var fragment: Fragment? = null

    constructor(activity: Activity) {
        this.activity = activity
    }

    constructor(fragment: Fragment) {
        this.fragment = fragment
    }

    /**
     * True only when every listed permission is granted; with no permissions given, the count 0
     * equals the size 0, so the result is true.
     */
    fun hasPermissions(vararg permission: Permission): Boolean =
            permission.filter {
                if (activity == null)
                    ContextCompat.checkSelfPermission(fragment!!.activity, it.permission) == PackageManager.PERMISSION_GRANTED
                else
                    ContextCompat.checkSelfPermission(activity!!, it.permission) == PackageManager.PERMISSION_GRANTED
            }.count() == permission.size

    fun requestPermission(requestCode: Int = PERMISSION_REQUEST_CODE, vararg permission: Permission): Boolean {
        this.permissionRequestCode = requestCode

        val permissions = ArrayList<String>()
        val hasPermissions = hasPermissions(*permission)

        if (!hasPermissions) {
            permission.forEach {
                permissions.add(it.permission)
            }

            // All the given permissions are requested again, including ones that are already
            // granted.
            getPermissions(permissions.toTypedArray())
        }

        return hasPermissions
    }

    fun requestPermission(vararg permission: Permission, requestCode: Int = PERMISSION_REQUEST_CODE) {
        requestPermission(requestCode, *permission)
    }

    private fun getPermissions(permissions: Array<String>) {
        if (activity == null) {
            // Fragments can request permissions only from API 23; below that, nothing is
            // requested.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                fragment?.requestPermissions(permissions, permissionRequestCode)
            }
        } else {
            ActivityCompat.requestPermissions(activity!!, permissions, permissionRequestCode)
        }
    }


    fun onPermissionResult(requestCode: Int, grantResults: IntArray, result: (Int, Result) -> Unit) {
        if (requestCode == permissionRequestCode) {
            // An empty grantResults array counts as Success, since a count of 0 equals a size of
            // 0.
            if (grantResults.filter {
                        it == PackageManager.PERMISSION_GRANTED
                    }.count() == grantResults.size) {
                result.invoke(requestCode, Result.Success)
            } else {
                result.invoke(requestCode, Result.Failure)
            }
        }
    }

}
