/*
 * Creates PririTixPdfView instances, passes the source prop to them, and maps their topPdfLoad and
 * topPdfError events to the JS props onPdfLoad and onPdfError.
 */
package com.priritix.agent

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/** Registered as "PririTixPdfView": a PDF from a file or content URI, page under page. */
class PririTixPdfViewManager : SimpleViewManager<PririTixPdfView>() {
    override fun getName(): String = "PririTixPdfView"

    override fun createViewInstance(context: ThemedReactContext): PririTixPdfView = PririTixPdfView(context)

    @ReactProp(name = "source")
    fun setSource(view: PririTixPdfView, source: String?) {
        // A null source clears the pages and starts no render.
        view.setSource(source)
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        mutableMapOf(
            "topPdfLoad" to mapOf("registrationName" to "onPdfLoad"),
            "topPdfError" to mapOf("registrationName" to "onPdfError"),
        )
}
