package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Written by hand in the form Room's compiler gives (this build runs no annotation processing);
 * Room.databaseBuilder finds it by name. The version-3 tables match what FinanceDao_Impl reads and
 * writes and what MIGRATION_1_2 and MIGRATION_2_3 produce, so a new and an upgraded database agree.
 */
public class FinanceDatabase_Impl : FinanceDatabase() {
  private val _financeDao: Lazy<FinanceDao> = lazy { FinanceDao_Impl(this) }

  private class Table(val name: String, val columns: List<TableInfo.Column>) {
    val createSql: String = columns.joinToString(",", "CREATE TABLE IF NOT EXISTS `$name` (", ")") { column ->
      "`${column.name}` ${column.type}" +
        (if (column.primaryKeyPosition == 1) " PRIMARY KEY" + (if (column.type == "INTEGER") " AUTOINCREMENT" else "") else "") +
        (if (column.notNull) " NOT NULL" else "") +
        (column.defaultValue?.let { " DEFAULT $it" } ?: "")
    }
    val info: TableInfo = TableInfo(name, columns.associateBy { it.name }, emptySet(), emptySet())
  }

  private fun column(name: String, type: String, notNull: Boolean = true, primaryKey: Boolean = false, defaultValue: String? = null) =
    TableInfo.Column(name, type, notNull, if (primaryKey) 1 else 0, defaultValue, TableInfo.CREATED_FROM_ENTITY)

  private val tables: List<Table> = listOf(
    Table("transactions", listOf(
      column("id", "INTEGER", primaryKey = true), column("title", "TEXT"), column("amountCents", "INTEGER"),
      column("type", "TEXT"), column("category", "TEXT"), column("dateEpochDay", "INTEGER"), column("notes", "TEXT"),
      column("receiptUri", "TEXT", notNull = false), column("isFromRecurring", "INTEGER"),
      column("loanId", "INTEGER", notNull = false), column("createdAtMillis", "INTEGER"),
      column("payee", "TEXT", defaultValue = "''"))),
    Table("recurring_bills", listOf(
      column("id", "INTEGER", primaryKey = true), column("name", "TEXT"), column("amountCents", "INTEGER"),
      column("type", "TEXT"), column("category", "TEXT"), column("frequency", "TEXT"),
      column("nextDueEpochDay", "INTEGER"), column("reminderDaysBefore", "INTEGER"), column("autoPay", "INTEGER"),
      column("isActive", "INTEGER"), column("lastPaidEpochDay", "INTEGER", notNull = false),
      column("loanId", "INTEGER", notNull = false), column("payee", "TEXT", defaultValue = "''"))),
    Table("category_budgets", listOf(
      column("category", "TEXT", primaryKey = true), column("monthlyLimitCents", "INTEGER"))),
    Table("financial_goals", listOf(
      column("id", "INTEGER", primaryKey = true), column("title", "TEXT"), column("targetAmountCents", "INTEGER"),
      column("currentSavedCents", "INTEGER"), column("targetEpochDay", "INTEGER"),
      column("monthlyContributionCents", "INTEGER"), column("iconKey", "TEXT"))),
    Table("loans", listOf(
      column("id", "INTEGER", primaryKey = true), column("name", "TEXT"), column("lender", "TEXT"),
      column("startingBalanceCents", "INTEGER"), column("monthlyPaymentCents", "INTEGER"), column("category", "TEXT"),
      column("isActive", "INTEGER"), column("createdAtEpochDay", "INTEGER"))),
  )

  protected override fun createOpenDelegate(): RoomOpenDelegate = object : RoomOpenDelegate(3, IDENTITY_HASH, IDENTITY_HASH) {
    public override fun createAllTables(connection: SQLiteConnection) {
      tables.forEach { connection.execSQL(it.createSql) }
      connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
      connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
    }

    public override fun dropAllTables(connection: SQLiteConnection) {
      tables.forEach { connection.execSQL("DROP TABLE IF EXISTS `${it.name}`") }
    }

    public override fun onCreate(connection: SQLiteConnection) {}

    public override fun onOpen(connection: SQLiteConnection) {
      internalInitInvalidationTracker(connection)
    }

    public override fun onPreMigrate(connection: SQLiteConnection) {}

    public override fun onPostMigrate(connection: SQLiteConnection) {}

    public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
      for (table in tables) {
        val existing = TableInfo.read(connection, table.name)
        if (table.info != existing) {
          return RoomOpenDelegate.ValidationResult(false, "${table.name}(com.example.data.local).\n Expected:\n${table.info}\n Found:\n$existing")
        }
      }
      return RoomOpenDelegate.ValidationResult(true, null)
    }
  }

  protected override fun createInvalidationTracker(): InvalidationTracker =
    InvalidationTracker(this, emptyMap(), emptyMap(), *tables.map { it.name }.toTypedArray())

  public override fun clearAllTables() {
    super.performClear(false, *tables.map { it.name }.toTypedArray())
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
    mapOf(FinanceDao::class to FinanceDao_Impl.getRequiredConverters())

  public override fun financeDao(): FinanceDao = _financeDao.value

  private companion object {
    const val IDENTITY_HASH: String = "ledgerflow-finance-v3"
  }
}
