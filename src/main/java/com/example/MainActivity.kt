/*
 * Hosts the app's Compose UI: the Activity applies the theme and shows a root composable that
 * switches on the view model's screen state between a spinner, a PIN lock, onboarding and the main
 * scaffold. The main scaffold owns one NavController over six routes. Five of them are top-level
 * tabs, shown as a bottom bar on narrow windows or as a side rail at 600dp and wider. Screens do
 * not navigate by themselves; they get callbacks that first set local prefill or prompt state and
 * then navigate, so the target screen reads that state when it composes. Report export builds a
 * file through the view model, then either shares it or opens a system save picker whose result
 * copies the file to the chosen Uri.
 */
package com.example

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.data.local.TransactionEntity
import com.example.data.model.ExpenseCategory
import com.example.ui.components.AccountSettingsSheet
import com.example.ui.components.ExportReportSheet
import com.example.ui.screens.AddTransactionScreen
import com.example.ui.screens.BillsScreen
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.IncomeScreen
import com.example.ui.screens.InsightsGoalsScreen
import com.example.ui.screens.LedgerScreen
import com.example.ui.screens.OnboardingScreen
import com.example.ui.screens.PasscodeLockScreen
import com.example.ui.theme.LedgerFlowTheme
import com.example.ui.viewmodel.AppScreenState
import com.example.ui.viewmodel.FinanceViewModel
import com.example.ui.viewmodel.MainUiData
import com.example.ui.viewmodel.ReportFormat
import com.example.ui.viewmodel.ReportRange
import com.example.util.ReportExporter
import java.io.File
import kotlinx.coroutines.launch

/**
 * These route strings are both NavHost destination keys and the values compared against the
 * current back-stack route. The bottom-bar test tags are built as "nav_" plus the route, so
 * renaming a route also renames its tag.
 */
private const val ROUTE_ADD_TRANSACTION = "add_transaction"
private const val ROUTE_BILLS = "bills"
private const val ROUTE_DASHBOARD = "dashboard"
private const val ROUTE_INCOME = "income"
private const val ROUTE_INSIGHTS = "insights"
private const val ROUTE_LEDGER = "ledger"

