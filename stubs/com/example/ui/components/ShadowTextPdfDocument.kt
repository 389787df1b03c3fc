// Stand-in for the device's native PDF backend (android.graphics.pdf.PdfDocument), which Robolectric
// lacks: a shadow registered for every Robolectric run in src/test/resources/robolectric.properties.
package com.example.ui.components

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's native PDF backend has no Robolectric counterpart; this stand-in writes the text
 * drawn on each page after a PDF header.
 */
@Implements(PdfDocument::class)
class ShadowTextPdfDocument {
    private val written = StringBuilder("%PDF-1.4\n")

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                written.appendLine(text)
            }
        }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun writeTo(out: OutputStream) = out.write(written.toString().toByteArray())

    @Implementation
    fun close() = Unit
}
