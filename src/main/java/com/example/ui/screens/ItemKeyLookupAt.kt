package com.example.ui.screens

/**
 * Same index-to-key lookup for untyped items; key runs with the item as receiver.
 */
private class ItemKeyLookupAt(
    private val key: Any.() -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
