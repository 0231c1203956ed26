/*
 * Shows a non-cancelable-titled loading dialog with an animated indicator and a text switcher that
 * steps through a list of messages. The builder-style setters must be called before the view is
 * created, because onViewCreated reads the color and message list only once. A Timer task shows
 * the first message at once, then the next every textChangeDelay milliseconds, posting each change
 * to the UI thread. It cancels itself after the last message, and onDestroy cancels it sooner.
 */
package com.raldano.tmmmtmerchant.beautify

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.app.DialogFragment
import android.widget.TextSwitcher

import com.raldano.tmmmtmerchant.R
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask

class UltimateDialog : DialogFragment() {

  companion object {
    const val TAG = "UltimateDialog"
  }

  private var switcher: TextSwitcher? = null
  /**
   * A value of 0 leaves the indicator's own color in place.
   */
  private var indicatiorColor = Color.parseColor("#50e3c2")
  /**
   * Period in milliseconds between messages.
   */
  private var textChangeDelay = 4000L
  private var timerTask: Task? = null
  private var messageList: List<String> = ArrayList()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)

    return inflater.inflate(R.layout.dialog_loading_intermediate, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val avLoading = this.view!!.findViewById<AVLoadingIndicatorView>(R.id.avLoading)
    switcher = view.findViewById(R.id.uiTsMessage)
    if (indicatiorColor != 0)
      avLoading.setIndicatorColor(indicatiorColor)

    // With an empty list no animations or timer are set up, so the switcher stays blank.
    if (!messageList.isEmpty()) {
      switcher?.setInAnimation(alphaAnimi(true))
      switcher?.setOutAnimation(alphaAnimi(false))
      startTimedChange()
    }
  }

  private fun startTimedChange() {
    val timer = Timer()
    timerTask = Task()
    timer.scheduleAtFixedRate(timerTask, 0, textChangeDelay)
  }

  /**
   * count is the index of the next message to show; with three messages they appear at 0, 4000 and
   * 8000 ms, then count reaches 3 and the task cancels.
   */
  private inner class Task : TimerTask() {
    internal var count = 0
    override fun run() {
      change(count++)
      if (count >= messageList.size) this.cancel()
    }

    private fun change(count: Int) {
      // The timer runs off the main thread, so the view update is posted to the UI thread.
      activity!!.runOnUiThread { switcher?.setText(messageList[count]) }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops further text changes if the dialog goes away before the last message.
    timerTask?.cancel()
  }

  /**
   * The incoming text waits 200 ms, the length of the fade-out, so the two texts do not overlap;
   * fillAfter keeps the final alpha.
   */
  private fun alphaAnimi(fadeIn: Boolean): Animation {
    val a: AlphaAnimation
    if (fadeIn) {
      a = AlphaAnimation(0.0f, 1.0f)
      a.startOffset = 200
    } else {
      a = AlphaAnimation(1.0f, 0.0f)
    }
    a.duration = 200
    a.fillAfter = true
    return a
  }

  fun setIndicatiorColor(indicatiorColor: Int): UltimateDialog {
    this.indicatiorColor = indicatiorColor
    return this
  }

  fun setMessage(messageList: List<String>): UltimateDialog {
    this.messageList = messageList
    return this
  }

  fun setMessage(message: String): UltimateDialog {
    this.messageList = ArrayList<String>(1).also { it.add(message) }
    return this
  }

  fun setMessage(vararg message: String): UltimateDialog {
    this.messageList = Arrays.asList(*message)
    return this
  }

  fun setTextChangeDelay(textChangeDelay: Long): UltimateDialog {
    this.textChangeDelay = textChangeDelay
    return this
  }
}
