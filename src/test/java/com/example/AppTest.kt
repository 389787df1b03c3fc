package com.example

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.example.data.local.FinanceDatabase
import com.example.data.repository.AccountPreferencesRepository
import com.example.data.repository.FinanceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Every test starts from a fresh install: the process-wide singletons of the previous test
 * (Robolectric keeps static state between tests) are dropped, so each test gets its own files, and
 * the app's start-up provider runs as it does on a device (Robolectric creates providers lazily),
 * which starts WorkManager.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun dropSingletons() {
        // The previous test's WorkManager may still run the reminder worker, which would reopen the
        // database and the preferences on that test's files: stop it, and open both here at once.
        WorkManagerImpl.getInstance()?.cancelAllWork()
        FinanceDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as FinanceDatabase?)?.close()
            set(null, null)
        }
        val holder = Class.forName("com.example.data.repository.AccountPreferencesRepositoryKt")
        val delegate = holder.getDeclaredField("accountDataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // The view-model factory keeps the first test's Application and FileProvider its roots.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        repository()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.androidx-startup")
    }

    /** The repository as the view model builds it, over the app's own database and preferences. */
    protected fun repository() =
        FinanceRepository(FinanceDatabase.getInstance(app).financeDao(), AccountPreferencesRepository(app))

    protected fun <T> seed(block: suspend FinanceRepository.() -> T): T = runBlocking { repository().block() }

    protected fun <T> Flow<T>.now(): T = runBlocking { first() }

    /** Runs the main looper until the state flow's value passes [predicate] (collecting it meanwhile). */
    protected fun <T> StateFlow<T>.await(timeoutMs: Long = 10_000, predicate: (T) -> Boolean): T {
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { collect {} }
        try {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                val current = value
                if (predicate(current)) return current
                check(System.currentTimeMillis() < deadline) { "timed out; last value: $current" }
                Thread.sleep(10)
            }
        } finally {
            collector.cancel()
        }
    }
}

/** Starts MainActivity (after any seeding) and finds what the screens show. */
abstract class AppUiTest : AppTest() {
    @get:Rule
    val compose: ComposeTestRule = createEmptyComposeRule()

    protected fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Waits for the app's work: the view model's coroutines resume on the main looper, which only idling runs. */
    protected fun eventually(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    protected fun waitForTag(tag: String, present: Boolean = true, timeoutMs: Long = 10_000) =
        eventually(timeoutMs) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() == present }

    protected fun waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 10_000) = eventually(timeoutMs) {
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Fails unless [text] is laid out on one line, as a label that its row squeezes is not. */
    protected fun assertOnOneLine(text: String) {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(1, layouts.single().lineCount)
    }
}