/** Launcher Activity: hosts the app's composable inside the project's theme. */
class MainActivity : ComponentActivity() {
    /**
     * The view model that LedgerFlowApp gets through viewModel() is scoped to this Activity's
     * ViewModelStore, so it survives the recreation that runs onCreate and setContent again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LedgerFlowTheme { LedgerFlowApp() } }
    }
}

/**
 * One top-level tab. A single list of these feeds both the rail and the bottom bar, so each tab's
 * label resource and its selected and unselected icons are defined in one place.
 */
private data class TopDestination(
    val route: String,
    val labelRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)

/**
 * List order is the order the tabs appear in both bars. Only routes in this list count as
 * top-level. For any other route, such as add-transaction, the lookup into this list gives null,
 * and that null hides the rail, the bottom bar and the floating button together.
 */
private val topDestinations = listOf(
    TopDestination(ROUTE_DASHBOARD, R.string.nav_dashboard, Icons.Rounded.Dashboard, Icons.Outlined.Dashboard),
    TopDestination(ROUTE_LEDGER, R.string.nav_ledger, Icons.AutoMirrored.Rounded.ReceiptLong, Icons.AutoMirrored.Outlined.ReceiptLong),
    TopDestination(ROUTE_BILLS, R.string.nav_bills, Icons.Rounded.Repeat, Icons.Outlined.Repeat),
    TopDestination(ROUTE_INCOME, R.string.nav_income, Icons.Rounded.Payments, Icons.Outlined.Payments),
    TopDestination(ROUTE_INSIGHTS, R.string.nav_insights, Icons.Rounded.Flag, Icons.Outlined.Flag)
)

/**
 * Collects screenState with lifecycle awareness, so collection pauses while the Activity is below
 * STARTED and resumes with the latest value. Only the Ready state carries data. That whole
 * MainUiData is handed down, so every screen renders from the same snapshot.
 */
@Composable
fun LedgerFlowApp(model: FinanceViewModel = viewModel()) {
    val screenState by model.screenState.collectAsStateWithLifecycle()

    /**
     * Binding the delegated screenState to a local val lets the Ready branch smart-cast and read
     * state.data, because a property delegated with by cannot be smart-cast directly.
     */
    when (val state = screenState) {
        AppScreenState.Loading -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        // This branch only forwards each entered PIN to verifyPin. The lock screen stays until the
        // view model changes screenState; this composable makes no unlock decision itself.
        AppScreenState.Locked -> {
            PasscodeLockScreen(
                title = "Your Ledger",
                onUnlock = { model.verifyPin(it) }
            )
        }
        // The onboarding result is passed to completeOnboarding as is, all seven values in the
        // same order. The sample-data button is a separate path that skips those inputs.
        AppScreenState.Onboarding -> {
            OnboardingScreen(
                onComplete = { acctName, startBalance, monthlyBudget, incomeDrafts, billDrafts, loanDrafts, pin ->
                    model.completeOnboarding(acctName, startBalance, monthlyBudget, incomeDrafts, billDrafts, loanDrafts, pin)
                },
                onUseSampleData = { model.loadOptInSampleData() }
            )
        }
        is AppScreenState.Ready -> {
            MainReadyScaffold(state.data, model)
        }
    }
}

/**
 * Every remembered value here lives only while the Ready branch is composed. If screenState leaves
 * Ready, for example through lockAppNow, the nav controller and its back stack are discarded. So
 * are the open sheets, the prefill values and any pending report file. On return the NavHost
 * starts again at the dashboard.
 */
@Composable
private fun MainReadyScaffold(data: MainUiData, model: FinanceViewModel) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val controller = rememberNavController()
    // Remembered so the snackbar queue, and a snackbar already showing, survive recomposition of
    // this scaffold.
    val snackbarHostState = remember { SnackbarHostState() }

    var showExportSheet by remember { mutableStateOf(false) }
    var showAccountSheet by remember { mutableStateOf(false) }
    // The raw MutableState is kept beside the delegated var. saveReport is a plain suspend
    // function and cannot use a local delegate, so it writes the file into this same state object,
    // which the launcher callback later reads through generatedReportFile.
    val pendingReportFile = remember { mutableStateOf<File?>(null) }
    var generatedReportFile by pendingReportFile
    
    // Prefill configurations
    var addReceiptMode by remember { mutableStateOf(false) }
    // openAddTransaction sets these four values just before it navigates, and the add screen reads
    // them as its starting input. Every call overwrites all four, so a plain add after an edit
    // does not inherit the earlier transaction or loan title.
    var addEditTransaction by remember { mutableStateOf<TransactionEntity?>(null) }
    var addLinkedLoanTitle by remember { mutableStateOf<String?>(null) }
    var addLinkedLoanCategory by remember { mutableStateOf<ExpenseCategory?>(null) }
    // One-shot prompt flags. A dashboard action sets the flag before navigating, and only the
    // target screen's clear or consumed callback sets it back to false. Until then the screen
    // keeps receiving true.
    var addRecurringPrompt by remember { mutableStateOf(false) }
    var addIncomePrompt by remember { mutableStateOf(false) }
    // A counter rather than a flag, so every request produces a new refreshToken value, even
    // repeated ones. The first tap changes it from 0 to 1 and the second from 1 to 2, and nothing
    // ever needs to reset it.
    var addGoalPromptToken by remember { mutableIntStateOf(0) }

