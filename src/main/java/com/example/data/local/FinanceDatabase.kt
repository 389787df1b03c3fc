/*
 * Defines the version 3 schema over five entity tables and hands out one shared database instance
 * per process. getInstance builds the instance lazily with double-checked locking and registers
 * both migrations. As a result, an on-device file at version 1 or 2 is upgraded step by step to
 * version 3 when it is first opened. All table access goes through the DAO returned by financeDao.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room database for the expense tracker — stored entirely on-device.
 * No network calls are made by this layer; all data lives in SQLite.
 */
@Database(
    entities = [
        TransactionEntity::class,
        RecurringBillEntity::class,
        CategoryBudgetEntity::class,
        FinancialGoalEntity::class,
        LoanEntity::class,
    ],
    version = 3,
    exportSchema = false,

)
abstract class FinanceDatabase : RoomDatabase() {

    abstract fun financeDao(): FinanceDao

    companion object {
        /**
         * Volatile makes the instance written by the building thread visible to threads that read
         * INSTANCE outside the lock.
         */
        @Volatile
        private var INSTANCE: FinanceDatabase? = null

        fun getInstance(context: Context): FinanceDatabase {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a database.
            return INSTANCE ?: synchronized(this) {
                // Passing the application context keeps the singleton from holding on to a
                // shorter-lived context such as an Activity.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    FinanceDatabase::class.java,
                    "ledgerflow_local.db"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build()
                    .also { INSTANCE = it }
            }
        }

        /**
         * Adds nullable loanId columns to transactions and recurring bills, leaving existing rows
         * null, and creates the loans table to match what the loan entity expects.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add loanId to transactions
                db.execSQL("ALTER TABLE transactions ADD COLUMN loanId INTEGER DEFAULT NULL")
                // Add loanId to recurring_bills
                db.execSQL("ALTER TABLE recurring_bills ADD COLUMN loanId INTEGER DEFAULT NULL")
                // Create loans table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `loans` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT NOT NULL,
                        `lender` TEXT NOT NULL,
                        `startingBalanceCents` INTEGER NOT NULL,
                        `monthlyPaymentCents` INTEGER NOT NULL,
                        `category` TEXT NOT NULL,
                        `isActive` INTEGER NOT NULL,
                        `createdAtEpochDay` INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite will not add a NOT NULL column without a default, so the default supplies
                // payee for the rows already stored.
                db.execSQL("ALTER TABLE transactions ADD COLUMN payee TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE recurring_bills ADD COLUMN payee TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
