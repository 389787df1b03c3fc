package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import com.example.data.local.TransactionEntity

// Top app bar of the add-transaction screen: title depends on edit/scan mode,
// the navigation icon closes the screen and then resets its state.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopAppBar56(
    transactionEntity: TransactionEntity?,
    isLoading: Boolean,
    onClose: () -> Unit,
    onReset: () -> Unit
) {
    TopAppBar(
        title = {
            Text(
                text = when {
                    // An existing entity is checked before isLoading, so the title stays "Edit
                    // Transaction" even while loading.
                    transactionEntity != null -> "Edit Transaction"
                    isLoading -> "Scan Receipt & Log"
                    else -> "Log Transaction"
                }
            )
        },
        navigationIcon = {
            IconButton(onClick = {
                onClose()
                onReset()
            }) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Close"
                )
            }
        }
    )
}

// -----------------------
// Helper Functions
// -----------------------

private fun onImagePicked(context: Context, onPhotoCaptured: (android.graphics.Bitmap, String) -> Unit, uri: Uri?) {
    // A null uri returns without decoding anything or calling onPhotoCaptured.
    uri?.let {
        val bitmap: Bitmap? = decodeSampledBitmapFromUri(context, it)
        // When decoding returns null, onPhotoCaptured is never called, so the caller gets neither
        // a bitmap nor the URI string.
        bitmap?.let { decodedBitmap ->
            onPhotoCaptured(decodedBitmap, it.toString())
        }
    }
}
