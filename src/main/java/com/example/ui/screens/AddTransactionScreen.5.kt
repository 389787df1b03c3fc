package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.example.R
import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType
import com.example.domain.CategorySuggestion
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

// Creates the receipt camera preview and binds the camera once the provider is ready.
private fun createCameraPreview(scope: BoxScope, owner: LifecycleOwner, imageCapture: ImageCapture, cameraError: MutableState<String?>, ctx: Context): PreviewView {
    val previewView = PreviewView(ctx)
    val providerFuture = ProcessCameraProvider.getInstance(ctx)
    // Binding must happen on the main thread, hence the main executor.
    providerFuture.addListener({
        bindCameraUseCases(scope, providerFuture, owner, imageCapture, previewView, cameraError)
    }, ContextCompat.getMainExecutor(ctx))
    // The view is returned before binding completes, and the preview shows once the listener has
    // run.
    return previewView
}

// Binds preview and capture to the back camera; a failure is shown as the camera error.
private fun bindCameraUseCases(scope: BoxScope, providerFuture: ListenableFuture<ProcessCameraProvider>, owner: androidx.lifecycle.LifecycleOwner, imageCapture: ImageCapture, previewView: PreviewView, cameraError: MutableState<String?>) {
    scope.runCatching {
        // The listener runs only after the future completes, so get() does not block here. A
        // failed future throws into onFailure.
        val provider = providerFuture.get()
        val preview = androidx.camera.core.Preview.Builder().build().also { previewEntry -> previewEntry.setSurfaceProvider(previewView.surfaceProvider) }
        // Earlier bindings on this provider are cleared so they cannot conflict with the use cases
        // bound next.
        provider.unbindAll()
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
    }.onFailure { error ->
        setCameraError(cameraError, error.localizedMessage ?: "Camera unavailable on this device")
    }
}

@Composable
private fun CameraPermissionRationale(onGrant: () -> Unit) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.camera_permission_rationale), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Button(onClick = onGrant, modifier = Modifier.testTag("grant_camera_permission_button"), content = { Text(stringResource(R.string.grant_camera_permission)) })
    }
}

// Saves a photo into the cache directory and hands the decoded bitmap to onResult.
private fun takeReceiptPhoto(context: Context, imageCapture: ImageCapture, onResult: (Bitmap, String) -> Unit, cameraError: MutableState<String?>) {
    val cacheDir = File(context.cacheDir, "camera_captures").apply(File::mkdirs)
    // The timestamp keeps each capture in its own file.
    val output = File(cacheDir, "receipt_${System.currentTimeMillis()}.jpg")
    val options = ImageCapture.OutputFileOptions.Builder(output).build()
    // Both callbacks run on the main thread, so the decode and the error writes happen there.
    imageCapture.takePicture(options, ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            runCatching {
                val bitmapFactoryOptions = BitmapFactory.Options()
                // This pass only fills outWidth and outHeight without allocating pixels. Its
                // return value is null and is ignored.
                BitmapFactory.decodeFile(output.absolutePath, bitmapFactoryOptions.apply { inJustDecodeBounds = true })
                var inSampleSize = 1
                val largestSide = maxOf(bitmapFactoryOptions.outWidth, bitmapFactoryOptions.outHeight)
                // Halve until the longest side is at most 1280 px. For example, 4000 px gives 2000
                // at 2 and 1000 at 4, so inSampleSize ends at 4.
                while (largestSide / inSampleSize > 1280) inSampleSize *= 2
                // A fresh Options is used so inJustDecodeBounds is false and the real pixels are
                // decoded.
                val decoded = BitmapFactory.decodeFile(output.absolutePath, BitmapFactory.Options().apply { this.inSampleSize = inSampleSize })
                // decodeFile returns null instead of throwing on unreadable data, and this turns
                // that into a failure for onFailure.
                requireNotNull(decoded) { "Captured photo could not be decoded" }
                onResult(decoded, "")
            }.onFailure { error ->
                setCameraError(cameraError, error.localizedMessage ?: "Unable to read captured photo")
            }
        }
        override fun onError(exception: ImageCaptureException) {
            setCameraError(cameraError, exception.localizedMessage ?: "Unable to take photo")
        }
    })
}

// Reads the image bounds first, then decodes with a power-of-two sample size so the longest side fits maxDim.
private fun decodeSampledBitmapFromUri(context: android.content.Context, uri: Uri, maxDim: Int = 1_280): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // The bounds pass consumes the stream, so a second stream is opened for the real decode.
    context.contentResolver.openInputStream(uri)?.use { stream -> BitmapFactory.decodeStream(stream, null, bounds) }
    var sample = 1
    // If the bounds pass fails, outWidth and outHeight stay -1, so the loop never runs and sample
    // stays 1.
    val maxSrc = maxOf(bounds.outWidth, bounds.outHeight)
    while (maxSrc / sample > maxDim) sample *= 2
    context.contentResolver.openInputStream(uri)?.use { stream -> BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
}.getOrNull()

/**
 * Each setter writes Compose state, so readers of that state recompose.
 */
private fun setTransactionType(state: MutableState<TransactionType>, type: TransactionType) { state.value = type }
private fun setTitle(state: MutableState<String>, next: String) { state.value = next }
private fun setAmount(state: MutableState<String>, next: String) { state.value = next }
private fun setCategory(state: MutableState<ExpenseCategory>, next: ExpenseCategory) { state.value = next }
private fun setSuggestion(state: MutableState<CategorySuggestion>, next: CategorySuggestion) { state.value = next }
private fun setSelectedDate(state: MutableState<Long?>, next: Long?) { state.value = next }
private fun setTimeMillis(state: MutableLongState, next: Long) { state.longValue = next }
private fun setNote(state: MutableState<String>, next: String) { state.value = next }
private fun setPayee(state: MutableState<String>, next: String) { state.value = next }
private fun setLocation(state: MutableState<String>, next: String) { state.value = next }
private fun setTag(state: MutableState<String>, next: String) { state.value = next }
private fun setCameraError(state: MutableState<String?>, next: String?) { state.value = next }
