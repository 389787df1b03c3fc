/*
 * Stores and reads finance records (transactions, recurring bills, savings goals, per-category
 * budgets and loans) in a Room-managed SQLite database, implementing FinanceDao. Writes go through
 * insert and update adapters built once in init. Each adapter binds entity fields to positional
 * SQL parameters, turning enums into text through one shared FinanceTypeConverters instance and
 * booleans into 1 or 0. Every suspending method runs its statement on a connection from
 * performSuspending. Each observe method wraps a SELECT in createFlow keyed on one table, so a new
 * list is emitted after writes to that table. Reads rebuild entities with the same converters, so
 * the text a from* function writes must be accepted by the matching to* function.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements FinanceDao on top of the RoomDatabase passed to the constructor; that database is the
 * only state the methods share besides the converters and the adapters.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class FinanceDao_Impl(
  __db: RoomDatabase,
) : FinanceDao {
  /**
   * The database handed to every performSuspending and createFlow call. It is assigned in init
   * because the constructor parameter has the same name and is not declared as a property.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance is built here and used by every adapter and row mapper. It is created
   * by this class rather than supplied from outside, which matches getRequiredConverters returning
   * an empty list.
   */
  private val __financeTypeConverters: FinanceTypeConverters = FinanceTypeConverters()

  /**
   * The insert adapters all use INSERT OR REPLACE, so a row that clashes with an existing key or
   * unique constraint is removed and the new row takes its place instead of the insert failing.
   */
  private val __insertAdapterOfTransactionEntity: EntityInsertAdapter<TransactionEntity>

  private val __insertAdapterOfRecurringBillEntity: EntityInsertAdapter<RecurringBillEntity>

  private val __insertAdapterOfFinancialGoalEntity: EntityInsertAdapter<FinancialGoalEntity>

  /**
   * Category budgets have only an insert adapter. Because that insert replaces on conflict, it
   * serves as both create and overwrite, and no update adapter exists for budgets.
   */
  private val __insertAdapterOfCategoryBudgetEntity: EntityInsertAdapter<CategoryBudgetEntity>

  private val __insertAdapterOfLoanEntity: EntityInsertAdapter<LoanEntity>

  /**
   * The update adapters match rows by id with UPDATE OR ABORT. A constraint violation aborts the
   * statement, while an id with no matching row changes nothing and raises no error.
   */
  private val __updateAdapterOfTransactionEntity: EntityDeleteOrUpdateAdapter<TransactionEntity>

  private val __updateAdapterOfRecurringBillEntity: EntityDeleteOrUpdateAdapter<RecurringBillEntity>

  private val __updateAdapterOfFinancialGoalEntity: EntityDeleteOrUpdateAdapter<FinancialGoalEntity>

  private val __updateAdapterOfLoanEntity: EntityDeleteOrUpdateAdapter<LoanEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTransactionEntity = object : EntityInsertAdapter<TransactionEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite picks the key. For example, id 0 becomes
      // a new row with a fresh id, while id 7 writes row 7 and replaces any existing row 7.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `transactions` (`id`,`title`,`amountCents`,`type`,`category`,`dateEpochDay`,`notes`,`receiptUri`,`isFromRecurring`,`loanId`,`createdAtMillis`,`payee`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 12 must follow the column order in createQuery above. Adding or
      // reordering a column means changing both places together.
      public override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.amountCents)
        // Enums are stored as text from the converter. The read paths below must turn that text
        // back with toTransactionType, so the two functions have to stay in step.
        val _tmp: String = __financeTypeConverters.fromTransactionType(entity.type)
        statement.bindText(4, _tmp)
        val _tmp_1: String = __financeTypeConverters.fromExpenseCategory(entity.category)
        statement.bindText(5, _tmp_1)
        statement.bindLong(6, entity.dateEpochDay)
        statement.bindText(7, entity.notes)
        // bindText takes a non-null String, so a missing receipt is written as SQL NULL
        // explicitly. The readers test isNull before reading it back.
        val _tmpReceiptUri: String? = entity.receiptUri
        if (_tmpReceiptUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpReceiptUri)
        }
        // SQLite has no boolean type, so the flag is stored as the integer 1 or 0. The readers
        // treat any non-zero value as true.
        val _tmp_2: Int = if (entity.isFromRecurring) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
        // A transaction with no linked loan stores NULL in loanId, not 0.
        val _tmpLoanId: Long? = entity.loanId
        if (_tmpLoanId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpLoanId)
        }
        statement.bindLong(11, entity.createdAtMillis)
        statement.bindText(12, entity.payee)
      }
    }
    this.__insertAdapterOfRecurringBillEntity = object : EntityInsertAdapter<RecurringBillEntity>() {
      // Works like the transaction insert with 13 parameters. An id of 0 again lets SQLite assign
      // a new key.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `recurring_bills` (`id`,`name`,`amountCents`,`type`,`category`,`frequency`,`nextDueEpochDay`,`reminderDaysBefore`,`autoPay`,`isActive`,`lastPaidEpochDay`,`loanId`,`payee`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: RecurringBillEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.amountCents)
        val _tmp: String = __financeTypeConverters.fromTransactionType(entity.type)
        statement.bindText(4, _tmp)
        val _tmp_1: String = __financeTypeConverters.fromExpenseCategory(entity.category)
        statement.bindText(5, _tmp_1)
        // The recurrence frequency is stored as converter text in the same way as type and
        // category.
        val _tmp_2: String = __financeTypeConverters.fromRecurrenceFrequency(entity.frequency)
        statement.bindText(6, _tmp_2)
        statement.bindLong(7, entity.nextDueEpochDay)
        // reminderDaysBefore is an Int, widened to Long for binding. The readers narrow it back
        // with toInt().
        statement.bindLong(8, entity.reminderDaysBefore.toLong())
        // autoPay and isActive are each stored as 1 or 0. getActiveRecurringBillsOnce filters on
        // isActive = 1, which matches the value written here for true.
        val _tmp_3: Int = if (entity.autoPay) 1 else 0
        statement.bindLong(9, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isActive) 1 else 0
        statement.bindLong(10, _tmp_4.toLong())
        // A null lastPaidEpochDay is stored as SQL NULL. The readers return it as null again
        // instead of 0.
        val _tmpLastPaidEpochDay: Long? = entity.lastPaidEpochDay
        if (_tmpLastPaidEpochDay == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastPaidEpochDay)
        }
        val _tmpLoanId: Long? = entity.loanId
        if (_tmpLoanId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLoanId)
        }
        statement.bindText(13, entity.payee)
      }
    }
    this.__insertAdapterOfFinancialGoalEntity = object : EntityInsertAdapter<FinancialGoalEntity>() {
      // Goal amounts are whole cents in Long columns, so no rounding happens here. The only
      // non-numeric fields are the title and iconKey text.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `financial_goals` (`id`,`title`,`targetAmountCents`,`currentSavedCents`,`targetEpochDay`,`monthlyContributionCents`,`iconKey`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: FinancialGoalEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.targetAmountCents)
        statement.bindLong(4, entity.currentSavedCents)
        statement.bindLong(5, entity.targetEpochDay)
        statement.bindLong(6, entity.monthlyContributionCents)
        statement.bindText(7, entity.iconKey)
      }
    }
    this.__insertAdapterOfCategoryBudgetEntity = object : EntityInsertAdapter<CategoryBudgetEntity>() {
      // There is no nullif here: the category text is bound as given. Writing the same category
      // twice therefore replaces the earlier row only if the table declares category as a key or
      // unique column.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `category_budgets` (`category`,`monthlyLimitCents`) VALUES (?,?)"

      public override fun bind(statement: SQLiteStatement, entity: CategoryBudgetEntity) {
        // The category enum becomes text through the same converter the transaction and bill
        // adapters use, so a budget and a transaction in one category store identical strings.
        val _tmp: String = __financeTypeConverters.fromExpenseCategory(entity.category)
        statement.bindText(1, _tmp)
        statement.bindLong(2, entity.monthlyLimitCents)
      }
    }
    this.__insertAdapterOfLoanEntity = object : EntityInsertAdapter<LoanEntity>() {
      // Loans use the same id-0-means-new rule. The insert binds eight parameters, the last being
      // createdAtEpochDay.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `loans` (`id`,`name`,`lender`,`startingBalanceCents`,`monthlyPaymentCents`,`category`,`isActive`,`createdAtEpochDay`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: LoanEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.lender)
        statement.bindLong(4, entity.startingBalanceCents)
        statement.bindLong(5, entity.monthlyPaymentCents)
        val _tmp: String = __financeTypeConverters.fromExpenseCategory(entity.category)
        statement.bindText(6, _tmp)
        val _tmp_1: Int = if (entity.isActive) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.createdAtEpochDay)
      }
    }
    this.__updateAdapterOfTransactionEntity = object : EntityDeleteOrUpdateAdapter<TransactionEntity>() {
      // Sets every column, including id, and then matches on id. Parameter 13 binds the same id
      // again, so the key never changes through this path.
      public override fun createQuery(): String = "UPDATE OR ABORT `transactions` SET `id` = ?,`title` = ?,`amountCents` = ?,`type` = ?,`category` = ?,`dateEpochDay` = ?,`notes` = ?,`receiptUri` = ?,`isFromRecurring` = ?,`loanId` = ?,`createdAtMillis` = ?,`payee` = ? WHERE `id` = ?"

      public override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
        // Positions 1 to 12 mirror the insert adapter's binding exactly. Only the trailing WHERE
        // parameter differs.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.amountCents)
        val _tmp: String = __financeTypeConverters.fromTransactionType(entity.type)
        statement.bindText(4, _tmp)
        val _tmp_1: String = __financeTypeConverters.fromExpenseCategory(entity.category)
        statement.bindText(5, _tmp_1)
        statement.bindLong(6, entity.dateEpochDay)
        statement.bindText(7, entity.notes)
        val _tmpReceiptUri: String? = entity.receiptUri
        if (_tmpReceiptUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpReceiptUri)
        }
        val _tmp_2: Int = if (entity.isFromRecurring) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
        val _tmpLoanId: Long? = entity.loanId
        if (_tmpLoanId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpLoanId)
        }
        statement.bindLong(11, entity.createdAtMillis)
        statement.bindText(12, entity.payee)
        // The WHERE parameter. An entity whose id is not in the table, such as an unsaved one with
        // id 0, updates no row.
        statement.bindLong(13, entity.id)
      }
    }
    this.__updateAdapterOfRecurringBillEntity = object : EntityDeleteOrUpdateAdapter<RecurringBillEntity>() {
      // Uses the same pattern for recurring bills: 13 SET parameters followed by the id at
      // position 14 for the WHERE clause.
      public override fun createQuery(): String = "UPDATE OR ABORT `recurring_bills` SET `id` = ?,`name` = ?,`amountCents` = ?,`type` = ?,`category` = ?,`frequency` = ?,`nextDueEpochDay` = ?,`reminderDaysBefore` = ?,`autoPay` = ?,`isActive` = ?,`lastPaidEpochDay` = ?,`loanId` = ?,`payee` = ? WHERE `id` = ?"

      public override fun bind(statement: SQLiteStatement, entity: RecurringBillEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.amountCents)
        val _tmp: String = __financeTypeConverters.fromTransactionType(entity.type)
        statement.bindText(4, _tmp)
        val _tmp_1: String = __financeTypeConverters.fromExpenseCategory(entity.category)
        statement.bindText(5, _tmp_1)
        val _tmp_2: String = __financeTypeConverters.fromRecurrenceFrequency(entity.frequency)
        statement.bindText(6, _tmp_2)
        statement.bindLong(7, entity.nextDueEpochDay)
        statement.bindLong(8, entity.reminderDaysBefore.toLong())
        val _tmp_3: Int = if (entity.autoPay) 1 else 0
        statement.bindLong(9, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isActive) 1 else 0
        statement.bindLong(10, _tmp_4.toLong())
        val _tmpLastPaidEpochDay: Long? = entity.lastPaidEpochDay
        if (_tmpLastPaidEpochDay == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastPaidEpochDay)
        }
        val _tmpLoanId: Long? = entity.loanId
        if (_tmpLoanId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLoanId)
        }
        statement.bindText(13, entity.payee)
        // Rebinds the bill's id for the WHERE clause. It must equal position 1 so the row keeps
        // its key.
        statement.bindLong(14, entity.id)
      }
    }
    this.__updateAdapterOfFinancialGoalEntity = object : EntityDeleteOrUpdateAdapter<FinancialGoalEntity>() {
      // Updates goals by id with 7 SET parameters plus the WHERE id at position 8. Saved progress
      // changes, for example in currentSavedCents, go through here.
      public override fun createQuery(): String = "UPDATE OR ABORT `financial_goals` SET `id` = ?,`title` = ?,`targetAmountCents` = ?,`currentSavedCents` = ?,`targetEpochDay` = ?,`monthlyContributionCents` = ?,`iconKey` = ? WHERE `id` = ?"

      public override fun bind(statement: SQLiteStatement, entity: FinancialGoalEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.targetAmountCents)
        statement.bindLong(4, entity.currentSavedCents)
        statement.bindLong(5, entity.targetEpochDay)
        statement.bindLong(6, entity.monthlyContributionCents)
        statement.bindText(7, entity.iconKey)
        // The goal's id is bound a second time for the WHERE match.
        statement.bindLong(8, entity.id)
      }
    }
    this.__updateAdapterOfLoanEntity = object : EntityDeleteOrUpdateAdapter<LoanEntity>() {
      // Updates loans by id with 8 SET parameters and the WHERE id at position 9.
      public override fun createQuery(): String = "UPDATE OR ABORT `loans` SET `id` = ?,`name` = ?,`lender` = ?,`startingBalanceCents` = ?,`monthlyPaymentCents` = ?,`category` = ?,`isActive` = ?,`createdAtEpochDay` = ? WHERE `id` = ?"

      public override fun bind(statement: SQLiteStatement, entity: LoanEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.lender)
        statement.bindLong(4, entity.startingBalanceCents)
        statement.bindLong(5, entity.monthlyPaymentCents)
        val _tmp: String = __financeTypeConverters.fromExpenseCategory(entity.category)
        statement.bindText(6, _tmp)
        val _tmp_1: Int = if (entity.isActive) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.createdAtEpochDay)
        // The loan's id is bound again to pick the row to rewrite.
        statement.bindLong(9, entity.id)
      }
    }
  }

  /**
   * performSuspending is called with read-only false and transaction true, so the insert runs
   * inside a write transaction. The returned Long is the row id SQLite reports for the inserted or
   * replacing row, which is the new key when the entity's id was 0.
   */
  public override suspend fun insertTransaction(transaction: TransactionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTransactionEntity.insertAndReturnId(_connection, transaction)
    _result
  }

  /**
   * The whole list goes in within one transaction. If any row fails, the exception propagates and
   * the rows already written in this call roll back. No ids are returned.
   */
  public override suspend fun insertTransactions(transactions: List<TransactionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTransactionEntity.insert(_connection, transactions)
  }

  /**
   * Returns the row id of the stored bill. Callers can keep it to update or delete the bill later.
   */
  public override suspend fun insertRecurringBill(bill: RecurringBillEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRecurringBillEntity.insertAndReturnId(_connection, bill)
    _result
  }

  /**
   * Inserts all bills in one transaction, replacing any whose keys clash with existing rows.
   */
  public override suspend fun insertRecurringBills(bills: List<RecurringBillEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecurringBillEntity.insert(_connection, bills)
  }

  /**
   * Returns the row id of the stored goal, freshly assigned when the goal's id was 0.
   */
  public override suspend fun insertGoal(goal: FinancialGoalEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFinancialGoalEntity.insertAndReturnId(_connection, goal)
    _result
  }

  /**
   * Inserts all goals in one transaction. No ids are returned.
   */
  public override suspend fun insertGoals(goals: List<FinancialGoalEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFinancialGoalEntity.insert(_connection, goals)
  }

  /**
   * Uses the replacing insert, so this creates a budget or overwrites a clashing one. Unlike the
   * other single inserts, it returns no id.
   */
  public override suspend fun upsertCategoryBudget(budget: CategoryBudgetEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryBudgetEntity.insert(_connection, budget)
  }

  /**
   * Writes every budget in one transaction, with later entries replacing earlier clashing ones.
   */
  public override suspend fun upsertCategoryBudgets(budgets: List<CategoryBudgetEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryBudgetEntity.insert(_connection, budgets)
  }

  /**
   * Returns the row id of the stored loan. Transactions and bills can point at it through loanId.
   */
  public override suspend fun insertLoan(loan: LoanEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfLoanEntity.insertAndReturnId(_connection, loan)
    _result
  }

  /**
   * Inserts all loans in one transaction. No ids are returned.
   */
  public override suspend fun insertLoans(loans: List<LoanEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLoanEntity.insert(_connection, loans)
  }

  /**
   * Runs the id-matched update in a write transaction. The Unit return means callers are not told
   * whether any row matched.
   */
  public override suspend fun updateTransaction(transaction: TransactionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTransactionEntity.handle(_connection, transaction)
  }

  /**
   * Rewrites every column of the bill whose id matches. Nothing happens if no bill has that id.
   */
  public override suspend fun updateRecurringBill(bill: RecurringBillEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfRecurringBillEntity.handle(_connection, bill)
  }

  /**
   * Rewrites every column of the goal whose id matches.
   */
  public override suspend fun updateGoal(goal: FinancialGoalEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFinancialGoalEntity.handle(_connection, goal)
  }

  /**
   * Rewrites every column of the loan whose id matches.
   */
  public override suspend fun updateLoan(loan: LoanEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfLoanEntity.handle(_connection, loan)
  }

  /**
   * Emits the full transaction list, newest day first, and emits again after each write to
   * transactions. Ties on a day go to the later createdAtMillis: for two rows on day 19000 created
   * at 5 and 9, the one created at 9 comes first.
   */
  public override fun observeAllTransactions(): Flow<List<TransactionEntity>> {
    val _sql: String = "SELECT * FROM transactions ORDER BY dateEpochDay DESC, createdAtMillis DESC"
    // The createFlow arguments are the database, transaction false, and the table set to watch.
    // Only changes to transactions trigger a new query, so edits to loans do not refresh this
    // list.
    return createFlow(__db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even if a column lookup or a converter throws
      // partway through the rows.
      try {
        // Column positions are looked up by name once, before the row loop, and reused for every
        // row. A column missing from the result makes this throw instead of reading the wrong
        // field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDateEpochDay: Int = getColumnIndexOrThrow(_stmt, "dateEpochDay")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfReceiptUri: Int = getColumnIndexOrThrow(_stmt, "receiptUri")
        val _columnIndexOfIsFromRecurring: Int = getColumnIndexOrThrow(_stmt, "isFromRecurring")
        val _columnIndexOfLoanId: Int = getColumnIndexOrThrow(_stmt, "loanId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfPayee: Int = getColumnIndexOrThrow(_stmt, "payee")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one. An empty table
        // therefore yields an empty list, not null.
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAmountCents: Long
          _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          val _tmpType: TransactionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          // The stored text is turned back into the enum by the converter. How text it does not
          // recognise is handled depends on FinanceTypeConverters.
          _tmpType = __financeTypeConverters.toTransactionType(_tmp)
          val _tmpCategory: ExpenseCategory
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __financeTypeConverters.toExpenseCategory(_tmp_1)
          val _tmpDateEpochDay: Long
          _tmpDateEpochDay = _stmt.getLong(_columnIndexOfDateEpochDay)
          val _tmpNotes: String
          // Notes are read as non-null text, so the column is expected to hold a value on every
          // row.
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          // receiptUri is checked with isNull first, so a stored NULL becomes null rather than an
          // error or empty text.
          val _tmpReceiptUri: String?
          if (_stmt.isNull(_columnIndexOfReceiptUri)) {
            _tmpReceiptUri = null
          } else {
            _tmpReceiptUri = _stmt.getText(_columnIndexOfReceiptUri)
          }
          val _tmpIsFromRecurring: Boolean
          val _tmp_2: Int
          // Any non-zero stored value counts as true, so both 1 and a stray 2 read as true.
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFromRecurring).toInt()
          _tmpIsFromRecurring = _tmp_2 != 0
          // loanId is read as null when the column is NULL, mirroring how the insert writes a
          // missing link.
          val _tmpLoanId: Long?
          if (_stmt.isNull(_columnIndexOfLoanId)) {
            _tmpLoanId = null
          } else {
            _tmpLoanId = _stmt.getLong(_columnIndexOfLoanId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpPayee: String
          _tmpPayee = _stmt.getText(_columnIndexOfPayee)
          // The constructor is called positionally, so the argument order must match
          // TransactionEntity's parameter order and not the column order.
          _item = TransactionEntity(_tmpId,_tmpTitle,_tmpAmountCents,_tmpType,_tmpCategory,_tmpDateEpochDay,_tmpNotes,_tmpReceiptUri,_tmpIsFromRecurring,_tmpLoanId,_tmpCreatedAtMillis,_tmpPayee)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAllRecurringBills(): Flow<List<RecurringBillEntity>> {
    // Active bills come first (1 sorts above 0 under DESC), then the earliest due date. For
    // example, an active bill due on day 10 precedes an active bill due on day 12, and both
    // precede an inactive bill due on day 1.
    val _sql: String = "SELECT * FROM recurring_bills ORDER BY isActive DESC, nextDueEpochDay ASC"
    // Re-runs only when recurring_bills changes.
    return createFlow(__db, false, arrayOf("recurring_bills")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfNextDueEpochDay: Int = getColumnIndexOrThrow(_stmt, "nextDueEpochDay")
        val _columnIndexOfReminderDaysBefore: Int = getColumnIndexOrThrow(_stmt, "reminderDaysBefore")
        val _columnIndexOfAutoPay: Int = getColumnIndexOrThrow(_stmt, "autoPay")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastPaidEpochDay: Int = getColumnIndexOrThrow(_stmt, "lastPaidEpochDay")
        val _columnIndexOfLoanId: Int = getColumnIndexOrThrow(_stmt, "loanId")
        val _columnIndexOfPayee: Int = getColumnIndexOrThrow(_stmt, "payee")
        val _result: MutableList<RecurringBillEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecurringBillEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAmountCents: Long
          _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          val _tmpType: TransactionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __financeTypeConverters.toTransactionType(_tmp)
          val _tmpCategory: ExpenseCategory
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __financeTypeConverters.toExpenseCategory(_tmp_1)
          val _tmpFrequency: RecurrenceFrequency
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfFrequency)
          _tmpFrequency = __financeTypeConverters.toRecurrenceFrequency(_tmp_2)
          val _tmpNextDueEpochDay: Long
          _tmpNextDueEpochDay = _stmt.getLong(_columnIndexOfNextDueEpochDay)
          val _tmpReminderDaysBefore: Int
          // The stored Long is narrowed to Int, matching the Int the adapters widened on write.
          _tmpReminderDaysBefore = _stmt.getLong(_columnIndexOfReminderDaysBefore).toInt()
          val _tmpAutoPay: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAutoPay).toInt()
          _tmpAutoPay = _tmp_3 != 0
          val _tmpIsActive: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_4 != 0
          val _tmpLastPaidEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastPaidEpochDay)) {
            _tmpLastPaidEpochDay = null
          } else {
            _tmpLastPaidEpochDay = _stmt.getLong(_columnIndexOfLastPaidEpochDay)
          }
          val _tmpLoanId: Long?
          if (_stmt.isNull(_columnIndexOfLoanId)) {
            _tmpLoanId = null
          } else {
            _tmpLoanId = _stmt.getLong(_columnIndexOfLoanId)
          }
          val _tmpPayee: String
          _tmpPayee = _stmt.getText(_columnIndexOfPayee)
          // The constructor is called with 13 positional arguments in RecurringBillEntity's
          // parameter order.
          _item = RecurringBillEntity(_tmpId,_tmpName,_tmpAmountCents,_tmpType,_tmpCategory,_tmpFrequency,_tmpNextDueEpochDay,_tmpReminderDaysBefore,_tmpAutoPay,_tmpIsActive,_tmpLastPaidEpochDay,_tmpLoanId,_tmpPayee)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a single snapshot instead of a Flow. It runs with read-only true and transaction
   * false, so later changes are not reflected in the returned list.
   */
  public override suspend fun getActiveRecurringBillsOnce(): List<RecurringBillEntity> {
    // Keeps only rows whose isActive equals 1, the value the adapters store for true, ordered by
    // next due day with the soonest first.
    val _sql: String = "SELECT * FROM recurring_bills WHERE isActive = 1 ORDER BY nextDueEpochDay ASC"
    // The row mapping below repeats the one in observeAllRecurringBills. It returns a plain list
    // once the statement is exhausted.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfNextDueEpochDay: Int = getColumnIndexOrThrow(_stmt, "nextDueEpochDay")
        val _columnIndexOfReminderDaysBefore: Int = getColumnIndexOrThrow(_stmt, "reminderDaysBefore")
        val _columnIndexOfAutoPay: Int = getColumnIndexOrThrow(_stmt, "autoPay")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastPaidEpochDay: Int = getColumnIndexOrThrow(_stmt, "lastPaidEpochDay")
        val _columnIndexOfLoanId: Int = getColumnIndexOrThrow(_stmt, "loanId")
        val _columnIndexOfPayee: Int = getColumnIndexOrThrow(_stmt, "payee")
        val _result: MutableList<RecurringBillEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecurringBillEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAmountCents: Long
          _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          val _tmpType: TransactionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __financeTypeConverters.toTransactionType(_tmp)
          val _tmpCategory: ExpenseCategory
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __financeTypeConverters.toExpenseCategory(_tmp_1)
          val _tmpFrequency: RecurrenceFrequency
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfFrequency)
          _tmpFrequency = __financeTypeConverters.toRecurrenceFrequency(_tmp_2)
          val _tmpNextDueEpochDay: Long
          _tmpNextDueEpochDay = _stmt.getLong(_columnIndexOfNextDueEpochDay)
          val _tmpReminderDaysBefore: Int
          _tmpReminderDaysBefore = _stmt.getLong(_columnIndexOfReminderDaysBefore).toInt()
          val _tmpAutoPay: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAutoPay).toInt()
          _tmpAutoPay = _tmp_3 != 0
          val _tmpIsActive: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          // Every row returned here reads isActive as true because of the WHERE filter. The
          // conversion is kept so the same entity shape is produced.
          _tmpIsActive = _tmp_4 != 0
          val _tmpLastPaidEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastPaidEpochDay)) {
            _tmpLastPaidEpochDay = null
          } else {
            _tmpLastPaidEpochDay = _stmt.getLong(_columnIndexOfLastPaidEpochDay)
          }
          val _tmpLoanId: Long?
          if (_stmt.isNull(_columnIndexOfLoanId)) {
            _tmpLoanId = null
          } else {
            _tmpLoanId = _stmt.getLong(_columnIndexOfLoanId)
          }
          val _tmpPayee: String
          _tmpPayee = _stmt.getText(_columnIndexOfPayee)
          _item = RecurringBillEntity(_tmpId,_tmpName,_tmpAmountCents,_tmpType,_tmpCategory,_tmpFrequency,_tmpNextDueEpochDay,_tmpReminderDaysBefore,_tmpAutoPay,_tmpIsActive,_tmpLastPaidEpochDay,_tmpLoanId,_tmpPayee)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Goals are ordered by target day, earliest deadline first. The Flow emits again after writes to
   * financial_goals.
   */
  public override fun observeAllGoals(): Flow<List<FinancialGoalEntity>> {
    val _sql: String = "SELECT * FROM financial_goals ORDER BY targetEpochDay ASC"
    return createFlow(__db, false, arrayOf("financial_goals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTargetAmountCents: Int = getColumnIndexOrThrow(_stmt, "targetAmountCents")
        val _columnIndexOfCurrentSavedCents: Int = getColumnIndexOrThrow(_stmt, "currentSavedCents")
        val _columnIndexOfTargetEpochDay: Int = getColumnIndexOrThrow(_stmt, "targetEpochDay")
        val _columnIndexOfMonthlyContributionCents: Int = getColumnIndexOrThrow(_stmt, "monthlyContributionCents")
        val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "iconKey")
        val _result: MutableList<FinancialGoalEntity> = mutableListOf()
        // Each row becomes one FinancialGoalEntity. No conversion is needed apart from reading
        // text and Long columns.
        while (_stmt.step()) {
          val _item: FinancialGoalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTargetAmountCents: Long
          _tmpTargetAmountCents = _stmt.getLong(_columnIndexOfTargetAmountCents)
          val _tmpCurrentSavedCents: Long
          _tmpCurrentSavedCents = _stmt.getLong(_columnIndexOfCurrentSavedCents)
          val _tmpTargetEpochDay: Long
          _tmpTargetEpochDay = _stmt.getLong(_columnIndexOfTargetEpochDay)
          val _tmpMonthlyContributionCents: Long
          _tmpMonthlyContributionCents = _stmt.getLong(_columnIndexOfMonthlyContributionCents)
          val _tmpIconKey: String
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
          // The goal is built positionally in FinancialGoalEntity's parameter order.
          _item = FinancialGoalEntity(_tmpId,_tmpTitle,_tmpTargetAmountCents,_tmpCurrentSavedCents,_tmpTargetEpochDay,_tmpMonthlyContributionCents,_tmpIconKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The query has no ORDER BY, so SQLite does not promise any row order. Callers that need a
   * stable order must sort the list themselves.
   */
  public override fun observeCategoryBudgets(): Flow<List<CategoryBudgetEntity>> {
    val _sql: String = "SELECT * FROM category_budgets"
    return createFlow(__db, false, arrayOf("category_budgets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfMonthlyLimitCents: Int = getColumnIndexOrThrow(_stmt, "monthlyLimitCents")
        val _result: MutableList<CategoryBudgetEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CategoryBudgetEntity
          val _tmpCategory: ExpenseCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          // The category text is turned back into ExpenseCategory, the reverse of what the budget
          // insert bound.
          _tmpCategory = __financeTypeConverters.toExpenseCategory(_tmp)
          val _tmpMonthlyLimitCents: Long
          _tmpMonthlyLimitCents = _stmt.getLong(_columnIndexOfMonthlyLimitCents)
          // A budget carries no id, just its category and monthly limit in cents.
          _item = CategoryBudgetEntity(_tmpCategory,_tmpMonthlyLimitCents)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Active loans come first, then the larger starting balance. For example, an active loan of
   * 500000 cents precedes an active loan of 20000 cents, and both precede any inactive loan.
   */
  public override fun observeAllLoans(): Flow<List<LoanEntity>> {
    val _sql: String = "SELECT * FROM loans ORDER BY isActive DESC, startingBalanceCents DESC"
    return createFlow(__db, false, arrayOf("loans")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLender: Int = getColumnIndexOrThrow(_stmt, "lender")
        val _columnIndexOfStartingBalanceCents: Int = getColumnIndexOrThrow(_stmt, "startingBalanceCents")
        val _columnIndexOfMonthlyPaymentCents: Int = getColumnIndexOrThrow(_stmt, "monthlyPaymentCents")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochDay: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochDay")
        val _result: MutableList<LoanEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoanEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLender: String
          _tmpLender = _stmt.getText(_columnIndexOfLender)
          val _tmpStartingBalanceCents: Long
          _tmpStartingBalanceCents = _stmt.getLong(_columnIndexOfStartingBalanceCents)
          val _tmpMonthlyPaymentCents: Long
          _tmpMonthlyPaymentCents = _stmt.getLong(_columnIndexOfMonthlyPaymentCents)
          val _tmpCategory: ExpenseCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __financeTypeConverters.toExpenseCategory(_tmp)
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          // isActive is stored as an integer and read back as true when non-zero.
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAtEpochDay: Long
          _tmpCreatedAtEpochDay = _stmt.getLong(_columnIndexOfCreatedAtEpochDay)
          // The loan is built positionally in LoanEntity's parameter order.
          _item = LoanEntity(_tmpId,_tmpName,_tmpLender,_tmpStartingBalanceCents,_tmpMonthlyPaymentCents,_tmpCategory,_tmpIsActive,_tmpCreatedAtEpochDay)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id inside a write transaction. An id that matches no row deletes
   * nothing and raises no error. use closes the statement afterwards.
   */
  public override suspend fun deleteTransactionById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transactions WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      val _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // step() runs the DELETE. Its result is not checked, so callers cannot tell how many rows
      // were removed.
      _stmt.step()
    }
  }

  /**
   * Removes every transaction. Watchers of observeAllTransactions then receive an empty list.
   */
  public override suspend fun deleteAllTransactions(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transactions"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes only the bill with this id. Transactions are untouched by this statement.
   */
  public override suspend fun deleteRecurringBillById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recurring_bills WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      val _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Empties recurring_bills, which refreshes observeAllRecurringBills with an empty list.
   */
  public override suspend fun deleteAllRecurringBills(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recurring_bills"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes the goal with this id, if one exists.
   */
  public override suspend fun deleteGoalById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM financial_goals WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      val _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Empties financial_goals.
   */
  public override suspend fun deleteAllGoals(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM financial_goals"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * This is the only delete for budgets; there is no per-category delete. A single budget can only
   * be overwritten through the upsert.
   */
  public override suspend fun deleteAllCategoryBudgets(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM category_budgets"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes the loan with this id. The statement itself does not touch transactions or bills whose
   * loanId points at it.
   */
  public override suspend fun deleteLoanById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM loans WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      val _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Empties loans, which refreshes observeAllLoans with an empty list.
   */
  public override suspend fun deleteAllLoans(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM loans"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * The companion object holds only the converter-class list Room asks this implementation for.
   */
  public companion object {
    /**
     * Returns an empty list because FinanceTypeConverters is created inside this class rather than
     * provided from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
