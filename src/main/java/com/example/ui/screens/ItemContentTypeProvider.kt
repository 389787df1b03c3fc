package com.example.ui.screens

import com.example.data.local.RecurringBillEntity

private class ItemContentTypeProvider(
    val contentType: (RecurringBillEntity) -> Any?,
    private val items: List<RecurringBillEntity>,
) : (Int) -> Any? {
    /**
     * Adapts a per-bill content type to the index form. The index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
