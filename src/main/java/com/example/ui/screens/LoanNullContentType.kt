package com.example.ui.screens

/**
 * Default content type: every item maps to null, so all items share one type.
 */
internal object LoanNullContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
