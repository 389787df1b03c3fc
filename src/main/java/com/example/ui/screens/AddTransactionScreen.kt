/*
 * Builds the Compose screen for adding or editing one money transaction, either by typing it in or
 * by scanning a receipt photo. AddTransactionScreen owns every form value as a remembered state
 * holder and seeds each one from the edited entity, the preset title and category, or a receipt
 * scan draft. It passes the holders themselves down, so TransactionFormContent and its helpers
 * write into the same state that onSave later reads. AddTransactionScreenContent stacks the mode
 * chips, the receipt capture card, the scan progress and the draft summary above the form.
 * ReceiptCaptureCard and ReceiptCaptureCardContent handle camera permission, the live preview,
 * snapping and gallery picking, and both capture paths are handed the onScanReceiptBitmap
 * callback. The scan result comes back as receiptScanDraft and is copied into the form, and saving
 * checks the input and reports every field through onSaveTransaction.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageCapture
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.example.data.local.LoanEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType
import com.example.domain.CategorySuggestion
import com.example.ui.components.AppDatePickerDialog
import com.example.ui.components.DateSelectorRow
import com.example.ui.theme.ExpenseCoral
import com.example.ui.theme.IncomeGreen
import com.example.ui.viewmodel.ReceiptScanDraft
import com.example.util.AppDate
import java.util.Locale

// Presets that fill in the title, type and category of common transactions.
internal val quickExpenseOptions = listOf(
    TransactionQuickOption("Car Payment", "Car Payment", TransactionType.EXPENSE, ExpenseCategory.CAR_PAYMENT),
    TransactionQuickOption("Insurance Payment", "Insurance Payment", TransactionType.EXPENSE, ExpenseCategory.INSURANCE),
    TransactionQuickOption("Loan Payment", "Loan Payment", TransactionType.EXPENSE, ExpenseCategory.LOAN_PAYMENT),
    TransactionQuickOption("Credit Card Payment", "Credit Card Payment", TransactionType.EXPENSE, ExpenseCategory.CREDIT_CARD_PAYMENT),
    TransactionQuickOption("Utilities", "Utility Bill", TransactionType.EXPENSE, ExpenseCategory.UTILITIES),
    TransactionQuickOption("Groceries", "Grocery Store", TransactionType.EXPENSE, ExpenseCategory.GROCERIES),
    TransactionQuickOption("Dining Out", "Dining Out", TransactionType.EXPENSE, ExpenseCategory.DINING),
    TransactionQuickOption("Flight / Travel", "Flight Ticket", TransactionType.EXPENSE, ExpenseCategory.TRAVEL),
    TransactionQuickOption("Rent", "Monthly Rent", TransactionType.EXPENSE, ExpenseCategory.RENT_HOUSING),
    TransactionQuickOption("Subscription", "Subscription", TransactionType.EXPENSE, ExpenseCategory.SUBSCRIPTIONS)
)

/**
 * Income presets, offered while the type chip is INCOME. The two paycheck entries share the
 * PAYCHECK category and differ only in label and title.
 */
internal val quickIncomeOptions = listOf(
    TransactionQuickOption("Weekly Paycheck", "Weekly Paycheck", TransactionType.INCOME, ExpenseCategory.PAYCHECK),
    TransactionQuickOption("Bi-weekly Paycheck", "Bi-weekly Paycheck", TransactionType.INCOME, ExpenseCategory.PAYCHECK),
    TransactionQuickOption("Side Income", "Side Income", TransactionType.INCOME, ExpenseCategory.SIDE_INCOME)
)

/**
 * One preset choice. label is the text shown for it, as in the "Quick pick" row, defaultTitle is
 * the title it fills in, and type and category are the values it applies.
 */
internal data class TransactionQuickOption(
    val label: String,
    val defaultTitle: String,
    val type: TransactionType,
    val category: ExpenseCategory
)

