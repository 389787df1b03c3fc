package com.example.ui.screens

// Default content type: every item maps to null
private class NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item gets the same null value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
