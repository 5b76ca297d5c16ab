/*
 * Holds every argument of one upload completion so it can be posted as a Runnable. Running it
 * passes them unchanged, in order, to the tab's completeUpload.
 */
package com.priritix.agent

import android.net.Uri
import android.webkit.ValueCallback

import org.json.JSONObject

internal class UploadCompletionRunnable(
    private val tab: PririTixBrowserTab,
    private val id: String?,
    private val action: PririTixBrowserTab.Action?,
    private val selection: String?,
    private val receipt: JSONObject?,
    private val callback: ValueCallback<Array<Uri>>?,
    private val snapshot: PririTixBrowserTab.UploadSnapshot?,
    private val uri: Uri?,
) : Runnable {
    override fun run() = tab.completeUpload(
        id,
        action,
        selection,
        receipt,
        callback,
        snapshot,
        uri
    )
}
