package com.example.ui.screens

internal class LoanItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index and returns its content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
