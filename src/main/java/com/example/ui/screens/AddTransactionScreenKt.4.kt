package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import com.example.ui.viewmodel.ReceiptScanDraft

// Content of the receipt capture card: the captured image, the live camera preview or an empty
// state, the extraction progress and the action buttons.
@Composable
private fun ReceiptCaptureCardContent(
    draft: ReceiptScanDraft?,
    showCameraPreview: Boolean,
    isExtracting: Boolean,
    lifecycleOwner: LifecycleOwner,
    imageCapture: ImageCapture,
    cameraError: MutableState<String?>,
    onOpenCamera: () -> Unit,
    context: Context,
    onCapture: (Uri, ReceiptScanDraft) -> Unit,
    onPickPhoto: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Camera Receipt Capture",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )

        // The order matters: a captured image wins over the live preview, and the empty state
        // shows only when there is neither an image nor a preview.
        when {
            draft?.imageUri != null -> {
                AsyncImage(
                    model = draft.imageUri,
                    contentDescription = "Captured receipt preview",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(170.dp)
                        .clip(RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            showCameraPreview -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .clip(RoundedCornerShape(16.dp))
                ) {
                    // The factory is remembered with lifecycleOwner and imageCapture as keys, so
                    // recomposition reuses the same lambda until one of them changes.
                    AndroidView(
                        factory = remember(lifecycleOwner, imageCapture) {
                            { ctx: Context -> createPreviewView(this, lifecycleOwner, imageCapture, cameraError, ctx) }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                    // A transparent-filled, bordered frame drawn over the preview as an alignment
                    // guide; the 22.dp padding insets it from the preview edges.
                    Surface(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(22.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.Transparent,
                        border = BorderStroke(
                            width = 2.dp,
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = "Align the receipt inside this frame",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = Color.White
                            )
                        }
                    }
                }
                // Shown under the preview only while cameraError holds a message; null shows
                // nothing. The text points to the photo picker, which stays available in this
                // state.
                cameraError.value?.let {
                    Text(
                        text = "Live camera preview unavailable here ($it). Use Choose Receipt Photo below.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            else -> {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                ) {
                    // The empty state's action opens the camera, which moves this card to the
                    // preview branch.
                    receiptEmptyStateContent(onAction = onOpenCamera)
                }
            }
        }

        if (isExtracting) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
                Text("Extracting receipt details...", style = MaterialTheme.typography.bodySmall)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Snap Receipt exists only in preview mode, because it captures through the same
            // imageCapture the preview was set up with.
            if (showCameraPreview) {
                // Disabled while extracting so a second capture cannot start during an extraction.
                Button(
                    onClick = {
                        captureReceipt(
                            context = context,
                            capture = imageCapture,
                            onCapture = onCapture,
                            state = cameraError
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .testTag("snap_receipt_button"),
                    enabled = !isExtracting,
                ) {
                    Text("Snap Receipt")
                }
            }

            // Always shown, so a photo can be chosen when the camera is hidden or failed. With
            // weight(1f), it fills the row alone when Snap Receipt is absent and splits it evenly
            // otherwise.
            OutlinedButton(
                onClick = onPickPhoto,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .testTag("pick_receipt_photo_button"),
                enabled = !isExtracting,
            ) {
                Text("Choose Receipt Photo")
            }
        }
    }
}
