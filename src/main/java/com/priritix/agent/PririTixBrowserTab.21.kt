package com.priritix.agent

import android.content.Context
import android.content.ContextWrapper
import android.os.IBinder
import android.view.ViewTreeObserver
import java.io.File

class PririTixBrowserTab(base: Context) : ContextWrapper(base) {
    @JvmField
    internal var activity: PririTixBrowserActivity? = null

    /**
     * Volatile, so a write on one thread is seen by readers on other threads without locking.
     */
    @Volatile
    @JvmField
    internal var generation: Int = 0

    private data class SameDocumentNavigation(
        val id: String,
        val action: Action,
        val generation: Int,
        val binder: IBinder?,
        val url: String,
        val documentId: String,
        val nonce: String,
        val origin: Double,
        val history: HistoryDestination? = null,
        var historyCommitted: Boolean = false,
    )
    private data class SurfaceLayout(
        val owner: PririTixBrowserActivity,
        val observer: ViewTreeObserver,
        val listener: ViewTreeObserver.OnPreDrawListener,
    )
    /**
     * bytes is a constructor var, so changing it changes equals and hashCode; avoid mutating it
     * while the snapshot is a hash key.
     */
    data class UploadSnapshot(
        val id: String,
        val directory: File,
        val file: File,
        var bytes: Long = 0,
    )

}
