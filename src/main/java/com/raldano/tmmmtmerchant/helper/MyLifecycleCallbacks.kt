/*
 * Gives empty bodies for all seven activity lifecycle callbacks, so an open subclass registered
 * with an Application overrides only the events it tracks. Each method returns at once and keeps
 * no state.
 */
package com.raldano.tmmmtmerchant.helper

import android.app.Activity
import android.app.Application
import android.os.Bundle

open class MyLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

  override fun onActivityPaused(activity: Activity?) {
  }

  override fun onActivityResumed(activity: Activity?) {
  }

  override fun onActivityStarted(activity: Activity?) {
  }

  override fun onActivityDestroyed(activity: Activity?) {
  }

  override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
  }

  override fun onActivityStopped(activity: Activity?) {
  }

  override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
  }
}
