/*
 * Plays audio from one URL in a dialog with no title, with a play/pause toggle and a stop button.
 * newInstance puts the URL into the arguments. The MediaPlayer is built when the fragment is
 * constructed. onViewCreated wires the buttons and starts asynchronous preparation, with the
 * buttons unclickable until it finishes. Play toggles between start and pause, stop rewinds to the
 * start, and completion resets the button to play; updateUI changes the status text, button label
 * and icon together. onDestroy stops and releases the player.
 */
package com.raldano.tmmmtmerchant.dialog

import android.app.DialogFragment
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.orhanobut.logger.Logger
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.util.getDrawableById
import kotlinx.android.synthetic.main.dialog_fragment_audio_player.*

class AudioPlayerDialogFragment : DialogFragment() {

	companion object {
		private const val KEY_AUDIO_URL =
				"key.audio.url"

		/**
		 * The URL is the only argument, so the Bundle is sized for one entry; preparePlayer reads
		 * it back under the same key.
		 */
		fun newInstance(url: String): DialogFragment {
			val dialog = AudioPlayerDialogFragment()
			val bundle = Bundle(1)
			bundle.putString(KEY_AUDIO_URL, url)
			dialog.arguments = bundle
			return dialog
		}
	}

	// One player serves the whole life of the fragment; once onDestroy releases it, it must not be
	// touched again.
	private val audioPlayer = createAudioPlayer()

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View {
		// A window feature must be requested before the dialog's content is set, so this runs
		// before the layout is inflated.
		dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
		return inflater.inflate(
				R.layout.dialog_fragment_audio_player, container, false
		)
	}

	override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
		setListeners()
		preparePlayer()
	}

	private fun setListeners() {
		uiLlPlay.setOnClickListener {
			actionPlay()
		}
		uiLlStop.setOnClickListener {
			actionStop()
		}
	}

	private fun preparePlayer() {
		try {
			disableButtons()
			uiTvPlayerStatus.setText(R.string.str_preparing)
			// If this call or prepareAsync throws, the error is only logged, and the buttons stay
			// unclickable with the status left at preparing.
			audioPlayer.setDataSource(arguments.getString(KEY_AUDIO_URL))
			// This is the only place the buttons become clickable, so no click can reach the
			// player before preparation completes.
			audioPlayer.setOnPreparedListener {
				uiTvPlayerStatus.setText(R.string.str_ready)
				uiLlPlay.isClickable = true
				uiLlStop.isClickable = true
			}
			audioPlayer.setOnCompletionListener {
				updateUI(R.string.str_finished,
						R.string.str_play, R.drawable.ic_play_arrow)
			}
			// Returns at once and reports readiness through the listener above, so a network
			// source does not block the UI thread.
			audioPlayer.prepareAsync()
		} catch (e: Exception) {
			Logger.e(e, "AudioPlayer prepare failed")
		}
	}

	private fun disableButtons() {
		uiLlPlay.isClickable = false
		uiLlStop.isClickable = false
	}

	private fun actionPlay() {
		Logger.i("Play/Pause Audio")
		// When it is playing, a tap pauses it and the button offers play. Otherwise the player
		// starts from the paused position, or from 0 after stop, and the button offers pause.
		if (audioPlayer.isPlaying) {
			audioPlayer.pause()
			updateUI(R.string.str_paused,
					R.string.str_play,
					R.drawable.ic_play_arrow)
		} else {
			audioPlayer.start()
			updateUI(R.string.str_playing,
					R.string.str_pause,
					R.drawable.ic_pause)
		}
	}

	private fun actionStop() {
		Logger.i("Audio Stopped")
		// Pausing and rewinding keeps the player prepared, so play can start again without another
		// prepare. A player that never started is only rewound, since pause is invalid before start.
		if (audioPlayer.isPlaying) audioPlayer.pause()
		audioPlayer.seekTo(0)
		updateUI(R.string.str_stopped,
				R.string.str_play,
				R.drawable.ic_play_arrow)
	}

	// All three values are resource ids, so each call keeps the status, the label and the icon
	// consistent with each other.
	private fun updateUI(
			@StringRes status: Int,
			@StringRes text: Int,
			@DrawableRes drawable: Int
	) {
		uiTvPlayerStatus.setText(status)
		uiTvPlayButton.setText(text)
		uiIvPlayButton.setImageDrawable(getDrawableById(drawable))
	}

	private fun createAudioPlayer(): MediaPlayer {
		val audioPlayer = MediaPlayer()
		// AudioAttributes exist only from API 21. Older versions fall back to the music stream
		// type, and both paths route playback as media.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			audioPlayer.setAudioAttributes(AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build())
		} else {
			@Suppress("DEPRECATION")
			audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
		}
		return audioPlayer
	}

	override fun onDestroy() {
		super.onDestroy()
		releaseAudioPlayer()
	}

	private fun releaseAudioPlayer() {
		Logger.i("Releasing Audio Player")
		try {
			// stop throws in states such as idle, which is reached if preparation failed. Any
			// exception from stop or release is logged rather than allowed to crash onDestroy.
			audioPlayer.stop()
			audioPlayer.release()
		} catch (e: Exception) {
			Logger.e(e, "Releasing Audio Player Failed")
		}
	}

}
