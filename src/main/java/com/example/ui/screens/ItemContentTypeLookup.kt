package com.example.ui.screens

/**
 * Maps an index to the content type of the item there, which may be null.
 */
private class ItemContentTypeLookup(
    private val contentType: Any.() -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
