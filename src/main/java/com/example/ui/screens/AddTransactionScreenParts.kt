/*
 * Backs the add-transaction form with its top bar, receipt capture from the camera or the photo
 * picker, and the handlers that react to edits of type, title, payee, note, quick options and
 * category. Handlers change caller-owned MutableState holders through the small setters and
 * getters at the end, so every write recomposes whatever reads that state. Two flags steer
 * automatic filling: once the category-edited flag is set, title and payee edits still store a
 * suggestion but stop replacing the category, and once the loan-edited flag is set, the title,
 * payee and quick-option handlers stop rewriting the linked loan. createCameraPreview must bind
 * imageCapture before takeReceiptPhoto can save a picture.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.example.R
import com.example.data.local.LoanEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType
import com.example.domain.CashFlowForecastEngine
import com.example.domain.CategoryClassifier
import com.example.domain.CategorySuggestion
import com.example.ui.viewmodel.ReceiptScanDraft
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

// Top app bar of the add-transaction screen: title depends on edit/scan mode,
// the navigation icon closes the screen and then resets its state.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddTransactionTopBar(
    transactionEntity: TransactionEntity?,
    isScanMode: Boolean,
    onClose: () -> Unit,
    onReset: () -> Unit
) {
    TopAppBar(
        title = {
            Text(
                text = when {
                    // An existing entity is checked before isScanMode, so the title stays "Edit
                    // Transaction" even in scan mode.
                    transactionEntity != null -> "Edit Transaction"
                    isScanMode -> "Scan Receipt & Log"
                    else -> "Log Transaction"
                },
                fontWeight = FontWeight.Black
            )
        },
        navigationIcon = {
            IconButton(
                onClick = {
                    onClose()
                    onReset()
                },
                modifier = Modifier.semantics { contentDescription = "Back" }
            ) {
                // contentDescription is null because the IconButton's semantics modifier already
                // supplies "Back"; a description here would add a second one to the same button.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
    )
}

// -----------------------
// Helper Functions
// -----------------------

internal fun onImagePicked(context: Context, onPhotoCaptured: (android.graphics.Bitmap, String) -> Unit, uri: Uri?) {
    // A null uri, which the photo picker delivers when the user backs out without choosing, ends
    // here with no callback.
    uri?.let {
        val bitmap: Bitmap? = decodeSampledBitmapFromUri(context, it)
        // If the stream cannot be opened or decoding fails, decodeSampledBitmapFromUri returns
        // null and the pick is dropped without any message; otherwise the downsampled bitmap is
        // passed along with the content URI as text, not a file path.
        bitmap?.let { decodedBitmap ->
            onPhotoCaptured(decodedBitmap, it.toString())
        }
    }
}

/**
 * Flipping this shared flag is all that hides or shows the scanner; composables that read it
 * recompose with the new value.
 */
internal fun hideScanner(
    showScannerState: MutableState<Boolean>,
) {
    showScannerState.value =
        false
}

internal fun showScanner(
    showScannerState: MutableState<Boolean>,
) {
    showScannerState.value =
        true
}

/**
 * Only starts the system permission request; the granted or denied result arrives later in the
 * launcher's own callback, not as a return value here.
 */
internal fun requestCameraPermission(
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    cameraPermissionLauncher.launch(
        Manifest.permission.CAMERA
    )
}

/**
 * ImageOnly limits the system photo picker to images; the chosen Uri, or null on cancel, comes
 * back through the launcher's callback.
 */
internal fun pickReceiptFromGallery(
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    galleryLauncher.launch(
        PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.ImageOnly,
        )
    )
}

internal fun forwardScannedReceipt(
    onScanResult: (Bitmap, String) -> Unit,
    bitmap: Bitmap,
    imageUri: String,
) {
    // The image URI text is passed on unchanged.
    onScanResult(
        bitmap,
        imageUri
    )
}

