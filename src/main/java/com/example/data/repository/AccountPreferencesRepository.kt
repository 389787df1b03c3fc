/*
 * Keeps the primary checking account's settings, passcode salt and hash, and a demo seed version
 * in one Preferences DataStore. It exposes the account as a Flow that is rebuilt on every change.
 * Reads fill missing keys with defaults, so an empty or cleared store still yields a complete
 * CheckingAccount. Each write runs inside an edit block, which DataStore applies as one atomic
 * update. The passcode keys are written only by setPasscode and disablePasscode, and
 * resetOnboarding wipes the store but carries a non-zero demo seed version over.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.data.model.CheckingAccount
import com.example.data.model.RecurrenceFrequency
import com.example.util.PasscodeHasher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for this file name, and every method below reads
 * and writes through it, so they all see the same data.
 */
private val Context.accountDataStore: DataStore<Preferences> by preferencesDataStore(name = "checking_account_prefs")

/**
 * Repository for persisting and streaming settings of the local primary checking account.
 */
class AccountPreferencesRepository(private val context: Context) {

    // Emits a new CheckingAccount whenever any key in the store changes, including keys it never
    // reads, such as the passcode hash or demo seed version.
    val checkingAccountFlow: Flow<CheckingAccount> = context.accountDataStore.data.map { preferences ->
        val frequencyStr = preferences[Keys.INCOME_FREQUENCY] ?: RecurrenceFrequency.WEEKLY.name
        // An unrecognised stored name makes valueOf throw, and the catch falls back to WEEKLY so
        // the flow keeps emitting instead of failing.
        val frequency = try {
            RecurrenceFrequency.valueOf(frequencyStr)
        } catch (e: Throwable) {
            RecurrenceFrequency.WEEKLY
        }

        val monthlyIncomeEstimateCents = preferences[Keys.MONTHLY_INCOME_ESTIMATE_CENTS] ?: 0L
        // A missing steady income defaults to the monthly estimate, so with only an estimate of
        // 250000 stored, both fields read as 250000.
        val steadyIncomeAmountCents = preferences[Keys.STEADY_INCOME_AMOUNT_CENTS] ?: monthlyIncomeEstimateCents

        CheckingAccount(
            accountName = preferences[Keys.ACCOUNT_NAME] ?: "Primary Checking",
            startingBalanceCents = preferences[Keys.STARTING_BALANCE_CENTS] ?: 0L,
            steadyIncomeAmountCents = steadyIncomeAmountCents,
            incomeFrequency = frequency,
            monthlyIncomeEstimateCents = monthlyIncomeEstimateCents,
            monthlyBudgetLimitCents = preferences[Keys.MONTHLY_BUDGET_LIMIT_CENTS] ?: 0L,
            notificationsEnabled = preferences[Keys.NOTIFICATIONS_ENABLED] ?: true,
            isPasscodeEnabled = preferences[Keys.PASSCODE_ENABLED] ?: false,
            isOnboarded = preferences[Keys.IS_ONBOARDED] ?: false
        )
    }

    // Writes every account field except isPasscodeEnabled, which only the passcode methods change,
    // so saving an account never turns the passcode on or off. A blank name is stored as the
    // default name.
    suspend fun saveCheckingAccount(account: CheckingAccount) {
        context.accountDataStore.edit { preferences ->
            preferences[Keys.ACCOUNT_NAME] = account.accountName.ifBlank { "Primary Checking" }
            preferences[Keys.STARTING_BALANCE_CENTS] = account.startingBalanceCents
            preferences[Keys.STEADY_INCOME_AMOUNT_CENTS] = account.steadyIncomeAmountCents
            preferences[Keys.INCOME_FREQUENCY] = account.incomeFrequency.name
            preferences[Keys.MONTHLY_INCOME_ESTIMATE_CENTS] = account.monthlyIncomeEstimateCents
            preferences[Keys.MONTHLY_BUDGET_LIMIT_CENTS] = account.monthlyBudgetLimitCents
            preferences[Keys.NOTIFICATIONS_ENABLED] = account.notificationsEnabled
            preferences[Keys.IS_ONBOARDED] = account.isOnboarded
        }
    }

