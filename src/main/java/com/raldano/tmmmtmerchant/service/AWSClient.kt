/*
 * Uploads local audio and picture files to S3 buckets in the EU_WEST_1 region, using Cognito
 * identity-pool credentials. Each upload method builds a TransferUtility around the one shared
 * AmazonS3Client and starts an upload. It then attaches a listener that turns the SDK's transfer
 * callbacks into the four AwsTransferState values. The caller's lambda always gets the object key,
 * so it can find the uploaded file. Picture uploads use a generated key, while audio keeps the
 * file's own name.
 */
package com.raldano.tmmmtmerchant.service

import android.content.Context
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.raldano.tmmmtmerchant.util.logI
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

/**
 * Callers get instances only through with(context), and each instance creates its own credentials
 * provider and S3 client.
 */
class AWSClient private constructor(private val context: Context) {
    enum class AwsTransferState { STARTED, IN_PROGRESS, COMPLETED, ERROR }

    /************
     * Connect with S3
     **********/
    private val credential = CognitoCachingCredentialsProvider(
        context,
        AWS_ID,  // Identity pool ID

        Regions.EU_WEST_1 // Region
    )

    private val client = AmazonS3Client(credential)

    /**
     * Sets the client to the same region as the identity pool, so requests go to that region's
     * endpoint.
     */
    init {
        client.setRegion(com.amazonaws.regions.Region.getRegion(Regions.EU_WEST_1))
    }

    fun uploadAudio(
        audioFile: File,
        function: (state: AwsTransferState, bytesCurrent: Long, bytesTotal: Long, fileName: String) -> Unit
    ) {
        // The key is the audio file's name as it is, so the caller already knows the key before
        // the callback arrives.
        TransferUtility.builder()
            .context(context)
            .s3Client(client)
            .build()
            .upload("tmmmtaudiomsgbucket", audioFile.name, audioFile)
            .transferListener(audioFile.name, function)

    }

    fun uploadPicture(
        pictureFile: File,
        function: (state: AwsTransferState, bytesCurrent: Long, bytesTotal: Long, fileName: String) -> Unit
    ) {
        val imgName = generateImageFileName()

        TransferUtility.builder()
            .context(context)
            .s3Client(client)
            .build()
            .upload("tmmmtmerchantstores", imgName, pictureFile)
            .transferListener(imgName, function)

    }


    /**
     * bucketName is passed to upload unchecked, so the caller must supply the target bucket.
     */
    fun uploadPictureLiveChatOrBankReciept(
        bucketName: String?,
        pictureFile: File,
        function: (state: AwsTransferState, bytesCurrent: Long, bytesTotal: Long, fileName: String) -> Unit
    ) {
        val imgName = generateImageFileName()

        TransferUtility.builder()
            .context(context)
            .s3Client(client)
            .build()
            .upload(bucketName, imgName, pictureFile)
            .transferListener(imgName, function)

    }

    fun uploadMultiplePicture(
        pictureFile: File,
        function: (state: AwsTransferState, bytesCurrent: Long, bytesTotal: Long, fileName: String) -> Unit
    ) {
        val imgName = generateImageFileName()

        TransferUtility.builder()
            .context(context)
            .s3Client(client)
            .build()
            .upload("tmmmtpicturebucket", imgName, pictureFile)
            .transferListener(imgName, function)

    }


    /**
     * Maps SDK events to AwsTransferState, always passing the object key as fileName.
     */
    private fun TransferObserver.transferListener(
        fileName: String,
        function: (state: AwsTransferState, bytesCurrent: Long, bytesTotal: Long, fileName: String) -> Unit
    ) {
        setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState) {
                logI("id: $id state: $state")
                // Entering IN_PROGRESS is reported as STARTED with zero byte counts, while real
                // progress arrives through onProgressChanged.
                if (state == TransferState.IN_PROGRESS)
                    function(AwsTransferState.STARTED, 0, 0, fileName)
                else if (state == TransferState.COMPLETED)
                    function(AwsTransferState.COMPLETED, 0, 0, fileName)
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                function(AwsTransferState.IN_PROGRESS, bytesCurrent, bytesTotal, fileName)
            }

            override fun onError(id: Int, ex: Exception) {
                // The exception is dropped, so the caller learns only that this key failed.
                function(AwsTransferState.ERROR, 0, 0, fileName)
            }
        })
    }

    /**
     * Builds a key like BCAST_AU_<yyyyMMdd_HHmmss>_<n>.jpeg, with n from 0 to 999, so two names
     * made in the same second differ only by n.
     */
    private fun generateImageFileName(): String =
        "BCAST_AU_" +
                "${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())}_" +
                "${Random().nextInt(1000)}.jpeg"

    companion object {
        private const val AWS_ID = "eu-west-1:00000000-0000-0000-0000-000000000000"

        fun with(context: Context) = AWSClient(context)
    }




}
