package com.example.ui.screens

import com.example.data.local.RecurringBillEntity

/**
 * Default content type for upcoming bill items: none.
 */
private object UpcomingBillContentType : (RecurringBillEntity) -> Nothing? {
    /**
     * Always null, so every bill shares one content type.
     */
    override fun invoke(bill: RecurringBillEntity): Nothing? = null
}
