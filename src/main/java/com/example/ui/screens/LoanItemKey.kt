package com.example.ui.screens

internal class LoanItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Turns a per-item key into an index lookup; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
