package com.example.ui.screens

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.ReceiptScanDraft

private fun hideScanner(
    showScannerState: MutableState<Boolean>,
) {
    showScannerState.value =
        false
}

private fun showScanner(
    showScannerState: MutableState<Boolean>,
) {
    showScannerState.value =
        true
}

private fun requestCameraPermission(
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // The grant or denial arrives as a Boolean in the launcher's own callback, not here.
    cameraPermissionLauncher.launch(
        Manifest.permission.CAMERA
    )
}

private fun pickReceiptFromGallery(
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    // ImageOnly limits the picker to images; the launcher's callback receives a null Uri when the
    // user backs out without choosing.
    galleryLauncher.launch(
        PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.ImageOnly,
        )
    )
}

private fun forwardScannedReceipt(
    onScanResult: (Bitmap, String?) -> Unit,
    bitmap: Bitmap,
    perspective: String?,
) {
    // Perspective may be null and is passed on unchanged.
    onScanResult(
        bitmap,
        perspective
    )
}

// Info row showing the notice message attached to a receipt scan result.
@Composable
private fun ReceiptScanNotice(
    draft: ReceiptScanDraft,
) {
    // Top alignment keeps the icon beside the first line when a long notice wraps.
    Row(
        modifier =
            Modifier.padding(
                12.dp,
            ),
        verticalAlignment =
            Alignment.Top,
        horizontalArrangement =
            Arrangement.Start,
    ) {
        // Decorative only: the text beside it carries the message, so a null description keeps
        // screen readers from announcing the icon separately.
        Icon(
            imageVector =
                Icons.Rounded.Info,
            contentDescription =
                null,
            modifier =
                Modifier.size(
                    18.dp,
                ),
            tint =
                MaterialTheme
                    .colorScheme
                    .onSecondaryContainer,
        )

        Spacer(
            Modifier.width(
                8.dp,
            ),
        )

        // Same color as the icon so both read as one unit.
        Text(
            text =
                draft
                    .scanResult
                    .noticeMessage,
            color =
                MaterialTheme
                    .colorScheme
                    .onSecondaryContainer,
            style =
                MaterialTheme
                    .typography
                    .bodySmall,
        )
    }
}
