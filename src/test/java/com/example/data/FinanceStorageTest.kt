/*
 * Checks the repository against a real database file and the preferences store, with each test
 * starting from the fresh install that AppTest sets up. The tests cover read-back after reopening,
 * auto-pay catch-up, zero amounts, and upgrading schema versions 1 and 2 to 3. Data is seeded
 * through the repository, and the tests read it back through its flows with now().
 */
package com.example.data

import android.database.sqlite.SQLiteDatabase
import com.example.AppTest
import com.example.data.local.FinanceDatabase
import com.example.data.local.FinancialGoalEntity
import com.example.data.local.LoanEntity
import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.util.AppDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FinanceStorageTest : AppTest() {

    @Test
    fun savedRowsAndSettingsReadBackThroughTheFlowsAfterARestart() {
        // All dates are relative to today, so the due-date arithmetic holds on any day the test
        // runs.
        val today = AppDate.todayEpochDay()
        seed {
            saveCheckingAccount(CheckingAccount(accountName = "House", startingBalanceCents = 50_000L, isOnboarded = true))
            saveTransaction(TransactionEntity(title = "Rent", amountCents = 120_000L, type = TransactionType.EXPENSE,
                category = ExpenseCategory.RENT_HOUSING, dateEpochDay = today, receiptUri = "content://r/1", payee = "Landlord"))
            saveRecurringBill(RecurringBillEntity(name = "Water", amountCents = 3_000L, type = TransactionType.EXPENSE,
                category = ExpenseCategory.UTILITIES, frequency = RecurrenceFrequency.MONTHLY, nextDueEpochDay = today + 5))
            saveGoal(FinancialGoalEntity(title = "Trip", targetAmountCents = 90_000L, targetEpochDay = today + 90, iconKey = "flight"))
            upsertCategoryBudget(ExpenseCategory.GROCERIES, 40_000L)
            // A second budget for the same category replaces the first, so one row with 45_000 is
            // read back later.
            upsertCategoryBudget(ExpenseCategory.GROCERIES, 45_000L)
            saveLoan(LoanEntity(name = "Car", lender = "Bank", startingBalanceCents = 900_000L, monthlyPaymentCents = 30_000L))
            // The passcode set here shows up on the checking account as isPasscodeEnabled.
            // verifyPasscode later checks it against this PIN.
            setPasscode("4321")
        }
        // As after a restart, the database is closed and opened again: the rows come back from its file.
        FinanceDatabase.getInstance(app).close()
        // Clearing the stored instance makes getInstance open a new database from the file,
        // instead of handing back the one just closed.
        FinanceDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val repo = repository()
        assertEquals("House", repo.checkingAccount.now().accountName)
        assertTrue(repo.checkingAccount.now().isPasscodeEnabled)
        val tx = repo.transactions.now().single()
        assertEquals(listOf("Rent", "content://r/1", "Landlord"), listOf(tx.title, tx.receiptUri, tx.payee))
        assertEquals(RecurrenceFrequency.MONTHLY, repo.recurringBills.now().single().frequency)
        assertEquals("flight", repo.goals.now().single().iconKey)
        assertEquals(45_000L, repo.categoryBudgets.now().single().monthlyLimitCents)
        assertEquals("Bank", repo.loans.now().single().lender)
        // The right PIN verifies and a wrong one does not. After disablePasscode, even the old PIN
        // fails.
        assertTrue(seed { verifyPasscode("4321") })
        assertFalse(seed { verifyPasscode("1234") })
        seed { disablePasscode() }
        assertFalse(seed { verifyPasscode("4321") })
    }

    @Test
    fun autoPayCatchesUpEachMissedCycleOnItsOwnDayAndAdvancesTheDueDate() {
        val today = AppDate.todayEpochDay()
        seed {
            // A weekly auto-pay bill first due on today-20 has cycles on today-20, today-13 and
            // today-6, all on or before today. The next cycle falls on today+1, so exactly three
            // payments are due.
            saveRecurringBill(RecurringBillEntity(name = "Gym", amountCents = 1_000L, type = TransactionType.EXPENSE,
                category = ExpenseCategory.HEALTH, frequency = RecurrenceFrequency.WEEKLY, nextDueEpochDay = today - 20, autoPay = true))
            // This bill is overdue but has no autoPay, so it must be left untouched.
            saveRecurringBill(RecurringBillEntity(name = "Manual", amountCents = 500L, type = TransactionType.EXPENSE,
                category = ExpenseCategory.OTHER, frequency = RecurrenceFrequency.WEEKLY, nextDueEpochDay = today - 1))
        }
        // The second run finds nothing, because the first run already moved the due date past
        // today.
        assertEquals(3, seed { processDueAutoPayItems() })
        assertEquals(0, seed { processDueAutoPayItems() })
        val repo = repository()
        // Each payment is dated on its own cycle day, and the list is read newest first.
        assertEquals(listOf(today - 6, today - 13, today - 20), repo.transactions.now().map { it.dateEpochDay })
        assertTrue(repo.transactions.now().all { it.isFromRecurring && it.title == "Gym" })
        val gym = repo.recurringBills.now().first { it.name == "Gym" }
        // today-20 plus three weeks gives today+1. The last cycle paid, today-6, becomes
        // lastPaidEpochDay.
        assertEquals(today + 1, gym.nextDueEpochDay)
        assertEquals(today - 6, gym.lastPaidEpochDay)
        // The manual bill keeps its original due date.
        assertEquals(today - 1, repo.recurringBills.now().first { it.name == "Manual" }.nextDueEpochDay)
    }

    @Test
    fun zeroContributionsAndPaymentsChangeNothing() {
        // Seeds a goal that already holds 100 cents, so a change made by a zero contribution would
        // show up.
        seed { saveGoal(FinancialGoalEntity(title = "Fund", targetAmountCents = 10_000L, currentSavedCents = 100L, targetEpochDay = 0L)) }
        val goal = repository().goals.now().single()
        seed {
            // Neither the zero contribution with deduction nor the zero loan payment may add a
            // transaction or change the saved amount.
            contributeToGoal(goal, 0L, alsoDeductFromChecking = true)
            logLoanPayment(LoanEntity(id = 1, name = "Car", startingBalanceCents = 10_000L), 0L)
        }
        assertEquals(100L, repository().goals.now().single().currentSavedCents)
        assertTrue(repository().transactions.now().isEmpty())
    }

    @Test
    fun versionOneAndTwoDatabasesUpgradeToVersionThree() {
        // For each old version, the test resets to a fresh install and writes an old-schema file
        // by hand before the app opens it.
        for (version in 1..2) {
            dropSingletons()
            // This file name must match the one the database class opens, or the hand-built file
            // would be ignored.
            val file = app.getDatabasePath("ledgerflow_local.db")
            file.parentFile!!.mkdirs()
            file.delete()
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                val loanId = if (version == 2) ",`loanId` INTEGER DEFAULT NULL" else ""
                db.execSQL("CREATE TABLE `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `amountCents` INTEGER NOT NULL, `type` TEXT NOT NULL, `category` TEXT NOT NULL, `dateEpochDay` INTEGER NOT NULL, `notes` TEXT NOT NULL, `receiptUri` TEXT, `isFromRecurring` INTEGER NOT NULL, `createdAtMillis` INTEGER NOT NULL$loanId)")
                db.execSQL("CREATE TABLE `recurring_bills` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `amountCents` INTEGER NOT NULL, `type` TEXT NOT NULL, `category` TEXT NOT NULL, `frequency` TEXT NOT NULL, `nextDueEpochDay` INTEGER NOT NULL, `reminderDaysBefore` INTEGER NOT NULL, `autoPay` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `lastPaidEpochDay` INTEGER$loanId)")
                db.execSQL("CREATE TABLE `category_budgets` (`category` TEXT PRIMARY KEY NOT NULL, `monthlyLimitCents` INTEGER NOT NULL)")
                db.execSQL("CREATE TABLE `financial_goals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `targetAmountCents` INTEGER NOT NULL, `currentSavedCents` INTEGER NOT NULL, `targetEpochDay` INTEGER NOT NULL, `monthlyContributionCents` INTEGER NOT NULL, `iconKey` TEXT NOT NULL)")
                if (version == 2) {
                    db.execSQL("CREATE TABLE `loans` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `lender` TEXT NOT NULL, `startingBalanceCents` INTEGER NOT NULL, `monthlyPaymentCents` INTEGER NOT NULL, `category` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `createdAtEpochDay` INTEGER NOT NULL)")
                }
                // The old row is inserted without a payee column, because neither old schema has
                // one.
                db.execSQL("INSERT INTO transactions (title, amountCents, type, category, dateEpochDay, notes, isFromRecurring, createdAtMillis) VALUES ('Old', 700, 'EXPENSE', 'OTHER', 1, '', 0, 0)")
                // Sets the file's user version, so opening it through the app's database runs the
                // upgrade from this version.
                db.version = version
            }
            // Reading through the repository opens the file and upgrades it. The old row must
            // survive with an empty payee and a null loanId.
            val old = repository().transactions.now().single()
            assertEquals(listOf("Old", ""), listOf(old.title, old.payee))
            assertNull(old.loanId)
            // Saving a loan shows the loans table works after the upgrade. For a version 1 file,
            // that table did not exist before.
            seed { saveLoan(LoanEntity(name = "Car", startingBalanceCents = 1L)) }
            assertEquals(3, FinanceDatabase.getInstance(app).openHelper.readableDatabase.version)
        }
    }
}