    /** Stores a fresh salt and the salted hash of the PIN and enables the passcode. */
    suspend fun setPasscode(pin: String) {
        val salt = PasscodeHasher.generateSaltHex()
        val hash = PasscodeHasher.hashPin(pin, salt)
        // Salt, hash and enabled flag go in one edit, so a reader never sees the flag on together
        // with an old or missing hash.
        context.accountDataStore.edit { preferences ->
            preferences[Keys.PASSCODE_SALT] = salt
            preferences[Keys.PASSCODE_HASH] = hash
            preferences[Keys.PASSCODE_ENABLED] = true
        }
    }

    /** Removes the stored salt and hash and marks the passcode as disabled. */
    suspend fun disablePasscode() {
        // After this edit, verifyPasscode passes empty strings for the salt and hash.
        context.accountDataStore.edit { preferences ->
            preferences.remove(Keys.PASSCODE_SALT)
            preferences.remove(Keys.PASSCODE_HASH)
            preferences[Keys.PASSCODE_ENABLED] = false
        }
    }

    /**
     * Checks an entered PIN against the stored salt and hash; missing values are passed as
     * empty strings.
     */
    suspend fun verifyPasscode(pin: String): Boolean {
        // Reads one snapshot of the current data instead of collecting the flow.
        val preferences = context.accountDataStore.data.first()
        val salt = preferences[Keys.PASSCODE_SALT].orEmpty()
        val expectedHash = preferences[Keys.PASSCODE_HASH].orEmpty()
        return PasscodeHasher.verifyPin(pin, salt, expectedHash)
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.accountDataStore.edit { preferences ->
            preferences[Keys.NOTIFICATIONS_ENABLED] = enabled
        }
    }

    /**
     * Returns the recorded demo seed version, or 0 when none has been stored.
     */
    suspend fun getDemoSeedVersion(): Int {
        // first() suspends until the store has been read once, then returns the current value.
        val preferences = context.accountDataStore.data.first()
        return preferences[Keys.DEMO_SEED_VERSION] ?: 0
    }

    /** Records the demo seed version. */
    suspend fun setDemoSeedVersion(version: Int) {
        context.accountDataStore.edit { preferences ->
            preferences[Keys.DEMO_SEED_VERSION] = version
        }
    }

    // Clearing also removes the passcode salt, hash and enabled flag, and the onboarding flag, so
    // the flow then reports isOnboarded and isPasscodeEnabled as false and every other field at
    // its default.
    suspend fun resetOnboarding() {
        context.accountDataStore.edit { preferences ->
            // Clear everything but keep a previously recorded (non-zero) demo seed version.
            val savedSeedVersion = preferences[Keys.DEMO_SEED_VERSION] ?: 0
            preferences.clear()
            // A stored 0 is dropped, but getDemoSeedVersion still returns 0 for the missing key.
            if (savedSeedVersion > 0) {
                preferences[Keys.DEMO_SEED_VERSION] = savedSeedVersion
            }
        }
    }

    // These strings are the stored key names. Renaming one makes existing values unreachable, and
    // reads then fall back to their defaults.
    private object Keys {
        val ACCOUNT_NAME = stringPreferencesKey("account_name")
        val STARTING_BALANCE_CENTS = longPreferencesKey("starting_balance_cents")
        val STEADY_INCOME_AMOUNT_CENTS = longPreferencesKey("steady_income_amount_cents")
        val INCOME_FREQUENCY = stringPreferencesKey("income_frequency")
        val MONTHLY_INCOME_ESTIMATE_CENTS = longPreferencesKey("monthly_income_estimate_cents")
        val MONTHLY_BUDGET_LIMIT_CENTS = longPreferencesKey("monthly_budget_limit_cents")
        val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
        val PASSCODE_ENABLED = booleanPreferencesKey("passcode_enabled")
        val PASSCODE_SALT = stringPreferencesKey("passcode_salt")
        val PASSCODE_HASH = stringPreferencesKey("passcode_hash")
        val IS_ONBOARDED = booleanPreferencesKey("is_onboarded")
        val DEMO_SEED_VERSION = intPreferencesKey("demo_seed_version")
    }
}
