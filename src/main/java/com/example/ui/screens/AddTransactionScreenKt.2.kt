package com.example.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.local.TransactionEntity
import com.example.ui.viewmodel.ReceiptScanDraft
import kotlin.jvm.functions.Function10

// Scaffold content of the add-transaction screen: a padded, scrolling column with the
// entry-mode chips (new transactions only), the receipt capture card in scan mode,
// a card for drafts whose scan result is a sample fallback, and the transaction form.
@Composable
@Suppress("LongParameterList")
private fun AddTransactionScreenContent(
    entity: TransactionEntity?,
    showHint: Boolean,
    draft: ReceiptScanDraft?,
    cameraLauncher: ManagedActivityResultLauncher<*, *>,
    galleryLauncher: ManagedActivityResultLauncher<*, *>,
    onBitmap: (Bitmap?, String) -> Unit,
    scanModeState: MutableState<Boolean>,
    scanningState: MutableState<Boolean>,
    formState2: MutableState<Any?>,
    formState3: MutableState<Any?>,
    formState4: MutableState<Any?>,
    formState5: MutableState<Any?>,
    formState6: MutableState<Any?>,
    formState7: MutableState<Any?>,
    formState8: MutableState<Any?>,
    formState9: MutableState<Any?>,
    formState10: MutableState<Any?>,
    options: List<*>,
    formState11: MutableState<Any?>,
    formCallback: Function10<*, *, *, *, *, *, *, *, *, *, *>,
    amountState: MutableLongState,
    formState13: MutableState<Any?>,
    onClose: () -> Unit,
    formState14: MutableState<Any?>,
    formState15: MutableState<Any?>,
    innerPadding: PaddingValues,
) {

    // Both flags are read once per composition. scanMode decides which chip is selected and
    // whether the capture card shows, and scanning is passed to that card.
    val scanMode = readScanMode(scanModeState)
    val scanning = readScanning(scanningState)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxSize, so the column fills at most 640dp and the Box centers
        // it on wide screens. verticalScroll comes before padding, so the padding scrolls with the
        // content instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Mode chips appear only for a new transaction; when editing an existing entity,
            // scanMode keeps whatever value its state already holds and cannot be toggled here.
            if (entity == null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The two chips take opposite values of scanMode, so exactly one is always
                    // selected. UI tests can find each chip by its testTag, so renaming a tag
                    // breaks those lookups.
                    FilterChip(
                        selected = !scanMode,
                        label = manualChipLabel,
                        onClick = { onManualChipClick(scanModeState) },
                        leadingIcon = manualChipIcon,
                        modifier = Modifier.testTag("mode_manual_entry"),
                    )
                    FilterChip(
                        selected = scanMode,
                        label = scanChipLabel,
                        onClick = { onScanChipClick(scanModeState) },
                        leadingIcon = scanChipIcon,
                        modifier = Modifier.testTag("mode_scan_receipt"),
                    )
                }
            }

            if (scanMode) {
                ReceiptCaptureCard(
                    isScanning = scanning,
                    showHint = showHint,
                    draft = draft,
                    onCamera = { onCameraClick(cameraLauncher) },
                    onGallery = { onGalleryClick(galleryLauncher) },
                    onBitmap = { bitmap, text -> onBitmapResult(onBitmap, bitmap, text) },
                )
            }

            // This card depends only on the draft, not on scanMode, so a sample-fallback draft
            // stays visible after switching back to manual entry.
            if (draft != null && draft.scanResult.isSampleFallback) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    ReceiptScanCardContent(draft)
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp,
            ) {
                TransactionFormContent(
                    entity = entity,
                    formState2 = formState2,
                    formState3 = formState3,
                    formState4 = formState4,
                    formState5 = formState5,
                    formState6 = formState6,
                    formState7 = formState7,
                    formState8 = formState8,
                    formState9 = formState9,
                    formState10 = formState10,
                    options = options,
                    formState11 = formState11,
                    formCallback = formCallback,
                    amountState = amountState,
                    formState13 = formState13,
                    onClose = onClose,
                    formState14 = formState14,
                    formState15 = formState15,
                )
            }

            // The bottom gap adds up to the 14dp spacedBy gap, this 24dp spacer and the 12dp
            // vertical padding, which is 50dp below the form card.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * contentDescription is null because the chip's text label already names the mode. As a top-level
 * val, the same lambda instance is reused on every composition.
 */
private val manualChipIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.EditNote,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

private val scanChipIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.CameraAlt,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

private val manualChipLabel: @Composable () -> Unit = { Text(txt("Entry Manual", "Entry Manual")) }
private val scanChipLabel: @Composable () -> Unit = { Text(txt("Scan Receipt", "Scan Receipt")) }
