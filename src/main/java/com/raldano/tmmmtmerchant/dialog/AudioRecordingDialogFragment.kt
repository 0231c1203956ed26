/*
 * Records microphone audio into an MPEG-4 file encoded as AAC, then hands the file and its
 * duration to a callback supplied by the caller. The fields are built in order when the fragment
 * is constructed: the user's pkid, then the output file named from it, then a MediaRecorder aimed
 * at that file. Recording starts as soon as the view exists. Send stops the recorder, measures the
 * file and invokes the callback before dismissing, while cancel only stops and dismisses.
 * stopRecording releases the recorder and sets it to null, so later calls, such as the one from
 * onDestroy, only log.
 */
package com.raldano.tmmmtmerchant.dialog

import android.app.DialogFragment
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.orhanobut.logger.Logger
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.dialog_fragment_audio_recording.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AudioRecordingDialogFragment : DialogFragment() {

	companion object {
		/**
		 * The listener is kept in a field rather than in the arguments.
		 */
		fun newInstance(
				listener: (audioFile: File?, duration: Long) -> Unit
		): AudioRecordingDialogFragment {
			val fragment = AudioRecordingDialogFragment()
			fragment.dialogListener = listener
			return fragment
		}
	}

	/**
	 * Declaration order matters here. pkid must exist before audioFile, because generateFileName
	 * reads it, and audioFile before audioRecorder, because createAudioRecorder reads it. A null
	 * pkid appears as the text "null" in the file name.
	 */
	private val pkid = getUserProfileFromDB()?.pkid
	private var dialogListener: ((File?, Long) -> Unit)? = null
	private val audioFile: File? = createAudioFile()
	private var audioRecorder: MediaRecorder? = createAudioRecorder()

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
		// Not cancelable, so the dialog only closes through cancel, send or a failed start, and
		// each stops the recorder first.
		isCancelable = false
		return inflater.inflate(
				R.layout.dialog_fragment_audio_recording, container, false
		)
	}

	override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
		uiLlCancel.setOnClickListener {
			actionCancel()
		}
		uiLlSend.setOnClickListener {
			actionSend()
		}
		startRecording()
	}

	private fun actionSend() {
		stopRecording()
		// Recording is stopped first so the file is finalized before its duration is read.
		dialogListener?.invoke(audioFile, getDuration(audioFile))
		dismiss()
	}

	private fun actionCancel() {
		stopRecording()
		dismiss()
	}

	private fun startRecording() {
		Logger.i("Audio Recording Started")
		try {
			// prepare must come before start. If either throws, the recorder is released and the
			// dialog closes after an error message.
			audioRecorder?.prepare()
			audioRecorder?.start()
		} catch (e: Exception) {
			Logger.e(e, "AudioRecording Start Failed")
			stopRecording()
			activity.showSomethingWrong()
			// Closed once the dialog shows, since it cannot be dismissed while its view is made.
			view?.post { dismiss() }
		}
	}

	private fun stopRecording() {
		Logger.i("Audio Recording Stopped")
		try {
			// stop throws a RuntimeException when no valid audio was recorded yet; the finally
			// block still releases the recorder.
			audioRecorder?.stop()
		} catch (e: Exception) {
			Logger.e(e, "AudioRecording Stop Failed")
		} finally {
			audioRecorder?.release()
			audioRecorder = null
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		stopRecording()
	}

	private fun createAudioRecorder(): MediaRecorder {
		// MediaRecorder requires this order: the source, then the output format, then the file and
		// the encoder.
		val mr = MediaRecorder()
		mr.setAudioSource(MediaRecorder.AudioSource.MIC)
		mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
		mr.setOutputFile(audioFile?.absolutePath)
		mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
		return mr
	}

	private fun createAudioFile(): File? {
		try {
			val sDir = File(Environment.getExternalStorageDirectory().absolutePath + Constants.PATH_AUDIO_DIR)
			// mkdirs returns false when the directory already exists, so only its first creation
			// is logged.
			if (sDir.mkdirs()) Logger.d("Audio Folder Created " + sDir.absolutePath)
			return File(sDir.absolutePath, generateFileName())
		} catch (e: Exception) {
			Logger.e(e, "File creation Failed")
			return null
		}
	}

	private fun generateFileName(): String {
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale. With second
		// resolution, two recordings by the same user in the same second get the same name,
		// AMSG_AU_<pkid>_<yyyyMMdd_HHmmss>.mp4.
		val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH)
		val currentDateandTime = sdf.format(Date())
		return "AMSG_AU_${pkid}_${currentDateandTime}.mp4"
	}

	private fun getDuration(audioFile: File?): Long {
		val retriever = MediaMetadataRetriever()
		retriever.setDataSource(audioFile?.absolutePath)
		// The metadata gives the duration as a string of milliseconds, parsed here to Long.
		return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
	}

}