// Info row showing the notice message attached to a receipt scan result.
@Composable
internal fun ReceiptScanNotice(
    draft: ReceiptScanDraft,
) {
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
        // The icon has no content description, so accessibility services announce only the notice
        // text.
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

/**
 * Changing the type starts categorisation over: the category-edited flag is cleared, the title and
 * payee are reclassified against the new type, and the result or a type default replaces the
 * category even if the user had picked one by hand. The loan-edited flag is left as it is.
 */
internal fun onTypeSelected(
    newType: TransactionType,
    typeState: MutableState<TransactionType>,
    categoryEditedState: MutableState<Boolean>,
    titleState: MutableState<String>,
    payeeState: MutableState<String>,
    suggestionState: MutableState<CategorySuggestion?>,
    categoryState: MutableState<ExpenseCategory>,
    loanIdState: MutableState<Long?>
) {
    setTransactionType(typeState, newType)
    setCategoryEdited(categoryEditedState, false)
    val suggestion = CategoryClassifier.suggestCategory(
        title = getTitle(titleState),
        type = newType,
        payee = getPayee(payeeState),
        false
    )
    setSuggestion(suggestionState, suggestion)
    // Fallback when the classifier returns no suggestion: INCOME resolves to PAYCHECK and every
    // other type to GROCERIES, so an income entry the classifier cannot place is filed under
    // PAYCHECK.
    val resolvedCategory = suggestion?.category ?: if (newType == TransactionType.INCOME) {
        ExpenseCategory.PAYCHECK
    } else {
        ExpenseCategory.GROCERIES
    }
    setCategory(categoryState, resolvedCategory)
    // Income entries never keep a loan link, so it is cleared here without checking the
    // loan-edited flag; switching to expense keeps the current link and runs no new loan match.
    if (newType == TransactionType.INCOME) {
        setLoanId(loanIdState, null)
    }
}

@Composable
internal fun TypeLabel(type: TransactionType) {
    Text(type.label)
}

@Composable
internal fun FlowRowScope.QuickOptionChips(
    options: List<TransactionQuickOption>,
    typeState: MutableState<TransactionType>,
    categoryState: MutableState<ExpenseCategory>,
    categoryEditedState: MutableState<Boolean>,
    suggestionState: MutableState<CategorySuggestion?>,
    titleState: MutableState<String>,
    loanEditedState: MutableState<Boolean>,
    loanIdState: MutableState<Long?>,
    loans: List<LoanEntity>,
    messageState: MutableState<String?>,
    onPicked: (TransactionQuickOption) -> Unit
) {
    // Each chip first applies its option to the form state and only then calls onPicked, so the
    // callback sees the updated values. The test tag lowercases the category name and label and
    // turns spaces and slashes into underscores: category GROCERIES with label "Snacks / Drinks"
    // gives "quick_tx_groceries_snacks___drinks".
    options.forEach { option ->
        SuggestionChip(
            onClick = {
                applyQuickOption(
                    option = option,
                    loans = loans,
                    typeState = typeState,
                    categoryState = categoryState,
                    categoryEditedState = categoryEditedState,
                    suggestionState = suggestionState,
                    titleState = titleState,
                    loanEditedState = loanEditedState,
                    loanIdState = loanIdState,
                    messageState = messageState
                )
                onPicked(option)
            },
            label = { QuickOptionLabel(option) },
            modifier = Modifier.testTag(
                "quick_tx_" + option.category.name.lowercase() +
                    "_" +
                    option.label.lowercase().replace(" ", "_").replace("/", "_")
            )
        )
    }
}

@Composable
private fun QuickOptionLabel(option: TransactionQuickOption) {
    Text(option.label)
}

/**
 * A quick option counts as a deliberate choice: type and category are set from it and the
 * category-edited flag is raised, so later title or payee edits only refresh the suggestion, not
 * the category. The stored suggestion is cleared here and returns with the next title or payee
 * edit.
 */
private fun applyQuickOption(
    option: TransactionQuickOption,
    loans: List<LoanEntity>,
    typeState: MutableState<TransactionType>,
    categoryState: MutableState<ExpenseCategory>,
    categoryEditedState: MutableState<Boolean>,
    suggestionState: MutableState<CategorySuggestion?>,
    titleState: MutableState<String>,
    loanEditedState: MutableState<Boolean>,
    loanIdState: MutableState<Long?>,
    messageState: MutableState<String?>
) {
    setTransactionType(typeState, option.type)
    setCategory(categoryState, option.category)
    setCategoryEdited(categoryEditedState, true)
    setSuggestion(suggestionState, null)
    // The title is replaced only if it is empty or still one of the quick options' default titles
    val matchesDefault =
        (quickExpenseOptions + quickIncomeOptions).any { it.defaultTitle.equals(getTitle(titleState).trim(), ignoreCase = true) }
    // A title the user typed survives: if some option's default title is "Coffee", a current title
    // of " coffee " matches after trim and case folding and is replaced, while "Coffee beans" is
    // kept. A blank title is always replaced.
    if (getTitle(titleState).isBlank() || matchesDefault) {
        setTitle(titleState, option.defaultTitle)
    }
    // Loan matching runs on the title as it stands after the step above and, unlike the title and
    // payee handlers, passes no payee. An income option leaves the current loan link untouched.
    if (!isLoanIdEdited(loanEditedState) && option.type == TransactionType.EXPENSE) {
        setLoanId(
            loanIdState,
            CashFlowForecastEngine.findMatchingLoanId(
                entryTitle = getTitle(titleState),
                loans = loans
            )
        )
    }
    setMessage(messageState, null)
}

/**
 * The title is stored before classification, and the suggestion and loan match both use newTitle
 * directly. The suggestion is stored even when the user picked a category, so the suggestion card
 * can still show it; a null suggestion leaves the category unchanged.
 */
internal fun onTitleEntered(
    newTitle: String,
    typeState: MutableState<TransactionType>,
    payeeState: MutableState<String>,
    titleState: MutableState<String>,
    categoryEditedState: MutableState<Boolean>,
    categoryState: MutableState<ExpenseCategory>,
    suggestionState: MutableState<CategorySuggestion?>,
    loanEditedState: MutableState<Boolean>,
    loanIdState: MutableState<Long?>,
    loans: List<LoanEntity>,
    messageState: MutableState<String?>
) {
    setTitle(titleState, newTitle)
    setMessage(messageState, null)
    val suggestion = CategoryClassifier.suggestCategory(
        title = newTitle,
        type = getTransactionType(typeState),
        payee = getPayee(payeeState),
        false
    )
    setSuggestion(suggestionState, suggestion)
    if (!isCategoryEdited(categoryEditedState) && suggestion != null) {
        setCategory(categoryState, suggestion.category)
    }
    // This loan match receives both title and payee, and only runs for expenses whose loan the
    // user has not chosen by hand.
    if (!isLoanIdEdited(loanEditedState) && getTransactionType(typeState) == TransactionType.EXPENSE) {
        setLoanId(
            loanIdState,
            CashFlowForecastEngine.findMatchingLoanId(
                entryTitle = newTitle,
                loans = loans,
                entryPayee = getPayee(payeeState)
            )
        )
    }
}

@Composable
internal fun DescriptionLabel(typeState: MutableState<TransactionType>) {
    Text(
        if (getTransactionType(typeState) == TransactionType.INCOME) "Source (e.g. Paycheck)" else "Description / Item (e.g. Electricity, Burger King, Flight)"
    )
}

/**
 * A note change triggers no reclassification or loan matching; only the title and payee
 * feed them.
 */
internal fun onNoteChanged(
    newNote: String,
    noteState: MutableState<String>,
    messageState: MutableState<String?>
) {
    setNote(noteState, newNote)
    setMessage(messageState, null)
}

@Composable
internal fun PayeeLabel(typeState: MutableState<TransactionType>) {
    Text(
        if (getTransactionType(typeState) == TransactionType.INCOME) "Paid By / Employer (optional)" else "Paid To / Company (optional, e.g. T-Mobile, PG&E)"
    )
}

/**
 * Mirror of onTitleEntered with the payee as the changed input: the new payee is used directly
 * while the title is read from state, and the same category-edited and loan-edited flags gate the
 * two automatic overwrites.
 */
internal fun onPayeeEntered(
    newPayee: String,
    payeeState: MutableState<String>,
    titleState: MutableState<String>,
    typeState: MutableState<TransactionType>,
    categoryEditedState: MutableState<Boolean>,
    categoryState: MutableState<ExpenseCategory>,
    suggestionState: MutableState<CategorySuggestion?>,
    loanEditedState: MutableState<Boolean>,
    loanIdState: MutableState<Long?>,
    loans: List<LoanEntity>,
    messageState: MutableState<String?>
) {
    setPayee(payeeState, newPayee)
    setMessage(messageState, null)
    val suggestion = CategoryClassifier.suggestCategory(
        title = getTitle(titleState),
        type = getTransactionType(typeState),
        payee = newPayee,
        false
    )
    setSuggestion(suggestionState, suggestion)
    if (!isCategoryEdited(categoryEditedState) && suggestion != null) {
        setCategory(categoryState, suggestion.category)
    }
    if (!isLoanIdEdited(loanEditedState) && getTransactionType(typeState) == TransactionType.EXPENSE) {
        setLoanId(
            loanIdState,
            CashFlowForecastEngine.findMatchingLoanId(
                entryTitle = getTitle(titleState),
                loans = loans,
                entryPayee = newPayee
            )
        )
    }
}

// Shows the suggested category and, when an alternate is known, a chip that applies it.
@Composable
internal fun SuggestionCard(
    suggestion: CategorySuggestion,
    selectedCategory: MutableState<ExpenseCategory>,
    userPickedCategory: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Best fit: ${suggestion.category.displayName} — ${suggestion.hint}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
        // The alternate chip appears only when both the category and its label are present.
        // Choosing it marks the category as user-picked, so later title and payee edits leave it
        // alone; the suggestion itself stays stored and this card keeps showing it.
        val altCat  = suggestion.alternateCategory
        val altText = suggestion.alternateLabel
        if (altCat != null && altText != null) {
            SuggestionChip(
                onClick = {
                    selectedCategory.value = altCat
                    userPickedCategory.value = true
                },
                label = { Text("Or use: $altText") }
            )
        }
    }
}