    // File Save Launcher via SAF (Storage Access Framework)
    val createDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val localPath = generatedReportFile
        // The pending file is cleared before the result is checked. A cancelled picker, which
        // gives a null uri, therefore also drops the file, and the next save starts from null.
        generatedReportFile = null
        // The copy runs only when the user picked a destination and a generated file was still
        // pending.
        if (uri != null && localPath != null) {
            model.copyReportToUri(localPath, uri)
        }
    }

    // Display transient feedback banners
    LaunchedEffect(data.statusBanner) {
        // The effect is keyed on the banner text, so it restarts for each new message.
        // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
        // banner cleared in the model. If a different banner arrives first, this effect is
        // cancelled and the dismiss call for the old text never runs.
        data.statusBanner?.let {
            snackbarHostState.showSnackbar(message = it)
            model.dismissStatusBanner()
        }
    }

    // Observed as state, so the bars, the selected tab and the floating button recompose after
    // every navigation. Before the back stack has an entry, the route falls back to dashboard,
    // which matches the NavHost start destination.
    val backStackEntry by controller.currentBackStackEntryAsState()
    val destinationRoute = backStackEntry?.destination?.route ?: ROUTE_DASHBOARD

    // Bottom tab index check route matching
    val activeTopScreen = topDestinations.find { it.route == destinationRoute }

    // The one entry into add-transaction for four cases: new entry, receipt scan, editing an
    // existing transaction, and a loan-linked entry. The non-receipt cases clear the model's
    // receipt scan draft, because the add screen is handed data.receiptScanDraft and would
    // otherwise see an earlier scan. launchSingleTop keeps a repeated tap from stacking a second
    // copy of the route.
    val openAddTransaction: (Boolean, TransactionEntity?, String?, ExpenseCategory?) -> Unit = { receipt, editing, loanTitle, loanCat ->
        addReceiptMode = receipt
        addEditTransaction = editing
        addLinkedLoanTitle = loanTitle
        addLinkedLoanCategory = loanCat
        if (!receipt) model.clearReceiptScanDraft()
        controller.navigate(ROUTE_ADD_TRANSACTION) {
            launchSingleTop = true
        }
    }

    // maxWidth comes from this box's constraints, not from the whole screen. A 411dp-wide phone in
    // portrait gets the bottom bar, and an 840dp-wide window gets the rail.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val useRail = maxWidth >= 600.dp

        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Navigation Rail on Tablets/Unfolded layouts
            if (useRail && activeTopScreen != null) {
                // The rail comes first in the Row and takes its own width, and the Scaffold's
                // weight(1f) takes the rest. The inset padding keeps the rail items clear of the
                // system navigation bar.
                NavigationRail(
                    modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars)
                ) {
                    topDestinations.forEach { dest ->
                        val isSelected = destinationRoute == dest.route
                        val label = stringResource(dest.labelRes)
                        NavigationRailItem(
                            selected = isSelected,
                            onClick = {
                                controller.navigate(dest.route) {
                                    // Popping up to the start destination with saveState, then
                                    // navigating with restoreState, gives each tab its own back
                                    // stack: leaving a tab saves its stack and coming back
                                    // restores it. launchSingleTop stops a repeated tap on the
                                    // current tab from adding a duplicate entry. The bottom bar
                                    // and the dashboard shortcuts repeat these same three options.
                                    popUpTo(controller.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(
                                    imageVector = if (isSelected) dest.selectedIcon else dest.unselectedIcon,
                                    contentDescription = label
                                )
                            },
                            label = { Text(label) }
                        )
                    }
                }
            }

            // Content switcher scaffolding
            Scaffold(
                modifier = Modifier.weight(1f),
                bottomBar = {
                    if (!useRail && activeTopScreen != null) {
                        // The bottom bar appears only in narrow layouts and only on a top-level
                        // route. On add-transaction the Scaffold has no bottom bar, so the form
                        // gets the full height.
                        NavigationBar(
                            windowInsets = WindowInsets.navigationBars
                        ) {
                            topDestinations.forEach { dest ->
                                val isSelected = destinationRoute == dest.route
                                val label = stringResource(dest.labelRes)
                                // Labels always show, and a long label may wrap to two lines in an
                                // 11sp font before it is cut with an ellipsis, so five tabs fit a
                                // phone width.
                                NavigationBarItem(
                                    selected = isSelected,
                                    onClick = {
                                        controller.navigate(dest.route) {
                                            popUpTo(controller.graph.findStartDestination().id) {
                                                saveState = true
                                            }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    },
                                    modifier = Modifier.testTag("nav_${dest.route}"),
                                    icon = {
                                        Icon(
                                            imageVector = if (isSelected) dest.selectedIcon else dest.unselectedIcon,
                                            contentDescription = label
                                        )
                                    },
                                    label = {
                                        Text(
                                            text = label,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.labelSmall.copy(
                                                fontSize = 11.sp,
                                                lineHeight = 13.sp
                                            )
                                        )
                                    },
                                    alwaysShowLabel = true
                                )
                            }
                        }
                    }
                },
                snackbarHost = { SnackbarHost(snackbarHostState) },
                floatingActionButton = {
                    if (activeTopScreen != null && (destinationRoute == ROUTE_DASHBOARD || destinationRoute == ROUTE_LEDGER)) {
                        // Shown only on the dashboard and ledger routes. Both are in
                        // topDestinations, so the non-null check on activeTopScreen always holds
                        // here. The button opens a blank manual entry, and that also clears any
                        // receipt draft.
                        FloatingActionButton(
                            onClick = {
                                openAddTransaction(false, null, null, null)
                            },
                            modifier = Modifier.testTag("fab_add_transaction"),
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        ) {
                            Icon(imageVector = Icons.Rounded.Add, contentDescription = null)
                        }
                    }
                }
            ) { padding ->
                NavHost(
                    navController = controller,
                    startDestination = ROUTE_DASHBOARD,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                ) {
                    // The dashboard's shortcuts to the bills, ledger, income and insights tabs use
                    // the same tab navigation options, so the dashboard's own stack is saved and
                    // restored. Each prompt is set before navigate is called, so the target
                    // screen's first composition already sees it.
                    composable(ROUTE_DASHBOARD) {
                        DashboardScreen(
                            data = data,
                            onSetForecastHorizon = { model.setForecastHorizon(it) },
                            onSetCustomForecastDate = { model.setCustomForecastDate(it) },
                            onQuickExpense = { openAddTransaction(false, null, null, null) },
                            onQuickReceipt = { openAddTransaction(true, null, null, null) },
                            onQuickBill = {
                                addRecurringPrompt = true
                                controller.navigate(ROUTE_BILLS) {
                                    popUpTo(controller.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            onQuickExport = { showExportSheet = true },
                            onQuickSettings = { showAccountSheet = true },
                            onQuickLock = { model.lockAppNow() },
                            onMarkBillPaid = { bill -> model.markBillPaid(bill) },
                            onNavigateLedger = { 
                                controller.navigate(ROUTE_LEDGER) {
                                    popUpTo(controller.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            onEditTransaction = { tx -> openAddTransaction(false, tx, null, null) },
                            onAddTransactionForLoan = { title, cat -> openAddTransaction(false, null, title, cat) },
                            onAddRecurringPrompt = {
                                addRecurringPrompt = true
                                controller.navigate(ROUTE_BILLS) {
                                    popUpTo(controller.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            onAddIncomePrompt = {
                                addIncomePrompt = true
                                controller.navigate(ROUTE_INCOME) {
                                    popUpTo(controller.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            onAddGoalPrompt = {
                                addGoalPromptToken++
                                controller.navigate(ROUTE_INSIGHTS) {
                                    popUpTo(controller.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        )
                    }

                    // Editing from the ledger reuses openAddTransaction with the chosen
                    // transaction. Deleting passes only the id to the model.
                    composable(ROUTE_LEDGER) {
                        LedgerScreen(
                            data = data,
                            onEditTransaction = { tx -> openAddTransaction(false, tx, null, null) },
                            onDeleteTransaction = { txId -> model.deleteTransaction(txId) }
                        )
                    }

                    // isAddingDraft mirrors addRecurringPrompt, which both the quick-bill and the
                    // recurring-prompt dashboard actions set. onClearAddingDraft is the only way
                    // it becomes false again.
                    composable(ROUTE_BILLS) {
                        BillsScreen(
                            data = data,
                            isAddingDraft = addRecurringPrompt,
                            onClearAddingDraft = { addRecurringPrompt = false },
                            onSaveRecurringBill = { id, name, cents, streamType, category, freq, nextDue, reminderDays, autoPay, isActive, loanId, payee ->
                                model.saveRecurringBill(id, name, cents, streamType, category, freq, nextDue, reminderDays, autoPay, isActive, loanId, payee)
                            },
                            onMarkPaid = { bill -> model.markBillPaid(bill) },
                            onToggleActive = { bill -> model.toggleBillActive(bill) },
                            onDeleteBill = { id -> model.deleteRecurringBill(id) },
                            onToggleNotifications = { model.setNotificationsEnabled(it) },
                            onTestNotification = { model.triggerTestBillNotification() }
                        )
                    }

                    // Income streams are saved through the same saveRecurringBill as bills. The
                    // only difference is the loan id, passed here as a fixed null. Logging income
                    // received uses markBillPaid, just as paying a bill does.
                    composable(ROUTE_INCOME) {
                        IncomeScreen(
                            uiData = data,
                            openAddDialogImmediately = addIncomePrompt,
                            onConsumedOpenAddDialog = { addIncomePrompt = false },
                            onSaveIncome = { id, name, cents, streamType, category, freq, nextDue, reminderDays, autoPay, isActive, payee ->
                                model.saveRecurringBill(id, name, cents, streamType, category, freq, nextDue, reminderDays, autoPay, isActive, null, payee)
                            },
                            onLogIncomeReceived = { bill -> model.markBillPaid(bill) },
                            onToggleIncomeActive = { bill -> model.toggleBillActive(bill) },
                            onDeleteIncome = { id -> model.deleteRecurringBill(id) }
                        )
                    }

                    // Goals, budgets, loans and the export sheet all hang off this one screen.
                    // refreshToken carries the counter that the dashboard's add-goal action
                    // increments.
                    composable(ROUTE_INSIGHTS) {
                        InsightsGoalsScreen(
                            data = data,
                            onSaveGoal = { id, title, target, saved, targetDay, monthly ->
                                model.saveGoal(id, title, target, saved, targetDay, monthly)
                            },
                            onContributeGoal = { goal, amount, realWithdraw ->
                                model.contributeToGoal(goal, amount, realWithdraw)
                            },
                            onDeleteGoal = { id -> model.deleteGoal(id) },
                            onSetBudgetLimit = { cat, cents -> model.setCategoryBudget(cat, cents) },
                            onShowExportSheet = { showExportSheet = true },
                            onSaveLoan = { id, title, lender, balance, payment, cat, createBill, nextDue, autoPay, createdAt ->
                                model.saveLoan(id, title, lender, balance, payment, cat, createBill, nextDue, autoPay, createdAt)
                            },
                            onMakeLoanPayment = { loan, paid -> model.logLoanPayment(loan, paid) },
                            onDeleteLoan = { id -> model.deleteLoan(id) },
                            refreshToken = addGoalPromptToken
                        )
                    }

                    // Prefill comes from the local state set by openAddTransaction. The scan
                    // draft, the scanning flag and the loan list come from the model's data, so a
                    // finished scan reaches this screen on a later recomposition. A null id from
                    // the screen is turned into 0L before saveTransaction is called, and back
                    // simply pops this route.
                    composable(ROUTE_ADD_TRANSACTION) {
                        AddTransactionScreen(
                            isScanMode = addReceiptMode,
                            existingTransaction = addEditTransaction,
                            receiptScanDraft = data.receiptScanDraft,
                            isScanning = data.isScanningReceipt,
                            loans = data.loans,
                            onScanReceiptBitmap = { bitmap, imageUri -> model.processReceiptImage(bitmap, imageUri) },
                            onClearScanDraft = { model.clearReceiptScanDraft() },
                            onSaveTransaction = { id, name, cents, txType, cat, date, notes, imgUri, linkedId, merch -> 
                                model.saveTransaction(id ?: 0L, name, cents, txType, cat, date, notes, imgUri, linkedId, merch) 
                            },
                            onBack = { controller.popBackStack() },
                            initialTitle = addLinkedLoanTitle,
                            initialCategory = addLinkedLoanCategory
                        )
                    }
                }
            }
        }
    }

    // Sub-panels displayed over nav view
    if (showExportSheet) {
        // Both export actions close the sheet first, then generate the report in the composition's
        // coroutine scope. That scope is cancelled when MainReadyScaffold leaves composition,
        // which also cancels any generation still running.
        ExportReportSheet(
            onDismiss = { showExportSheet = false },
            onShare = { format, range ->
                showExportSheet = false
                coroutineScope.launch {
                    // The context is the one captured from LocalContext when this scaffold
                    // composed, and it is what the share chooser is started from.
                    shareReport(model, format, range, context)
                }
            },
            onProceedSave = { format, range ->
                showExportSheet = false
                coroutineScope.launch {
                    // The file is stored before the picker launches because the launcher callback
                    // reads it back from this state when the user picks a destination. The file
                    // name is only the suggested title. CreateDocument uses a wildcard MIME type,
                    // so the chosen format is shown to the user only through the file name.
                    saveReport(model, format, range, createDocumentLauncher, pendingReportFile)
                }
            }
        )
    }

    // The sheet gets the account and the current checking balance from the same snapshot the
    // screens use. Every action is forwarded to the model unchanged, and only dismissing it closes
    // the sheet.
    if (showAccountSheet) {
        AccountSettingsSheet(
            currentAccount = data.snapshot.account,
            currentBalanceCents = data.snapshot.currentCheckingBalanceCents,
            onDismiss = { showAccountSheet = false },
            onSaveAccount = { name, bal, inc, incomeFreq, budget -> model.updateCheckingAccount(name, bal, inc, incomeFreq, budget) },
            onSetPasscode = { pin -> model.enablePasscode(pin) },
            onDisablePasscode = { model.disablePasscode() },
            onLockApp = { model.lockAppNow() },
            onToggleNotifications = { model.setNotificationsEnabled(it) },
            onResetStorage = { model.resetAllData() }
        )
    }
}

/**
 * Suspends while the view model builds the file. The picker opens only after the file is stored in
 * the pending state, and it is given the file name as its suggested title. When generation returns
 * null, nothing is stored, no picker opens, and a failure status is posted to the model instead.
 */
private suspend fun saveReport(
    viewModel: FinanceViewModel,
    format: ReportFormat,
    range: ReportRange,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    pendingSaveReportFile: MutableState<File?>
) {
    val file = viewModel.generateReportFile(format, range)
    if (file != null) {
        pendingSaveReportFile.value = file
        launcher.launch(file.name)
    } else {
        viewModel.postStatus("Failed to generate report")
    }
}

/**
 * Builds a fresh file on each call, independent of any pending save file. The chooser's MIME type
 * and title both come from the selected format: a format whose label is X is shared under the
 * title "Share X". A null file posts the same failure status as the save path.
 */
private suspend fun shareReport(
    viewModel: FinanceViewModel,
    format: ReportFormat,
    range: ReportRange,
    context: Context
) {
    val file = viewModel.generateReportFile(format, range)
    if (file != null) {
        ReportExporter.shareFile(
            context = context,
            file = file,
            mimeType = format.mimeType,
            chooserTitle = "Share ${format.label}"
        )
    } else {
        viewModel.postStatus("Failed to generate report")
    }
}