/**
 * Stateful entry point of the screen. existingTransaction switches it to edit mode, initialTitle
 * and initialCategory preset a new entry, and loans feeds the loan section. The remember keys
 * below decide when state is rebuilt: a different existingTransaction resets nearly every field,
 * while a new receiptScanDraft only overwrites fields through the LaunchedEffect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddTransactionScreen(
    isScanMode: Boolean,
    existingTransaction: TransactionEntity?,
    receiptScanDraft: ReceiptScanDraft?,
    isScanning: Boolean,
    onScanReceiptBitmap: (Bitmap, String) -> Unit,
    onClearScanDraft: () -> Unit,
    onSaveTransaction: (Long?, String, Long, TransactionType, ExpenseCategory, Long, String, String?, Long?, String) -> Unit,
    onBack: () -> Unit,
    initialTitle: String? = null,
    initialCategory: ExpenseCategory? = null,
    loans: List<LoanEntity> = emptyList()
) {
    // The context serves the camera permission check and is also handed to onImagePicked for
    // gallery results.
    val context = LocalContext.current
    // Edit mode depends only on whether an entity was passed, and the save, layout and chip logic
    // all branch on that.
    val isEditMode = existingTransaction != null
    // Keyed on both inputs, so entering edit mode or the caller toggling scan mode rebuilds the
    // flag. An edited transaction never starts in scan mode, even when isScanMode is true.
    val showScanOptions = remember(isScanMode, existingTransaction) { mutableStateOf(isScanMode && !isEditMode) }
    // Type is keyed on initialTitle and the entity rather than on initialCategory. A new preset
    // title resets it to EXPENSE for a new entry, or to the entity's own type in edit mode.
    val typeState = remember(initialTitle, existingTransaction) { mutableStateOf(existingTransaction?.type ?: TransactionType.EXPENSE) }
    var type by typeState
    // Edit mode takes the stored title. Otherwise the preset title is used, or an empty string
    // when none is given.
    val titleState = remember(existingTransaction, initialTitle) { mutableStateOf(existingTransaction?.title ?: initialTitle.orEmpty()) }
    var title by titleState
    val payeeState = remember(existingTransaction) { mutableStateOf(existingTransaction?.payee ?: "") }
    var payee by payeeState
    val amountState = remember(existingTransaction) {
        mutableStateOf(
            existingTransaction?.amountCents?.let { String.format(Locale.US, "%.2f", it / 100.0) } ?: ""
        )
    }
    var amountText by amountState
    // Falls back from the edited category to the preset one, and then to GROCERIES.
    val categoryState = remember(existingTransaction, initialCategory) {
        mutableStateOf(existingTransaction?.category ?: initialCategory ?: ExpenseCategory.GROCERIES)
    }
    var category by categoryState
    // A category counts as chosen from the start when editing or when a category was preset, so
    // typing in the title or payee does not replace it with the classifier's suggestion.
    val categoryPickedState = remember(existingTransaction, initialCategory) {
        mutableStateOf(existingTransaction != null || initialCategory != null)
    }
    // Hides the quick option row from the start in edit mode or when a category is preset.
    // Otherwise the row shows until a quick chip is tapped.
    val quickOptionChosenState = remember(existingTransaction, initialCategory) {
        mutableStateOf(existingTransaction != null || initialCategory != null)
    }
    // Starts as null on every rebuild, so the "Quick pick" summary row stays hidden until a chip
    // sets it.
    val selectedQuickOptionState = remember(existingTransaction, initialCategory) { mutableStateOf<TransactionQuickOption?>(null) }
    // No suggestion exists at first. The holder is handed to the title, payee, type and quick
    // option handlers, and is rebuilt when the entity or the preset title changes.
    val suggestionState = remember(existingTransaction, initialTitle) { mutableStateOf<CategorySuggestion?>(null) }
    // Linked loan id. It is null for a new entry and for an edited transaction that has no loan.
    val loanIdState = remember(existingTransaction) { mutableStateOf(existingTransaction?.loanId) }
    val selectedLoanId by loanIdState
    // Loan tagging starts on only when the edited transaction already carries a loan id, and then
    // that loan counts as picked by hand, so title matching does not replace it.
    val isLoanPaymentState = remember(existingTransaction) { mutableStateOf(existingTransaction?.loanId != null) }
    val isLoanPayment by isLoanPaymentState
    val loanPickedState = remember(existingTransaction) { mutableStateOf(existingTransaction?.loanId != null) }
    // A Long state holder for the epoch day. A new entry starts on today's date as given by
    // AppDate.
    val dateState = remember(existingTransaction) {
        mutableLongStateOf(existingTransaction?.dateEpochDay ?: AppDate.todayEpochDay())
    }
    var dateEpochDay by dateState
    val notesState = remember(existingTransaction) { mutableStateOf(existingTransaction?.notes ?: "") }
    var notes by notesState
    // The receipt URI never reaches the form. Only the scan draft effect sets it, and onSave
    // forwards it unchanged.
    var receiptUriString by remember(existingTransaction) { mutableStateOf(existingTransaction?.receiptUri) }
    // Neither the dialog flag nor the error message is keyed, so both survive a change of
    // existingTransaction.
    val showDatePickerState = remember { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorState

    // Runs each time a different draft object arrives. A non-null draft overwrites type, title,
    // amount, category, date, notes and receipt URI, and clears the error. Payee, the loan fields
    // and categoryPicked are left alone, and the merchant goes into the title, not the payee. A
    // draft that turns null changes nothing, so clearing a scan keeps the filled fields.
    LaunchedEffect(receiptScanDraft) {
        if (receiptScanDraft != null) {
            type = TransactionType.EXPENSE
            title = receiptScanDraft.scanResult.merchant
            // Uses the same cents-to-text format as edit mode, so 1299 becomes "12.99".
            amountText = String.format(Locale.US, "%.2f", receiptScanDraft.scanResult.amountCents / 100.0)
            category = receiptScanDraft.scanResult.category
            dateEpochDay = receiptScanDraft.scanResult.dateEpochDay
            notes = receiptScanDraft.scanResult.notes
            receiptUriString = receiptScanDraft.imageUri
            errorMsg = null
        }
    }

    // The permission is read once when the screen is composed and later updated only from the
    // request result. After a grant the user has to open the camera again, because the result
    // does not open it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Asks for one permission, taking the permission string as input. Its Boolean result is the
    // only later update of hasCameraPermission.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> hasCameraPermission = isGranted }

    // The system photo picker returns a content URI, or null when the user backs out. Both cases
    // go to onImagePicked together with the context and the scan callback.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> onImagePicked(context, onScanReceiptBitmap, uri) }

    // Checks run in this order: title, loan link, then amount. Only the first failure is shown,
    // and the amount is parsed only after the text checks pass.
    val onSave = {
        val trimmedTitle = title.trim()
        val trimmedMerchant = payee.trim()

        if (trimmedTitle.isBlank()) {
            // The check runs on the trimmed title, so a title made only of spaces fails. The payee
            // may stay empty.
            errorMsg = "Please provide a descriptive name for the transaction."
        } else if (type == TransactionType.EXPENSE && isLoanPayment && selectedLoanId == null) {
            // Applies only to expenses with the loan switch on. For income, or with the switch
            // off, a missing loan does not block saving.
            errorMsg = "Please select a linked loan account when tagging a loan payment."
        } else {
            val amountCents = kotlin.math.round((amountText.toDoubleOrNull() ?: 0.0) * 100.0)
            // Sub-cent amounts also end up here, because "0.004" gives 0.4, which rounds to 0.
            if (amountCents <= 0.0) {
                errorMsg = "Transaction amount must be strictly greater than zero."
            } else {
                // Arguments follow the callback's parameter order: id (null when
                // creating), title, cents, type, category, date, notes, receipt URI,
                // loan id, payee.
                onSaveTransaction(
                    existingTransaction?.id,
                    trimmedTitle,
                    amountCents.toLong(),
                    type,
                    category,
                    dateEpochDay,
                    notes.trim(),
                    receiptUriString,
                    if (type == TransactionType.EXPENSE && isLoanPayment) selectedLoanId else null,
                    trimmedMerchant
                )
                // In edit mode the screen closes after saving. In create mode only
                // title, payee, amount and error are cleared. Type, category, date,
                // notes, loan selection and receipt URI are kept for the next entry.
                if (existingTransaction != null) {
                    // Edit mode hands the values off and leaves without clearing the form first.
                    onBack()
                } else {
                    title = ""
                    payee = ""
                    amountText = ""
                    errorMsg = null
                }
            }
        }
    }

    // The top bar reads the scan flag's current value and receives onClearScanDraft as its reset
    // action. The body gets the flag holder itself, so its mode chips can change it.
    Scaffold(
        topBar = {
            AddTransactionTopBar(
                transactionEntity = existingTransaction,
                isScanMode = showScanOptions.value,
                onClose = onBack,
                onReset = onClearScanDraft
            )
        }
    ) { padding ->
        AddTransactionScreenContent(
            entity = existingTransaction,
            showHint = !hasCameraPermission,
            draft = receiptScanDraft,
            cameraLauncher = cameraPermissionLauncher,
            galleryLauncher = photoPickerLauncher,
            onBitmap = onScanReceiptBitmap,
            scanModeState = showScanOptions,
            isScanning = isScanning,
            innerPadding = padding,
        ) {
            // Passes the state holders, not their values, so each edit in the form writes straight
            // into the state owned above. onSave closes over the same delegates and therefore
            // reads the latest input. The receipt URI and the scan flag are not passed.
            TransactionFormContent(
                entity = existingTransaction,
                amountState = amountState,
                titleState = titleState,
                typeState = typeState,
                payeeState = payeeState,
                suggestionState = suggestionState,
                categoryPickedState = categoryPickedState,
                categoryState = categoryState,
                loanPickedState = loanPickedState,
                loanIdState = loanIdState,
                loanPaymentState = isLoanPaymentState,
                quickOptionChosenState = quickOptionChosenState,
                selectedQuickOptionState = selectedQuickOptionState,
                loans = loans,
                noteState = notesState,
                onSave = onSave,
                dateState = dateState,
                errorState = errorState,
                showDatePickerState = showDatePickerState
            )
        }
    }

    // The dialog sits outside the Scaffold and opens when DateSelectorRow's callback raises the
    // flag. Picking a day stores it and closes the dialog, while dismissing keeps the old date.
    if (showDatePicker) {
        AppDatePickerDialog(
            dateEpochDay,
            onDismiss = { showDatePicker = false },
            onDateSelected = { selectedEpochDay ->
                dateEpochDay = selectedEpochDay
                showDatePicker = false
            }
        )
    }
}

// Scaffold content of the add-transaction screen: a padded, scrolling column with the
// entry-mode chips (new transactions only), the receipt capture card in scan mode,
// a card for drafts whose scan result is a sample fallback, and the transaction form.
@Composable
@Suppress("LongParameterList")
private fun AddTransactionScreenContent(
    entity: TransactionEntity?,
    showHint: Boolean,
    draft: ReceiptScanDraft?,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onBitmap: (Bitmap, String) -> Unit,
    scanModeState: MutableState<Boolean>,
    isScanning: Boolean,
    innerPadding: PaddingValues,
    formContent: @Composable () -> Unit,
) {

    // The flag is read once per composition. scanMode decides which chip is selected and
    // whether the capture card shows.
    val scanMode = scanModeState.value

    // The outer Box fills the Scaffold's padded area and centers the column horizontally. On wide
    // screens the form stays at most 640dp wide.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Padding comes after verticalScroll, so the 16dp and 12dp inset scrolls along with the
        // content instead of framing a fixed viewport.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Mode chips appear only for new transactions. In edit mode there is no way into scan
            // mode, which matches showScanOptions starting false.
            if (entity == null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both chips get the shared flag holder itself, and which chip is selected
                    // comes from the snapshot read above.
                    FilterChip(
                        selected = !scanMode,
                        label = manualChipLabel,
                        onClick = { hideScanner(scanModeState) },
                        leadingIcon = manualChipIcon,
                        modifier = Modifier.testTag("mode_manual_entry"),
                    )
                    FilterChip(
                        selected = scanMode,
                        label = scanChipLabel,
                        onClick = { showScanner(scanModeState) },
                        leadingIcon = scanChipIcon,
                        modifier = Modifier.testTag("mode_scan_receipt"),
                    )
                }
            }

            // showHint is the inverse of the camera permission. Each card action wraps a helper
            // around either a launcher or the scan callback.
            if (scanMode) {
                ReceiptCaptureCard(
                    isScanning = isScanning,
                    showHint = showHint,
                    draft = draft,
                    onCamera = { requestCameraPermission(cameraLauncher) },
                    onGallery = { pickReceiptFromGallery(galleryLauncher) },
                    onBitmap = { bitmap, text -> forwardScannedReceipt(onBitmap, bitmap, text) },
                )
            }

            // Progress shows whenever a scan runs, outside the scan-mode check, so it stays
            // visible after switching to manual mode mid-scan. The capture card's buttons are
            // disabled in the meantime.
            if (isScanning) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(12.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp), color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Decoding receipt corners and extracting merchant details...",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Summarises any scan draft in both modes. It reads the same scanResult fields that
            // the LaunchedEffect copied into the form.
            if (draft != null) {
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                    border = androidx.compose.foundation.BorderStroke(1.dp, IncomeGreen)
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "🚀 AI Draft Recognised (Offline Educational Heuristic)",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.fillMaxWidth()
                        )

                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("AI PICKED MERCHANT", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(draft.scanResult.merchant, color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 16.sp, fontWeight = FontWeight.Black)
                            }
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                Text("OCR AMOUNT", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                // The dollar sign is escaped to make it literal text, so 1299
                                // cents shows as "$12.99".
                                Text(
                                    String.format(Locale.US, "\$%.2f", draft.scanResult.amountCents / 100.0),
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("AUTO-DETECTED CATEGORY", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(draft.scanResult.category.displayName, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                Text("INFERRED LOCAL DATE", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                // The epoch day is rendered with AppDate.formatFull. It is the
                                // same value that was copied into the date state.
                                Text(AppDate.formatFull(draft.scanResult.dateEpochDay), color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }

            // The extra notice shows only when the scan result is flagged as a sample fallback,
            // and it appears below the summary card.
            if (draft != null && draft.scanResult.isSampleFallback) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    ReceiptScanNotice(draft)
                }
            }

            // The form surface is always present below any scan UI, so manual entry and scan
            // review share one form.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp,
            ) {
                formContent()
            }

            // Trailing gap so the form does not sit flush against the bottom edge when scrolled to
            // the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Chip icons and labels are top-level lambdas, so one instance serves every composition. The icons
 * have no content description because the chip label already names the mode.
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

private val manualChipLabel: @Composable () -> Unit = { Text("Entry Manual") }
private val scanChipLabel: @Composable () -> Unit = { Text("Scan Receipt") }

// Receipt capture card shown in scan mode. Without the camera permission it first shows the
// rationale, whose button asks for it. The live preview opens from the card's empty state, and
// both a snapped photo and a picked one end in onBitmap with the photo's URI.
@Composable
private fun ReceiptCaptureCard(
    isScanning: Boolean,
    showHint: Boolean,
    draft: ReceiptScanDraft?,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onBitmap: (Bitmap, String) -> Unit,
) {
    // The context and lifecycle owner are read here and passed down for the camera preview and for
    // taking the photo.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One ImageCapture per card, remembered across recompositions, so the preview factory and the
    // snap button work on the same instance.
    val imageCapture = remember { ImageCapture.Builder().build() }
    // Error holder shared by preview setup and snapping. Only the preview branch shows its text.
    val cameraError = remember { mutableStateOf<String?>(null) }
    // Local to the card, so leaving scan mode drops the card, and the next visit starts at the
    // empty state again.
    var showCameraPreview by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column {
            // The rationale sits above the content while the permission is missing. Its grant
            // button runs the same onCamera request.
            if (showHint) {
                CameraPermissionRationale(onGrant = onCamera)
            }
            // The preview needs both the flag and the permission. The flag can only be set while
            // showHint is false, because onOpenCamera requests the permission instead.
            ReceiptCaptureCardContent(
                draft = draft,
                showCameraPreview = showCameraPreview && !showHint,
                isExtracting = isScanning,
                lifecycleOwner = lifecycleOwner,
                imageCapture = imageCapture,
                cameraError = cameraError,
                onOpenCamera = { if (showHint) onCamera() else showCameraPreview = true },
                context = context,
                onCapture = onBitmap,
                onPickPhoto = onGallery,
            )
        }
    }
}

// Empty state of the capture card, before any photo: a short hint and the button that opens the
// camera.
@Composable
private fun ReceiptEmptyState(onAction: () -> Unit) {
    // Its button runs the card's onOpenCamera, which either asks for the permission or turns the
    // preview on.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "No receipt photo yet",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = onAction) {
            Text("Open Camera")
        }
    }
}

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
    onCapture: (Bitmap, String) -> Unit,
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

        // Branches are tried in order. A draft's saved image wins over the live preview, so after
        // a scan the preview is hidden even when its flag is on. The empty state shows only when
        // neither of the first two applies.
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
                    // The factory is remembered against the lifecycle owner and the capture
                    // instance, so recomposition hands AndroidView the same function. AndroidView
                    // creates its view from the factory once, and there is no update block.
                    AndroidView(
                        factory = remember(lifecycleOwner, imageCapture) {
                            { ctx: Context -> createCameraPreview(this, lifecycleOwner, imageCapture, cameraError, ctx) }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                    // A transparent bordered overlay, inset 22dp from the preview, marks where the
                    // receipt should sit. It draws on top because it follows the AndroidView
                    // inside the Box.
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
                // An error shows only in the preview branch, under the frame, and points the user
                // to the gallery button.
                cameraError.value?.let {
                    Text(
                        text = "Live camera preview unavailable here ($it). Use Choose Receipt Photo below.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            else -> {
                // Faded surface around the empty state. The surface does not react to taps; only
                // the button inside does.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                ) {
                    ReceiptEmptyState(onAction = onOpenCamera)
                }
            }
        }

        // While extracting, the progress shows below this card (see AddTransactionScreenContent).
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Snap is offered only while the preview is on, but the gallery button is always
            // there. Both are disabled during extraction, so neither can be pressed while a scan
            // runs. takeReceiptPhoto gets the context, the shared capture instance, the onCapture
            // callback that leads to onScanReceiptBitmap, and the error holder.
            if (showCameraPreview) {
                Button(
                    onClick = {
                        takeReceiptPhoto(
                            context = context,
                            imageCapture = imageCapture,
                            onResult = onCapture,
                            cameraError = cameraError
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

/**
 * Body of the transaction form: type chips, quick options (new transactions only),
 * text fields, category suggestion banner, category chips, loan deduction,
 * date row, note field, error text and save button.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun TransactionFormContent(
    entity: TransactionEntity?,
    amountState: MutableState<String>,
    titleState: MutableState<String>,
    typeState: MutableState<TransactionType>,
    payeeState: MutableState<String>,
    suggestionState: MutableState<CategorySuggestion?>,
    categoryPickedState: MutableState<Boolean>,
    categoryState: MutableState<ExpenseCategory>,
    loanPickedState: MutableState<Boolean>,
    loanIdState: MutableState<Long?>,
    loanPaymentState: MutableState<Boolean>,
    quickOptionChosenState: MutableState<Boolean>,
    selectedQuickOptionState: MutableState<TransactionQuickOption?>,
    loans: List<LoanEntity>,
    noteState: MutableState<String>,
    onSave: () -> Unit,
    dateState: MutableLongState,
    errorState: MutableState<String?>,
    showDatePickerState: MutableState<Boolean>
) {
    // Delegates over the holders from AddTransactionScreen. Assigning through them changes that
    // screen's state directly.
    var category by categoryState
    var selectedLoanId by loanIdState
    var isLoanPayment by loanPaymentState
    var quickOptionChosen by quickOptionChosenState
    var selectedQuickOption by selectedQuickOptionState
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per TransactionType entry, tagged tx_type_ plus the lowercase name, for
            // example tx_type_expense. onTypeSelected receives the type, category, suggestion,
            // title, payee and loan id holders.
            for (type in TransactionType.entries) {
                FilterChip(
                    selected = typeState.value == type,
                    onClick = {
                        onTypeSelected(
                            type, typeState, categoryPickedState, titleState, payeeState,
                            suggestionState, categoryState, loanIdState
                        )
                    },
                    label = {
                        TypeLabel(type)
                    },
                    modifier = Modifier.testTag("tx_type_" + type.name.lowercase())
                )
            }
        }

        // Quick options are offered only when creating a new transaction. Tapping a chip sets type,
        // title and category, then hides the row. Payee and amount are left as they were.
        if (entity == null && !quickOptionChosen) {
            // INCOME gets the income presets and any other type gets the expense ones. The list
            // follows the type chip, so switching type swaps the chips shown.
            val quickOptions = if (typeState.value == TransactionType.INCOME) {
                quickIncomeOptions
            } else {
                quickExpenseOptions
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "Quick Options",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The quick options receive the full loans list, not activeLoans, so any
                    // filtering by isActive must happen inside this call. The chips are laid out
                    // inside this row as its scope.
                    QuickOptionChips(
                        quickOptions, typeState, categoryState, categoryPickedState, suggestionState,
                        titleState, loanPickedState, loanIdState, loans, errorState
                    ) { option ->
                        selectedQuickOption = option
                        // Setting this hides the row on the next composition, and the else branch
                        // then shows the picked option instead.
                        quickOptionChosen = true
                    }
                }
            }
        } else {
            // Only appears after a chip pick. In edit mode or with a preset category nothing was
            // picked, so this branch draws nothing there.
            selectedQuickOption?.let { option ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Quick pick: ${option.label}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Change only reopens the row and keeps selectedQuickOption. Fields set by the
                    // earlier pick stay until another option is tapped or edited.
                    TextButton(onClick = { quickOptionChosen = false }) {
                        Text("Change", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                    }
                }
            }
        }

        // Amount keeps only digits and dots, so pasting "1,250.00" stores "1250.00". Text like
        // "1.2.3" is kept as typed and rejected at save. Each keystroke also passes null to
        // setMessage for the error state.
        OutlinedTextField(
            value = amountState.value,
            onValueChange = {
                setAmount(amountState, it.filter { c -> c.isDigit() || c == '.' })
                setMessage(errorState, null)
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("tx_amount_input")
                .semantics { contentDescription = "Amount" },
            label = { Text("Amount (Total USD $) *") },
            placeholder = { Text("e.g. 85.50") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )

        // Title changes go to onTitleEntered together with the type, payee, category, suggestion
        // and loan holders, the loans list and the error holder. The field's label comes from
        // DescriptionLabel for the current type.
        OutlinedTextField(
            value = titleState.value,
            onValueChange = {
                onTitleEntered(
                    it, typeState, payeeState, titleState, categoryPickedState, categoryState,
                    suggestionState, loanPickedState, loanIdState, loans, errorState
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("tx_title_input")
                .semantics { contentDescription = "Transaction Name" },
            label = {
                DescriptionLabel(typeState)
            },
            singleLine = true,
            placeholder = { Text("e.g. Weekly Grocery Stop") }
        )

        // Payee changes go to onPayeeEntered with the same set of holders. Note that the first
        // holders come in a different order than for onTitleEntered: payee, title, type.
        OutlinedTextField(
            value = payeeState.value,
            onValueChange = {
                onPayeeEntered(
                    it, payeeState, titleState, typeState, categoryPickedState, categoryState,
                    suggestionState, loanPickedState, loanIdState, loans, errorState
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("tx_payee_input")
                .semantics { contentDescription = "Payee or Merchant" },
            label = {
                PayeeLabel(typeState)
            },
            singleLine = true
        )

        // The banner exists only while a suggestion is set. SuggestionCard gets the category and
        // category-picked holders along with the suggestion.
        suggestionState.value?.let { suggestion ->
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("tx_category_suggestion_banner"),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
            ) {
                SuggestionCard(
                    suggestion, categoryState, categoryPickedState
                )
            }
        }

        // The header row repeats the suggested category as "Auto-matched" text whenever a
        // suggestion exists.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Category",
                style = MaterialTheme.typography.labelLarge
            )
            suggestionState.value?.let { suggestion ->
                Text(
                    text = "Auto-matched: " + suggestion.category.displayName,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // The category chips follow the type, so the chip set changes whenever the type chip
        // changes. CategoryChips gets the same category and picked holders as the suggestion card.
        val categories = if (typeState.value == TransactionType.INCOME) {
            ExpenseCategory.incomeCategories()
        } else {
            ExpenseCategory.expenseCategories()
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            CategoryChips(
                categories, categoryState, categoryPickedState
            )
        }

        // Active loans decide both whether this section shows and which loans the menu offers.
        val activeLoans = loans.filter { it.isActive }
        // The loan section appears only for EXPENSE and only when at least one loan has isActive
        // set. An empty list or all-inactive loans hide it entirely, and inactive loans are never
        // offered in the loan menu.
        if (typeState.value == TransactionType.EXPENSE && activeLoans.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Rounded.AccountBalance,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "Deduct from Loan / Debt (optional)",
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                Card(
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Tag as Loan Payment", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text(
                                "Allocate payment to loans above APR on the Top of the Funnel.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp
                            )
                        }
                        // Turning the switch on forces LOAN_PAYMENT as the category. Turning it
                        // off leaves the category and loan id untouched, and onSave then drops the
                        // id. categoryPicked is not changed here.
                        Switch(
                            checked = isLoanPayment,
                            onCheckedChange = {
                                isLoanPayment = it
                                if (it) {
                                    category = ExpenseCategory.LOAN_PAYMENT
                                }
                            },
                            modifier = Modifier.testTag("tx_loan_payment_switch")
                        )
                    }
                }

                if (isLoanPayment) {
                    // The expanded flag is remembered inside this branch, so turning the switch
                    // off and on again starts the menu closed.
                    var expandedLoan by remember { mutableStateOf(false) }
                    // The name is looked up in the full list, not in activeLoans, so an edited
                    // transaction linked to a now inactive loan still shows that loan's name. A
                    // null or unknown id shows the placeholder.
                    val selectedLoanName = loans.find { it.id == selectedLoanId }?.name ?: "Choose a Loan Account"

                    // Taps on the anchor toggle the menu, and onDismissRequest below closes it.
                    ExposedDropdownMenuBox(
                        expanded = expandedLoan,
                        onExpandedChange = { expandedLoan = !expandedLoan }
                    ) {
                        // The read-only field is the menu's anchor and only displays the chosen
                        // name. Its empty onValueChange ignores any input.
                        OutlinedTextField(
                            value = selectedLoanName,
                            onValueChange = {},
                            readOnly = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .menuAnchor()
                                .semantics { contentDescription = "Select Linked Loan" },
                            label = { Text("Target Debt Loan Account *") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedLoan) },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedLabelColor = MaterialTheme.colorScheme.primary,
                                unfocusedLabelColor = MaterialTheme.colorScheme.primary
                            )
                        )
                        // Only active loans can be picked. Choosing one stores its id and closes
                        // the menu.
                        DropdownMenu(expanded = expandedLoan, onDismissRequest = { expandedLoan = false }) {
                            activeLoans.forEach { loan ->
                                DropdownMenuItem(
                                    text = { Text(loan.name) },
                                    onClick = {
                                        selectedLoanId = loan.id
                                        // A loan picked here is kept when the title or payee
                                        // changes later.
                                        loanPickedState.value = true
                                        expandedLoan = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // The date row shows the stored epoch day. Its callback only raises the flag, and
        // AddTransactionScreen draws the dialog.
        DateSelectorRow(
            "Transaction Date",
            dateState.longValue,
            {
                showDatePickerState.value = true
            }
        )

        // onNoteChanged receives the new text together with the note and error holders. Notes are
        // trimmed only at save.
        OutlinedTextField(
            value = noteState.value,
            onValueChange = {
                onNoteChanged(
                    it, noteState, errorState
                )
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Secondary Notes / Instruction Details") },
            maxLines = 2
        )

        // Shows the message from the first failing check in onSave, and nothing while the error is
        // null.
        if (errorState.value != null) {
            Text(
                text = errorState.value!!,
                color = ExpenseCoral,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The save handler reads every field of the screen, so one handler serves both a new
        // transaction (entity null) and an existing one.
        Button(
            onClick = onSave,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .testTag("save_transaction_button")
                .semantics {
                    // The spoken label differs for new and existing transactions, matching the
                    // icon and text below.
                    contentDescription = if (entity == null) "Save New Transaction Button" else "Update Transaction Button"
                },
            shape = RoundedCornerShape(8.dp)
        ) {
            // Edit icon for updates and DoneAll for new entries. The description is null because
            // the text beside it names the action.
            Icon(if (entity != null) Icons.Default.Edit else Icons.Default.DoneAll, null)
            Spacer(Modifier.width(8.dp))
            Text(
                if (entity != null) "SAVE CHANGES" else "SAVE LOGGED TRANSACTION",
                fontWeight = FontWeight.Black
            )
        }
    }
}
