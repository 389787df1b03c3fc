/*
 * Declares the Room reads and writes for transactions, recurring bills, category budgets,
 * financial goals and loans, with Room generating the implementation. The Flow-returning reads
 * re-emit whenever their table changes, so writes made through the suspend methods reach observers
 * without a manual refresh. Inserts abort on a primary key conflict, while category budget writes
 * replace, which makes them upserts keyed by category.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FinanceDao {

    // ── Transactions ───────────────────────────────────────────────────────────

    @Query("SELECT * FROM transactions ORDER BY epochDay DESC, id DESC")
    fun observeAllTransactions(): Flow<List<TransactionEntity>>

    /**
     * Returns the new row id, and ABORT makes a duplicate primary key throw instead of overwriting
     * the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertTransaction(transaction: TransactionEntity): Long

    /**
     * Room runs a list insert in one transaction, so a single conflicting row rolls back the whole
     * batch.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertTransactions(transactions: List<TransactionEntity>)

    /**
     * Deleting an id that is not present changes nothing and raises no error.
     */
    @Query("DELETE FROM transactions WHERE id = :id")
    suspend fun deleteTransactionById(id: Long)

    /**
     * Matches the row by primary key; if no row has that id, nothing is written, and REPLACE
     * applies only when the update hits a constraint.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateTransaction(transaction: TransactionEntity)

    /**
     * Each deleteAll method clears one table in its own statement, so clearing every table takes
     * one call per table, made by the caller.
     */
    @Query("DELETE FROM transactions")
    suspend fun deleteAllTransactions()

    // ── Recurring Bills ────────────────────────────────────────────────────────

    @Query("SELECT * FROM recurring_bills WHERE isActive = 1")
    suspend fun getActiveRecurringBillsOnce(): List<RecurringBillEntity>

    /**
     * A bill due on day 3 lists before one due on day 28, and the list includes inactive bills as
     * well.
     */
    @Query("SELECT * FROM recurring_bills ORDER BY dayOfMonth ASC")
    fun observeAllRecurringBills(): Flow<List<RecurringBillEntity>>

    /**
     * Returns the generated id, which the caller needs in order to refer to the new bill later.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRecurringBill(bill: RecurringBillEntity): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRecurringBills(bills: List<RecurringBillEntity>)

    @Query("DELETE FROM recurring_bills WHERE id = :id")
    suspend fun deleteRecurringBillById(id: Long)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateRecurringBill(bill: RecurringBillEntity)

    @Query("DELETE FROM recurring_bills")
    suspend fun deleteAllRecurringBills()

    // ── Category Budgets ───────────────────────────────────────────────────────

    @Query("SELECT * FROM category_budgets")
    fun observeCategoryBudgets(): Flow<List<CategoryBudgetEntity>>

    /**
     * REPLACE removes any row with the same category before inserting, so saving a new limit for a
     * category that has one overwrites it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategoryBudget(budget: CategoryBudgetEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategoryBudgets(budgets: List<CategoryBudgetEntity>)

    @Query("DELETE FROM category_budgets")
    suspend fun deleteAllCategoryBudgets()

    // ── Financial Goals ────────────────────────────────────────────────────────

    @Query("SELECT * FROM financial_goals ORDER BY targetDateEpochDay ASC, id DESC")
    fun observeAllGoals(): Flow<List<FinancialGoalEntity>>

    /**
     * Returns the generated id, and a duplicate id throws because of ABORT.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertGoal(goal: FinancialGoalEntity): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertGoals(goals: List<FinancialGoalEntity>)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateGoal(goal: FinancialGoalEntity)

    @Query("DELETE FROM financial_goals WHERE id = :id")
    suspend fun deleteGoalById(id: Long)

    @Query("DELETE FROM financial_goals")
    suspend fun deleteAllGoals()

    // ── Loans ──────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM loans ORDER BY id DESC")
    fun observeAllLoans(): Flow<List<LoanEntity>>

    /**
     * Returns the generated id of the new loan, and a duplicate id throws instead of replacing.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertLoan(loan: LoanEntity): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertLoans(loans: List<LoanEntity>)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateLoan(loan: LoanEntity)

    @Query("DELETE FROM loans WHERE id = :id")
    suspend fun deleteLoanById(id: Long)

    /**
     * Removes every loan row; AUTOINCREMENT on the loans id keeps SQLite from handing out the
     * cleared ids again.
     */
    @Query("DELETE FROM loans")
    suspend fun deleteAllLoans()
}
