/*
 * Renders every page of a PDF to bitmaps on one shared background thread, then stacks them as
 * ImageViews in a vertical list inside the scroll view. setSource clears the shown pages at once.
 * Each render result is applied on the main thread only if the source is still the same URI, so a
 * late result for an earlier URI is dropped. Results and failures reach JS through
 * PririTixPdfEvent.
 */
package com.priritix.agent

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import java.util.concurrent.Executors

/**
 * Shows a PDF's pages one under the other, drawn through [PdfRenderer] at the view's width, and
 * tells JS when the document loaded ("topPdfLoad") or could not be read ("topPdfError").
 */
class PririTixPdfView(private val context: ThemedReactContext) : ScrollView(context) {
    private val pages = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val handler = Handler(Looper.getMainLooper())
    private var source: String? = null

    init {
        setBackgroundColor(Color.LTGRAY)
        addView(pages)
    }

    fun setSource(uri: String?) {
        // The same URI, including null again, does nothing, so repeated props do not render again.
        if (uri == source) return
        source = uri
        pages.removeAllViews()
        if (uri == null) return
        // The width is fixed at call time; before the first layout it is 0, so the screen width is
        // used instead.
        val width = width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        renderer.execute {
            val rendered = try {
                // All pages are rendered before any is shown, so a failure on any page discards
                // them all and reports one error.
                context.contentResolver.openFileDescriptor(Uri.parse(uri), "r").use { descriptor ->
                    PdfRenderer(requireNotNull(descriptor)).use { document ->
                        (0 until document.pageCount).map { index ->
                            document.openPage(index).use { page ->
                                val height = width * page.height / page.width
                                // The height keeps the page's aspect ratio: a 612 x 792 page at
                                // width 1080 gives 1080 * 792 / 612 = 1397 px after integer
                                // division.
                                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                                    // Filling with white first gives transparent parts of the page
                                    // a white background.
                                    eraseColor(Color.WHITE)
                                    page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                }
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                handler.post {
                    // The error is dropped if the source changed while rendering was under way.
                    if (source == uri) send("topPdfError", Arguments.createMap().apply {
                        putString("code", "pdf_open_failed")
                        putString("message", error.message)
                    })
                }
                return@execute
            }
            handler.post {
                if (source != uri) return@post
                rendered.forEach { bitmap ->
                    pages.addView(ImageView(context).apply {
                        setImageBitmap(bitmap)
                        adjustViewBounds = true
                    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                }
                send("topPdfLoad", Arguments.createMap().apply {
                    putInt("pageCount", rendered.size)
                    putInt("width", width)
                    // This is the first page's pixel height, or 0 for a document with no pages.
                    putInt("height", rendered.firstOrNull()?.height ?: 0)
                })
            }
        }
    }

    private fun send(name: String, data: WritableMap) {
        UIManagerHelper.getEventDispatcherForReactTag(context, id)
            ?.dispatchEvent(PririTixPdfEvent(UIManagerHelper.getSurfaceId(this), id, name, data))
    }

    private companion object {
        /**
         * One thread serves all PDF views, so renders run one at a time in the order they were
         * requested.
         */
        val renderer = Executors.newSingleThreadExecutor()
    }
}
