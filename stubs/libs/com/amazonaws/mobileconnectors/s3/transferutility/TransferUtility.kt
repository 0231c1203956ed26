// Stand-in for AWS S3 TransferUtility (AWS isn't reachable here): uploads with HTTP PUT {standin.server}/{bucket}/{key}.
package com.amazonaws.mobileconnectors.s3.transferutility

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazonaws.services.s3.AmazonS3Client
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * The AWS SDK's TransferState also has values such as WAITING, PAUSED, CANCELED and FAILED; this
 * stub reports only IN_PROGRESS and then COMPLETED, and it reports a failure only through onError,
 * with no FAILED state.
 */
enum class TransferState { IN_PROGRESS, COMPLETED }

interface TransferListener {
    fun onStateChanged(id: Int, state: TransferState)
    fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long)
    fun onError(id: Int, ex: Exception)
}

/** Reports to its listener on the main looper, so a listener set right after upload() hears everything. */
class TransferObserver internal constructor(val id: Int) {
    private var listener: TransferListener? = null
    private val main = Handler(Looper.getMainLooper())

    fun setTransferListener(listener: TransferListener?) {
        this.listener = listener
    }

    internal fun report(event: TransferListener.() -> Unit) {
        main.post { listener?.event() }
    }
}

class TransferUtility private constructor(val context: Context?, val s3Client: AmazonS3Client?) {
    class Builder {
        private var context: Context? = null
        private var s3Client: AmazonS3Client? = null
        fun context(context: Context) = apply { this.context = context.applicationContext }
        fun s3Client(s3Client: AmazonS3Client) = apply { this.s3Client = s3Client }
        /**
         * build() here accepts a missing context or S3 client, which the AWS builder rejects with
         * IllegalArgumentException; upload() never uses the client.
         */
        fun build() = TransferUtility(context, s3Client)
    }

    /** Sends the file's bytes on a background thread: IN_PROGRESS, progress, COMPLETED; or onError. */
    fun upload(bucket: String?, key: String, file: File): TransferObserver {
        val observer = TransferObserver(ids.incrementAndGet())
        val id = observer.id
        Thread {
            try {
                val server = System.getProperty("standin.server") ?: throw IOException("No S3 service is reachable here")
                observer.report { onStateChanged(id, TransferState.IN_PROGRESS) }
                val total = file.length()
                val connection = URL("${server.trimEnd('/')}/$bucket/$key").openConnection() as HttpURLConnection
                connection.requestMethod = "PUT"
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(total)
                var sent = 0L
                file.inputStream().use { input ->
                    connection.outputStream.use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            sent += read
                            val current = sent
                            observer.report { onProgressChanged(id, current, total) }
                        }
                    }
                }
                val code = connection.responseCode
                connection.disconnect()
                if (code !in 200..299) throw IOException("Upload of $bucket/$key answered HTTP $code")
                observer.report { onStateChanged(id, TransferState.COMPLETED) }
            } catch (e: Exception) {
                observer.report { onError(id, e) }
            }
        }.apply { isDaemon = true }.start()
        return observer
    }

    companion object {
        private val ids = AtomicInteger()

        fun builder() = Builder()
    }
}
