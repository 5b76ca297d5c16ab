// Part of the host stand-in (see HostMain.kt): Android's PdfRenderer works through PdfProcessor on
// the native pdfium library, which Robolectric does not have. Under the host the same calls read,
// measure, render and extract text with Apache PDFBox.
package com.priritix.agent.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfProcessor
import android.graphics.pdf.RenderParams
import android.graphics.pdf.content.PdfPageTextContent
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfProcessor::class, isInAndroidSdk = false)
class ShadowPdfProcessor {
  private var document: PDDocument? = null

  private fun document() = document ?: throw IllegalStateException("Document is closed")

  @Implementation
  @Throws(IOException::class)
  fun create(input: ParcelFileDescriptor, params: LoadParams?) {
    val bytes = FileInputStream(input.fileDescriptor).readBytes()
    document = Loader.loadPDF(bytes, params?.password)
  }

  @Implementation
  fun getNumPages() = document().numberOfPages

  @Implementation
  fun getPageWidth(index: Int) = document().getPage(index).mediaBox.width.toInt()

  @Implementation
  fun getPageHeight(index: Int) = document().getPage(index).mediaBox.height.toInt()

  @Implementation
  fun getPageTextContents(index: Int): List<PdfPageTextContent> {
    val stripper = PDFTextStripper().apply {
      startPage = index + 1
      endPage = index + 1
    }
    return listOf(PdfPageTextContent(stripper.getText(document()).trim()))
  }

  /** Draws the page scaled to the bitmap, the way PdfRenderer does without a clip or transform. */
  @Implementation
  fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, renderFormFields: Boolean) {
    val scale = bitmap.width / document().getPage(index).mediaBox.width
    val image = PDFRenderer(document()).renderImage(index, scale)
    val width = minOf(image.width, bitmap.width)
    val height = minOf(image.height, bitmap.height)
    val pixels = image.getRGB(0, 0, width, height, null, 0, width)
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
  }

  @Implementation
  fun retainPage(index: Int) = Unit

  @Implementation
  fun releasePage(index: Int) = Unit

  @Implementation
  fun scaleForPrinting() = false

  @Implementation
  fun ensurePdfDestroyed() {
    document?.close()
    document = null
  }
}
