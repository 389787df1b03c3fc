package com.example.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps a single DataStore instance per process for this file.
 */
private val Context.accountDataStore: DataStore<Preferences> by preferencesDataStore(name = "checking_account_prefs")
