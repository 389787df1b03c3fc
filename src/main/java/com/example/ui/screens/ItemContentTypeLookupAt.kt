package com.example.ui.screens

/**
 * Like ItemContentTypeLookup, but the contentType given here never returns null.
 */
private class ItemContentTypeLookupAt(
    private val contentType: Any.() -> Any,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
