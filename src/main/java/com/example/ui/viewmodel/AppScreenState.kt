package com.example.ui.viewmodel

/** What the app shows: a spinner, the PIN lock, the onboarding wizard, or the main screens. */
sealed interface AppScreenState {
    data object Loading : AppScreenState
    data object Locked : AppScreenState
    data object Onboarding : AppScreenState
    data class Ready(val data: MainUiData) : AppScreenState
}