// ─── Category chip row ───────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CategoryChips(
    categories: List<ExpenseCategory>,
    selectedCategory: MutableState<ExpenseCategory>,
    userPickedCategory: MutableState<Boolean>
) {
    // Any tap marks the category as user-picked, even on the chip already selected; among the
    // handlers here only onTypeSelected clears that flag and lets suggestions set the category
    // again.
    categories.forEach { category ->
        FilterChip(
            selected = selectedCategory.value == category,
            onClick = {
                selectedCategory.value = category
                userPickedCategory.value = true
            },
            label = { CategoryChipLabel(category) }
        )
    }
}

@Composable
private fun CategoryChipLabel(category: ExpenseCategory) {
    // Nothing in the app maps a category to an emoji, so the chip shows the category name only.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = category.displayName,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// Creates the receipt camera preview and binds the camera once the provider is ready.
internal fun createCameraPreview(scope: BoxScope, owner: LifecycleOwner, imageCapture: ImageCapture, cameraError: MutableState<String?>, ctx: Context): PreviewView {
    // Returns the view at once; the camera is bound later on the main thread when the provider
    // future completes, so a binding failure surfaces only through cameraError, never as an
    // exception from this call.
    val previewView = PreviewView(ctx)
    val providerFuture = ProcessCameraProvider.getInstance(ctx)
    providerFuture.addListener({
        bindCameraUseCases(scope, providerFuture, owner, imageCapture, previewView, cameraError)
    }, ContextCompat.getMainExecutor(ctx))
    return previewView
}

// Binds preview and capture to the back camera; a failure is shown as the camera error.
private fun bindCameraUseCases(scope: BoxScope, providerFuture: ListenableFuture<ProcessCameraProvider>, owner: androidx.lifecycle.LifecycleOwner, imageCapture: ImageCapture, previewView: PreviewView, cameraError: MutableState<String?>) {
    scope.runCatching {
        // get() does not block because the listener runs only after the future has completed; if
        // it completed with an error, get() throws and runCatching turns that into the camera
        // error.
        val provider = providerFuture.get()
        val preview = androidx.camera.core.Preview.Builder().build().also { previewEntry -> previewEntry.setSurfaceProvider(previewView.surfaceProvider) }
        // The provider is process-wide, so unbinding first drops use cases from any earlier
        // binding; bindToLifecycle then starts and stops the camera with the owner's lifecycle.
        provider.unbindAll()
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
    }.onFailure { error ->
        setCameraError(cameraError, error.localizedMessage ?: "Camera unavailable on this device")
    }
}

@Composable
internal fun CameraPermissionRationale(onGrant: () -> Unit) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.camera_permission_rationale), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Button(onClick = onGrant, modifier = Modifier.testTag("grant_camera_permission_button"), content = { Text(stringResource(R.string.grant_camera_permission)) })
    }
}

