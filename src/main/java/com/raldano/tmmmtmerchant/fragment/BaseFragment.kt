/*
 * Base for fragments: the subclass names a layout id that gets inflated, then it receives the
 * created view through a one-argument hook. Each fragment callback is forwarded as an event to a
 * separate FragmentLifecycleOwner. Create, start and resume are sent after the framework work.
 * Stop and destroy are sent before it, so observers added through addObserver see the view already
 * built and are told before teardown. It also sets up the action bar, shows the activity's generic
 * error, and shows a bottom dialog.
 */
package com.raldano.tmmmtmerchant.fragment

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LifecycleRegistry
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.dialog.BottomDialogFragmentNew
import com.raldano.tmmmtmerchant.util.showSomethingWrong

abstract class BaseFragment : Fragment() {

    /**
     * Created with the fragment and shared by every observer that addObserver registers; only this
     * class's overrides advance its state.
     */
    protected val fragmentLifecycleOwner = FragmentLifecycleOwner()

    abstract fun onViewCreated(view: View)

    @LayoutRes
    abstract fun onCreateView(): Int

    /**
     * The toolbar becomes the action bar only under an AppCompatActivity, but navigation clicks
     * always go back through the activity.
     */
    protected fun setupActionBar(toolbar: Toolbar) {
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
        }
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(onCreateView(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onViewCreated(view)
        // ON_CREATE is sent only after the subclass set-up, so observers never see a half-built
        // view.
        fragmentLifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        fragmentLifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        fragmentLifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        super.onPause()
        fragmentLifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onStop() {
        // Sent before super so observers stop while the fragment is still started.
        fragmentLifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        fragmentLifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    protected open fun <T : LifecycleObserver> addObserver(observer: T) {
        fragmentLifecycleOwner.lifecycle.addObserver(observer)
    }

    /**
     * Returns null, with nothing shown, when the fragment is detached.
     */
    fun showSomethingWrong(): Unit? {
        return activity?.let {
            it.showSomethingWrong()
        }
    }

    fun showDialog(
        message: String,
        positiveClickListener: (() -> Unit)?
    ) {
        // Title, image, link and store code are fixed literals; only the message and the positive
        // action come from the caller.
        val dialog = BottomDialogFragmentNew.Builder()
            .setTitle("title")
            .setMessage(message)
            .setImage("")
            .setLink("link")
            .setStoreCode("storeCode")
            .setPositiveButton(getString(R.string.str_ok), positiveClickListener)
            .create()
        // Must be called while attached, since activity!! throws otherwise.
        dialog.show(this.activity!!)
    }

    /**
     * A minimal LifecycleOwner whose registry state is set entirely by BaseFragment's callbacks.
     */
    class FragmentLifecycleOwner : LifecycleOwner {
        private val lifecycleRegistry = LifecycleRegistry(this)
        override fun getLifecycle(): LifecycleRegistry = lifecycleRegistry
    }
}
