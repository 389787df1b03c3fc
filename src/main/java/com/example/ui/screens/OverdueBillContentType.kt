package com.example.ui.screens

import com.example.data.local.RecurringBillEntity

private object OverdueBillContentType : (RecurringBillEntity) -> Nothing? {
    /**
     * Always null, so every overdue bill shares one content type.
     */
    override fun invoke(bill: RecurringBillEntity): Nothing? = null
}
