/*
 * Runs a multi-step image flow. The camera or the gallery picker is launched, the returned image
 * goes to a crop activity, and the cropped file's path is delivered to the caller's callback.
 * Every step goes through startActivityForResult on the held activity, so the host must forward
 * each onActivityResult to onResult, which routes by the private request codes. Images are written
 * as temp files in a folder under the app cache and shared with other apps through FileProvider
 * URIs.
 */
package com.raldano.tmmmtmerchant.manager

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.webkit.MimeTypeMap
import java.io.File
import java.io.InputStream
import java.util.UUID

/**
 * Util take/choose picture from camera or gallery
 * Implementation example below
 *
 * take picture
 * imageManager = PictureManager(this)
 * imageManager.captureImage(CaptureType.CAMERA)
 *
 * choose picture
 * imageManager = PictureManager(this)
 * imageManager.captureImage(CaptureType.GALLERY)
 *
 * on activity result
 * imageManager.onResult(requestCode, resultCode, data) { imagePath, _ ->
 *          Picasso.with(this).load("file://$imagePath").into(imageView)
 * }
 * add <id>.fileprovider</id> to the AndroidManifest file
 *
 *
 */
class PictureManager(private val activity: Activity) {

    enum class CaptureType(val id: Int) {
        CAMERA(0),
        GALLERY(1)
    }

    companion object {
        private const val REQ_TAKE_PICTURE = 1010
        private const val REQ_CROP_TAKE_PICTURE = 1020
        private const val REQ_CHOOSE_PICTURE = 1030
        /**
         * Must match the authority of the FileProvider declared in the manifest, or getUriForFile
         * fails.
         */
        const val AUTHORITY_STRING = "com.raldano.tmmmtmerchant.fileprovider"
        private const val TEMP_FOLDER_NAME = "SthatImages"
    }

    /**
     * Track the newest temp file. Each createImageURI call replaces both, so after cropping they
     * name the crop output.
     */
    private var currentPhotoPath: String? = null
    private var currentPhotoUri: Uri? = null
    /**
     * Caller's code, echoed back with the final path; only the overload that takes a request code
     * sets it.
     */
    private var requestCode = 0

    var cropOutputXY: Pair<Int, Int>? = null
    /**
     * Optional crop aspect ratio as (x, y); when it is null, the crop intent gets no aspect
     * extras.
     */
    var cropRatioXY: Pair<Int, Int>? = null


    fun captureImage(captureType: CaptureType, requestCode: Int) {
        this.requestCode = requestCode
        when (captureType) {
            CaptureType.CAMERA -> captureImage()
            CaptureType.GALLERY -> getPictureFromGallery()
        }
    }

    fun captureImage(captureType: CaptureType) {
        when (captureType) {
            CaptureType.CAMERA -> captureImage()
            CaptureType.GALLERY -> getPictureFromGallery()
        }
    }

    private fun captureImage() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Continue only if the File was successfully created
            createImageURI()?.also {
                // The camera app writes the full image to this URI, which createImageURI set just
                // above.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
                // If no app can handle the capture intent, nothing is launched and no result ever
                // arrives.
                if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivityForResult(takePictureIntent, REQ_TAKE_PICTURE)
                }
            }
        }
    }

    /**
     * Returns the new file, or null if the folder or file cannot be created; in that case the
     * stored path and URI keep their old values.
     */
    private fun createImageURI(): File? {
        // Create an image file name
        return try {
            val tmpDir = File(activity.cacheDir, TEMP_FOLDER_NAME)
            if (!tmpDir.exists()) tmpDir.mkdir()

            // The random UUID prefix keeps names apart, and createTempFile adds its own digits
            // before the .png suffix.
            val file = File.createTempFile(UUID.randomUUID().toString(), ".png", tmpDir)
            currentPhotoUri = FileProvider.getUriForFile(activity, AUTHORITY_STRING, file)
            currentPhotoPath = file.absolutePath
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun onResult(requestCode: Int, resultCode: Int, data: Intent?, result: (picture: String?, requestCode: Int) -> Unit) {
        // Cancelled results and unknown codes are ignored without calling the callback.
        if (requestCode == REQ_TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            performCrop(currentPhotoUri)
        } else if (requestCode == REQ_CROP_TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            result.invoke(currentPhotoPath, this.requestCode)
        } else if (requestCode == REQ_CHOOSE_PICTURE && resultCode == Activity.RESULT_OK) {
            // Gallery images are first copied into the temp folder, so that a FileProvider URI can
            // be granted to the crop app.
            val pictureUri = FileProvider.getUriForFile(activity, AUTHORITY_STRING, pickedExistingPicture(data?.data))
            performCrop(pictureUri)
        }
    }


    private fun performCrop(uri: Uri?) {
        // The crop is requested through an implicit intent action, and its output goes to a fresh
        // temp file created below, so the source file stays as it was.
        val cropIntent = Intent("com.android.camera.action.CROP")
        cropIntent.setDataAndType(uri, "image/*")

        cropIntent.putExtra("crop", "true")
        if (cropRatioXY != null) {
            cropIntent.putExtra("aspectX", cropRatioXY?.first)
            cropIntent.putExtra("aspectY", cropRatioXY?.second)
        }
        cropIntent.putExtra("noFaceDetection", true)
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The return value is ignored; the new URI is read from the field on the next line.
        createImageURI()
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
        // Each app that can handle the crop intent is granted read and write access to the output
        // URI, so it can save the cropped image there.
        val resInfoList = activity.packageManager.queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY)
        val packages = resInfoList.map { it.activityInfo.packageName }
        packages.forEach {
            activity.grantUriPermission(it, currentPhotoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivityForResult(cropIntent, REQ_CROP_TAKE_PICTURE)

    }


    private fun pickedExistingPicture(photoUri: Uri?): File {
        val pictureInputStream = activity.contentResolver.openInputStream(photoUri)
        val directory = tempImageDirectory()
        // Names the copy with a random UUID plus the extension from getMimeType; for example, a
        // content URI of type image/jpeg gives a .jpg name.
        val file = File(directory, "${UUID.randomUUID()}.${getMimeType(photoUri)}")
        file.createNewFile()
        writeToFile(pictureInputStream, file)
        return file
    }


    private fun getMimeType(uri: Uri?): String {
        // Content URIs take their extension from the resolver's MIME type; other URIs take it from
        // the extension in the file path.
        return if (uri?.scheme == ContentResolver.SCHEME_CONTENT) {
            val mime = MimeTypeMap.getSingleton()
            mime.getExtensionFromMimeType(activity.contentResolver.getType(uri))
        } else {
            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri?.path)).toString())
        }
    }

    private fun writeToFile(inputStream: InputStream, file: File) {
        try {
            // use closes both streams even when the copy throws.
            inputStream.use { input ->
                file.outputStream().use { fileOut ->
                    input.copyTo(fileOut)
                }
            }
        } catch (e: Exception) {
            // Copy failures are ignored
        }

    }

    private fun tempImageDirectory(): File {
        val tmpDir = File(activity.cacheDir, TEMP_FOLDER_NAME)
        if (!tmpDir.exists()) tmpDir.mkdirs()
        return tmpDir
    }


    /**
     * get picture from gallery
     */
    private fun getPictureFromGallery() {
        // The chooser lets the user pick among the apps that can return an image.
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
            activity.startActivityForResult(Intent.createChooser(this, "Select Image"), REQ_CHOOSE_PICTURE)
        }
    }

}
