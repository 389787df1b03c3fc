/*
 * CameraX save callback that decodes the written photo into a bitmap for the caller, or publishes
 * the failure message through Compose state.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File

// Decodes the saved receipt photo and hands it on, or stores the camera error message.
class ReceiptImageSavedCallback(
    private val file: File,
    private val context: Context,
    private val onCaptureBitmap: (Bitmap, String) -> Unit,
    private val cameraError: MutableState<String?>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // The URI comes from the constructor's file, so it must be the same file the capture was
        // told to write.
        val uri = Uri.fromFile(file)
        val bitmap = decodeSampledBitmapFromUri(context, uri)
        // If decoding returns null, nothing is reported: neither the callback nor an error fires.
        if (bitmap != null) {
            onCaptureBitmap(bitmap, uri.toString())
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // A null message leaves the state null, as if no error had occurred.
        cameraError.value = exception.localizedMessage
    }
}