// Saves a photo into the cache directory and hands the decoded bitmap to onResult.
internal fun takeReceiptPhoto(context: Context, imageCapture: ImageCapture, onResult: (Bitmap, String) -> Unit, cameraError: MutableState<String?>) {
    // mkdirs returns false when the directory already exists, and that result is ignored. Each
    // file name carries the capture time in milliseconds.
    val cacheDir = File(context.cacheDir, "camera_captures").apply(File::mkdirs)
    val output = File(cacheDir, "receipt_${System.currentTimeMillis()}.jpg")
    val options = ImageCapture.OutputFileOptions.Builder(output).build()
    // The saved-file callback runs on the main executor, so it can write Compose state such as
    // cameraError directly.
    imageCapture.takePicture(options, ContextCompat.getMainExecutor(context), ReceiptImageSavedCallback(output, context, onResult, cameraError))
}

// Reads the image bounds first, then decodes with a power-of-two sample size so the longest side fits maxDim.
internal fun decodeSampledBitmapFromUri(context: android.content.Context, uri: Uri, maxDim: Int = 1_280): Bitmap? = runCatching {
    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; this pass reads
    // up the stream, so the real decode below opens the URI a second time.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { stream -> BitmapFactory.decodeStream(stream, null, bounds) }
    var sample = 1
    // If the bounds pass yields no size, maxSrc is not above maxDim and the sample size stays 1.
    val maxSrc = maxOf(bounds.outWidth, bounds.outHeight)
    // Doubles until the longest side fits: a 4032 x 3024 photo with maxDim 1280 goes 4032, 2016,
    // 1008 and stops at sample 4, giving roughly a 1008 x 756 bitmap. A null stream or any
    // exception makes the whole function return null through getOrNull.
    while (maxSrc / sample > maxDim) sample *= 2
    context.contentResolver.openInputStream(uri)?.use { stream -> BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
}.getOrNull()

/**
 * Setters write straight into the caller's state; only setAmount and setMessage are internal, the
 * rest stay private to this file.
 */
private fun setTransactionType(state: MutableState<TransactionType>, type: TransactionType) { state.value = type }
private fun setTitle(state: MutableState<String>, next: String) { state.value = next }
internal fun setAmount(state: MutableState<String>, next: String) { state.value = next }
private fun setCategory(state: MutableState<ExpenseCategory>, next: ExpenseCategory) { state.value = next }
private fun setSuggestion(state: MutableState<CategorySuggestion?>, next: CategorySuggestion?) { state.value = next }
private fun setLoanId(state: MutableState<Long?>, next: Long?) { state.value = next }
private fun setNote(state: MutableState<String>, next: String) { state.value = next }
private fun setPayee(state: MutableState<String>, next: String) { state.value = next }
private fun setCameraError(state: MutableState<String?>, next: String?) { state.value = next }
internal fun setMessage(state: MutableState<String?>, next: String?) { state.value = next }
private fun setCategoryEdited(state: MutableState<Boolean>, next: Boolean) { state.value = next }

/**
 * Each getter reads Compose state, so the reading composable recomposes when it changes.
 */
private fun getTransactionType(state: MutableState<TransactionType>) = state.value
private fun getTitle(state: MutableState<String>) = state.value
private fun getPayee(state: MutableState<String>) = state.value
/**
 * These two flags gate the automatic overwrites in the title, payee and quick-option handlers:
 * true means the user chose the category or the loan by hand.
 */
private fun isCategoryEdited(state: MutableState<Boolean>) = state.value
private fun isLoanIdEdited(state: MutableState<Boolean>) = state.value
