/*
 * Builds the whole screen in code, then binds it to the tab held by PririTixBrowserSessionService
 * and finishes at once if the tab does not accept it. After that, the tab pushes state in through
 * the public methods: navigation snapshots, execution progress, decisions, fallbacks, and find and
 * fullscreen requests. Each of these only updates views and a few fields. User input flows back
 * out as calls on the tab that pass this activity along. The last navigation and progress objects
 * are kept, so buttons, menu rows and the steps toggle can read them again later.
 */
package com.priritix.agent

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import org.json.JSONArray
import org.json.JSONObject

/**
 * The browser screen of the worker process: the current tab's WebView under a toolbar, with the
 * menu, find in page, the agent's execution progress, decision prompts and page fallbacks. It is
 * started with the extras "session" and "surface_id" and hands every action to the tab, which
 * checks that this activity still owns it.
 */
class PririTixBrowserActivity : Activity() {
    /**
     * Read afresh on every access, so each use sees whichever tab the session service holds at
     * that moment, or null; nothing here caches it.
     */
    private val tab: PririTixBrowserTab?
        get() = PririTixBrowserSessionService.current
    private lateinit var content: LinearLayout
    private lateinit var fullscreenContainer: FrameLayout
    private lateinit var webContainer: FrameLayout
    private lateinit var address: EditText
    private lateinit var back: PririTixBrowserButton
    private lateinit var forward: PririTixBrowserButton
    private lateinit var reload: PririTixBrowserButton
    private lateinit var more: PririTixBrowserButton
    private lateinit var progressPanel: LinearLayout
    private lateinit var progressLabel: TextView
    private lateinit var progressSteps: TextView
    private lateinit var stepsRow: PririTixBrowserDisclosureRow
    private lateinit var stepsToggle: TextView
    private lateinit var stopTask: PririTixBrowserActionButton
    private lateinit var findBar: LinearLayout
    private lateinit var findQuery: EditText
    private lateinit var findCount: TextView
    private lateinit var fallback: LinearLayout
    private lateinit var fallbackTitle: TextView
    private lateinit var fallbackBody: TextView
    private lateinit var retry: PririTixBrowserActionButton
    private lateinit var decisionBar: LinearLayout
    private lateinit var decisionText: TextView
    /**
     * Last navigation snapshot from the tab. Back handling, the reload button and the menu read
     * flags from it. It starts empty, so every optBoolean reads false until the first update.
     */
    private var navigation = JSONObject()
    /**
     * Last execution progress, stored so the steps toggle, the dismiss button and the stop button
     * can replay it or read its task_id and epoch.
     */
    private var progress = JSONObject()
    /**
     * task_id the user dismissed. The panel stays hidden while progress carries that id and shows
     * again as soon as a different task_id arrives.
     */
    private var progressDismissed = ""
    private var stepsShown = false
    /**
     * String resource of a fallback forced through showFallback. While it is set, updateNavigation
     * leaves the panel as it is instead of hiding it or switching to the empty page. It is cleared
     * when a load starts or retry is tapped.
     */
    private var fallbackShown: Int? = null
    /**
     * Id of the decision shown in the bar. decide sends it back, and clearDecision acts only on a
     * matching id, so clearing an older prompt cannot hide a newer one.
     */
    private var decisionId: String? = null
    /**
     * WebView the find bar is searching, or null while the bar is closed; onBackPressed also
     * checks it to decide whether back closes find.
     */
    private var findView: WebView? = null
    /**
     * Generation given by the tab with the find request and returned unchanged with every
     * findInPage call; -1 until the first find opens.
     */
    private var findGeneration = -1
    /**
     * fullscreenView, fullscreenOwner and fullscreenCallback are set together in
     * showFullscreenVideo and cleared together in hideFullscreenVideo; a non-null fullscreenView
     * blocks a second video.
     */
    private var fullscreenView: View? = null
    private var fullscreenOwner: WebView? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Last menu dialog shown, kept only so onDestroy can dismiss it.
     */
    private var menu: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.browser_title)
        // Content runs top to bottom: toolbar, progress panel, find bar, web area, decision bar.
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(SURFACE) }
        content.addView(toolbar())
        content.addView(progressPanel())
        content.addView(findBar())
        webContainer = FrameLayout(this)
        // The fallback panel is the web container's first child. attachWebView later inserts each
        // WebView at index 0, beneath it, so the panel covers the page whenever it is visible.
        webContainer.addView(fallback(), FrameLayout.LayoutParams(MATCH, MATCH))
        // Height 0 with weight 1 gives the web area all height the bars leave over.
        content.addView(webContainer, LinearLayout.LayoutParams(MATCH, 0, 1f))
        content.addView(decisionBar())
        // Added after content in the same FrameLayout, so it draws on top; it stays GONE until a
        // video asks for it.
        fullscreenContainer = FrameLayout(this).apply { setBackgroundColor(Color.BLACK); visibility = View.GONE }
        setContentView(FrameLayout(this).apply {
            addView(content, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(fullscreenContainer, FrameLayout.LayoutParams(MATCH, MATCH))
        })
        // A screen started for another session, or after the worker ended, has nothing to show.
        if (tab?.attach(this) != true) finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Both gains and losses of focus are reported, with this activity as the caller.
        tab?.reportSurface(this, hasFocus)
    }

    override fun onDestroy() {
        // Any open menu dialog is dismissed first, because its window belongs to this activity;
        // then the tab is told this surface is gone.
        menu?.dismiss()
        tab?.surfaceDestroyed(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // view is the fullscreen owner when one exists and the find view otherwise, so the second
        // branch runs only when find is open without fullscreen.
        val view = fullscreenOwner ?: findView
        // Priority: leave fullscreen video, then close find, then go back in history if the last
        // snapshot allowed it, and otherwise ask the tab to hide the panel. Back through navigate
        // can still end in the busy notice.
        when {
            view != null && fullscreenOwner != null -> hideFullscreenVideo(view)
            view != null -> closeFindInPage(view)
            navigation.optBoolean("canGoBack") -> navigate(JSONObject().put("action", "back"))
            else -> tab?.requestPanelHide(this)
        }
    }

    /**
     * The file chooser the tab opened (request 701) answers with the picked documents, or none.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code goes to the default handling unchanged.
        if (requestCode != FILE_CHOOSER) return super.onActivityResult(requestCode, resultCode, data)
        val clip = data?.clipData
        // Cancel gives null. A multi-select result gives one uri per clip item, and a single pick
        // gives a one-element array. An OK result with no data also gives null. Example: three
        // picked files give a clipData with itemCount 3, which becomes a three-element array.
        val uris = when {
            resultCode != RESULT_OK -> null
            clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            else -> data?.data?.let { arrayOf(it) }
        }
        // The tab is always answered, with null on cancel, so its pending chooser request is
        // settled either way.
        tab?.selectedFiles(uris)
    }

    fun attachWebView(webView: WebView) {
        webContainer.addView(webView, 0, FrameLayout.LayoutParams(MATCH, MATCH))
        // The listener stays on the WebView but writes the count only while that view is the one
        // being searched, so results that arrive after the bar closed are ignored. active is
        // zero-based: done with active 2 of 5 matches passes 3 and 5 to browser_find_count, and
        // zero matches passes 0 and 0. Unfinished results show the searching text.
        webView.setFindListener { active, matches, done ->
            if (findView === webView) {
                findCount.text = if (done) getString(R.string.browser_find_count, if (matches == 0) 0 else active + 1, matches)
                else getString(R.string.browser_find_searching)
            }
        }
    }

    /**
     * Applies a snapshot from the tab that uses the keys url, busy, userNavigable, canGoBack,
     * canGoForward, loading, desktop_site and error with its code.
     */
    fun updateNavigation(state: JSONObject) {
        navigation = state
        val url = state.optString("url")
        // The field is left alone while it has focus, so a snapshot does not overwrite what the
        // user is typing; about:blank shows as an empty field.
        if (!address.hasFocus()) address.setText(if (url == "about:blank") "" else url)
        // Agent work keeps the controls off unless the user has taken the page over.
        val navigable = !state.optBoolean("busy") || state.optBoolean("userNavigable")
        back.isEnabled = navigable && state.optBoolean("canGoBack")
        forward.isEnabled = navigable && state.optBoolean("canGoForward")
        reload.isEnabled = navigable
        address.isEnabled = navigable
        // Disabled controls fade so the two states tell apart.
        for (control in listOf(back, forward, reload)) control.imageAlpha = if (control.isEnabled) 255 else 90
        val loading = state.optBoolean("loading")
        // A page that starts loading replaces whatever the last one fell back to.
        if (loading) fallbackShown = null
        // While loading, reload becomes a stop button. Its click handler reads the same loading
        // flag from navigation to send stop or reload.
        reload.setImageResource(if (loading) R.drawable.priritix_phosphor_x else R.drawable.priritix_phosphor_arrow_clockwise)
        reload.contentDescription = getString(if (loading) R.string.browser_stop else R.string.browser_reload)
        val error = state.optJSONObject("error")
        // Order matters. A reported error always replaces the panel, and a fallback pinned by
        // showFallback stays. An empty or blank url shows the empty panel without retry, and only
        // then does the panel hide. Example: code browser_http_error shows title
        // browser_load_error with body browser_http_error, while an unknown code uses
        // browser_load_error for both.
        when {
            error != null -> showPanel(R.string.browser_load_error, when (error.optString("code")) {
                "browser_tls_failed" -> R.string.browser_tls_error
                "browser_http_error" -> R.string.browser_http_error
                else -> R.string.browser_load_error
            })
            fallbackShown != null -> Unit
            url.isEmpty() || url == "about:blank" -> showPanel(R.string.browser_empty_title, R.string.browser_empty_body)
            else -> fallback.visibility = View.GONE
        }
    }

    /**
     * The steps toggle and the dismiss button call this again with the stored progress, so it must
     * rebuild every view only from its argument and the stored flags.
     */
    fun updateExecutionProgress(progress: JSONObject) {
        this.progress = progress
        val taskId = progress.optString("task_id")
        // Hidden when there is no task_id or when this task was dismissed.
        progressPanel.visibility = if (taskId.isEmpty() || taskId == progressDismissed) View.GONE else View.VISIBLE
        // Empty parts are dropped before joining, so a missing label or summary leaves no blank
        // line.
        progressLabel.text = listOf(progress.optString("label"), progress.optString("summary"))
            .filter(String::isNotEmpty).joinToString("\n")
        val steps = progress.optJSONArray("steps") ?: JSONArray()
        // Each step may be an object with a label or a plain value, whose string form is used.
        // Example: [{"label":"Open"},"Fill"] gives two lines. An object without label gives an
        // empty line, because optString returns an empty string rather than null.
        progressSteps.text = (0 until steps.length()).joinToString("\n") { index ->
            steps.optJSONObject(index)?.optString("label") ?: steps.optString(index)
        }
        // The toggle row appears whenever there are steps; the list itself also needs stepsShown.
        stepsRow.visibility = if (steps.length() > 0) View.VISIBLE else View.GONE
        progressSteps.visibility = if (stepsShown && steps.length() > 0) View.VISIBLE else View.GONE
        // Compared with true, so a missing key or a non-boolean value leaves stop disabled.
        stopTask.isEnabled = progress.opt("can_stop") == true
    }

    /**
     * Only one decision is shown at a time: a new call replaces the id and text of any earlier
     * one. Method upload picks the upload wording, and any other method picks the takeover
     * wording.
     */
    fun showDecision(method: String, id: String) {
        decisionId = id
        decisionText.setText(if (method == "upload") R.string.browser_upload_instruction else R.string.browser_takeover_instruction)
        decisionBar.visibility = View.VISIBLE
    }

    fun clearDecision(id: String) {
        if (decisionId != id) return
        decisionId = null
        decisionBar.visibility = View.GONE
    }

    fun showFallback(@StringRes message: Int) {
        // Pinning the message keeps it on screen through later snapshots that carry no error and
        // no new load.
        fallbackShown = message
        showPanel(R.string.browser_load_error, message)
    }

    fun showNavigationNotice(@StringRes message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Asks before a link leaves for another app; the link opens only if it is still valid then.
     */
    fun confirmExternalLink(uri: Uri, stillValid: () -> Boolean) {
        // The message shows only the target's scheme followed by a colon, not the full uri.
        // stillValid runs when the button is tapped. If no app can take the intent, or starting it
        // throws, the user gets the external-failed notice.
        AlertDialog.Builder(this)
            .setTitle(R.string.browser_external)
            .setMessage(getString(R.string.browser_leaves_app) + "\n" + uri.scheme + ":")
            .setPositiveButton(R.string.browser_open_app) { _, _ ->
                if (stillValid()) {
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
                    }.onFailure { showNavigationNotice(R.string.browser_external_failed) }
                }
            }
            .setNegativeButton(R.string.browser_cancel, null)
            .show()
    }

    fun showFullscreenVideo(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback): Boolean {
        // A second video is refused while one is shown, and any video is refused once the activity
        // is finishing; false tells the caller the view was not taken.
        if (fullscreenView != null || isFinishing) return false
        fullscreenView = view
        fullscreenOwner = webView
        fullscreenCallback = callback
        fullscreenContainer.addView(view, FrameLayout.LayoutParams(MATCH, MATCH))
        fullscreenContainer.visibility = View.VISIBLE
        // Content is hidden rather than removed, so the WebView keeps its place in the container
        // for when the video ends.
        content.visibility = View.GONE
        return true
    }

    fun hideFullscreenVideo(webView: WebView) {
        // Only the WebView that opened fullscreen can close it; calls for any other view do
        // nothing.
        if (fullscreenOwner !== webView) return
        // The callback is read before the fields are cleared and invoked last, after the layout is
        // restored. If it throws, the failure is swallowed and the state stays reset.
        val callback = fullscreenCallback
        fullscreenContainer.removeAllViews()
        fullscreenContainer.visibility = View.GONE
        content.visibility = View.VISIBLE
        fullscreenView = null
        fullscreenOwner = null
        fullscreenCallback = null
        runCatching { callback?.onCustomViewHidden() }
    }

    fun hasFullscreenVideo(webView: WebView) = fullscreenOwner === webView

    internal fun showFindInPage(tab: PririTixBrowserTab, webView: WebView, generation: Int): Boolean {
        // If find is already open, this returns true only for the same WebView, and it leaves the
        // query as it is; any other view is refused.
        if (findView != null) return findView === webView
        // findView and findGeneration are set before the query is cleared, because clearing fires
        // the text watcher, which then searches the empty string with this generation.
        findView = webView
        findGeneration = generation
        findQuery.setText("")
        findCount.text = ""
        findBar.visibility = View.VISIBLE
        findQuery.requestFocus()
        return true
    }

    fun closeFindInPage(webView: WebView) {
        if (findView !== webView) return
        findView = null
        findBar.visibility = View.GONE
        // Removing highlights is wrapped in runCatching, so a failure there still leaves the bar
        // closed and findView null.
        runCatching { webView.clearMatches() }
    }

    fun isFindingInPage(webView: WebView) = findView === webView

    private fun find(query: String?, forward: Boolean) {
        // The next and previous buttons pass a null query with a direction, while typing passes
        // the new text and searches forward.
        val view = findView ?: return
        // The tab refuses once the page changed or the agent needs it; the bar closes then.
        if (tab?.findInPage(this, view, findGeneration, query, forward) != true) closeFindInPage(view)
    }

    private fun navigate(params: JSONObject) {
        val current = tab ?: return
        // Any exception from the tab becomes a notice. The message browser_public_url_required
        // maps to the web-only notice, and every other failure maps to the busy notice.
        runCatching { current.manualNavigation(params) }.onFailure {
            showNavigationNotice(if (it.message == "browser_public_url_required") R.string.browser_web_only else R.string.browser_busy)
        }
    }

    private fun go() {
        val text = address.text.toString().trim()
        if (text.isEmpty()) return
        // Focus is cleared first, so the next snapshot may again rewrite the field with the real
        // url.
        address.clearFocus()
        navigate(JSONObject().put("action", "navigate").put("url", if ("://" in text) text else "https://$text"))
    }

    /**
     * Builds the toolbar and stores its controls in the fields; the address field takes all width
     * left beside the five buttons.
     */
    private fun toolbar() = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(4), dp(4), dp(4), dp(4))
        back = button(R.drawable.priritix_phosphor_caret_left, R.string.browser_back) { navigate(JSONObject().put("action", "back")) }
        forward = button(R.drawable.priritix_phosphor_caret_right, R.string.browser_forward) { navigate(JSONObject().put("action", "forward")) }
        reload = button(R.drawable.priritix_phosphor_arrow_clockwise, R.string.browser_reload) {
            navigate(JSONObject().put("action", if (navigation.optBoolean("loading")) "stop" else "reload"))
        }
        address = EditText(this@PririTixBrowserActivity).apply {
            setHint(R.string.browser_address)
            setSingleLine()
            textSize = 15f
            imeOptions = EditorInfo.IME_ACTION_GO
            // Returns true, consuming the event, for the Go action or an Enter key and runs go;
            // anything else returns false.
            setOnEditorActionListener { _, action, event ->
                (action == EditorInfo.IME_ACTION_GO || event?.keyCode == KeyEvent.KEYCODE_ENTER).also { if (it) go() }
            }
        }
        val go = button(R.drawable.priritix_phosphor_arrow_right, R.string.browser_go) { go() }
        more = button(R.drawable.priritix_phosphor_dots_three, R.string.browser_more) { showMenu() }
        addView(back); addView(forward); addView(reload)
        addView(address, LinearLayout.LayoutParams(0, WRAP, 1f))
        addView(go); addView(more)
    }

    private fun progressPanel() = LinearLayout(this).apply {
        // The panel stores itself and its children in the fields as it builds them.
        progressPanel = this
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        setBackgroundColor(PROGRESS)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        progressLabel = text("", 14f)
        progressSteps = text("", 13f).apply { visibility = View.GONE }
        stepsToggle = text(getString(R.string.browser_show_steps), 13f)
        stepsRow = PririTixBrowserDisclosureRow(this@PririTixBrowserActivity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(icon(R.drawable.priritix_phosphor_list_checks))
            addView(stepsToggle)
            // Flips stepsShown and re-runs updateExecutionProgress with the stored progress, so
            // the list visibility follows at once.
            setOnClickListener {
                stepsShown = !stepsShown
                stepsToggle.setText(if (stepsShown) R.string.browser_hide_steps else R.string.browser_show_steps)
                updateExecutionProgress(progress)
            }
        }
        stopTask = PririTixBrowserActionButton(this@PririTixBrowserActivity).apply {
            setText(R.string.browser_stop_task)
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.priritix_phosphor_stop_fill, 0, 0, 0)
            setOnClickListener {
                // The tab receives the task_id and epoch of the progress on screen. A refusal, or
                // having no tab, shows the busy notice.
                val stopped = tab?.requestExecutionStop(this@PririTixBrowserActivity, progress.optString("task_id"), progress.optLong("epoch")) == true
                if (!stopped) showNavigationNotice(R.string.browser_busy)
            }
        }
        val dismiss = button(R.drawable.priritix_phosphor_x, R.string.browser_dismiss_progress) {
            // Only the current task id is remembered, so a later task shows the panel again.
            progressDismissed = progress.optString("task_id")
            updateExecutionProgress(progress)
        }
        addView(LinearLayout(this@PririTixBrowserActivity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(progressLabel, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(stopTask)
            addView(dismiss)
        })
        addView(stepsRow)
        addView(progressSteps)
    }

    private fun findBar() = LinearLayout(this).apply {
        findBar = this
        gravity = Gravity.CENTER_VERTICAL
        visibility = View.GONE
        setPadding(dp(8), 0, dp(4), 0)
        findQuery = EditText(this@PririTixBrowserActivity).apply {
            setHint(R.string.browser_find_page)
            setSingleLine()
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Each edit searches the whole new text forward; the check skips edits made
                    // while the bar is closed.
                    if (findView != null) find(s?.toString().orEmpty(), true)
                }
            })
        }
        findCount = text("", 13f)
        addView(findQuery, LinearLayout.LayoutParams(0, WRAP, 1f))
        addView(findCount)
        addView(button(R.drawable.priritix_phosphor_caret_up, R.string.browser_find_previous) { find(null, false) })
        addView(button(R.drawable.priritix_phosphor_caret_down, R.string.browser_find_next) { find(null, true) })
        // Closes whichever view is being searched; nothing happens when find is not open.
        addView(button(R.drawable.priritix_phosphor_x, R.string.browser_find_close) { findView?.let(::closeFindInPage) })
    }

    private fun fallback() = LinearLayout(this).apply {
        fallback = this
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(SURFACE)
        setPadding(dp(32), dp(32), dp(32), dp(32))
        addView(icon(R.drawable.priritix_phosphor_warning_circle))
        fallbackTitle = text("", 18f).apply { typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER }
        fallbackBody = text("", 14f).apply { gravity = Gravity.CENTER }
        addView(fallbackTitle)
        addView(fallbackBody)
        retry = PririTixBrowserActionButton(this@PririTixBrowserActivity)
        addView(retry.apply {
            setText(R.string.browser_retry)
            setOnClickListener {
                // fallbackShown is cleared before reloading, so the next snapshot without an error
                // can hide the panel.
                fallbackShown = null
                navigate(JSONObject().put("action", "reload"))
            }
        })
    }

    private fun showPanel(@StringRes title: Int, @StringRes body: Int) {
        fallbackTitle.setText(title)
        fallbackBody.setText(body)
        // An empty tab has nothing to try again.
        retry.visibility = if (title == R.string.browser_empty_title) View.GONE else View.VISIBLE
        // The panel is only shown here; it hides again in updateNavigation.
        fallback.visibility = View.VISIBLE
    }

    private fun decisionBar() = LinearLayout(this).apply {
        decisionBar = this
        gravity = Gravity.CENTER_VERTICAL
        visibility = View.GONE
        setBackgroundColor(DECISION)
        setPadding(dp(12), dp(8), dp(8), dp(8))
        decisionText = text("", 14f)
        addView(decisionText, LinearLayout.LayoutParams(0, WRAP, 1f))
        // Cancel and Done send the pending decision back as rejected or accepted.
        addView(PririTixBrowserActionButton(this@PririTixBrowserActivity).apply {
            setText(R.string.browser_cancel)
            setOnClickListener { decide(false) }
        })
        addView(PririTixBrowserActionButton(this@PririTixBrowserActivity).apply {
            setText(R.string.browser_done)
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.priritix_phosphor_check, 0, 0, 0)
            setOnClickListener { decide(true) }
        })
    }

    private fun decide(accepted: Boolean) {
        // Does nothing when no decision is pending. The bar is not hidden here; it stays until the
        // tab calls clearDecision with the same id.
        val id = decisionId ?: return
        tab?.decision(this, id, accepted)
    }

    /**
     * Builds a fresh dialog on each open, bound to the tab current at that moment; with no tab, no
     * menu opens.
     */
    private fun showMenu() {
        val current = tab ?: return
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(8)) }
        val dialog = Dialog(this).apply { setContentView(rows) }
        fun row(iconRes: Int, label: String, action: () -> Unit) = rows.addView(PririTixBrowserMenuActionRow(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(12), dp(24), dp(12))
            addView(icon(iconRes))
            addView(text(label, 15f))
            // Each row dismisses the dialog before running its action, so anything the action
            // opens starts with the menu gone.
            setOnClickListener {
                dialog.dismiss()
                action()
            }
        })
        fun library(iconRes: Int, label: Int, section: String) = row(iconRes, getString(label)) {
            // The section is sent by name, and a refusal shows the busy notice.
            if (!current.requestLibrary(this, section)) showNavigationNotice(R.string.browser_busy)
        }
        row(R.drawable.priritix_phosphor_magnifying_glass, getString(R.string.browser_find_page), PririTixBrowserFindInPageAction(current, this))
        // The label gets a check mark when the last snapshot says desktop mode is on, and a tap
        // requests the opposite state.
        val desktop = navigation.optBoolean("desktop_site")
        row(R.drawable.priritix_phosphor_check, getString(R.string.browser_desktop_site) + if (desktop) " ✓" else "") {
            if (!current.setDesktopSite(this, !desktop)) showNavigationNotice(R.string.browser_busy)
        }
        library(R.drawable.priritix_phosphor_browsers, R.string.browser_tabs, "tabs")
        library(R.drawable.priritix_phosphor_bookmark_simple, R.string.browser_bookmarks, "bookmarks")
        library(R.drawable.priritix_phosphor_bookmark_simple, R.string.browser_add_bookmark, "add_bookmark")
        library(R.drawable.priritix_phosphor_clock_counter_clockwise, R.string.browser_history, "history")
        library(R.drawable.priritix_phosphor_download_simple, R.string.browser_downloads, "downloads")
        library(R.drawable.priritix_phosphor_chat_circle_text, R.string.browser_add_page_to_draft, "add_page_to_draft")
        row(R.drawable.priritix_phosphor_share_network, getString(R.string.browser_share)) {
            val url = navigation.optString("url")
            runCatching {
                // Only urls starting with http are shared. check throws otherwise, and that
                // failure and any chooser failure end in the share-failed notice.
                check(url.startsWith("http"))
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null))
            }.onFailure { showNavigationNotice(R.string.browser_share_failed) }
        }
        row(R.drawable.priritix_phosphor_shield, getString(R.string.browser_profiles)) {
            if (!current.requestProfileManagement(this)) showNavigationNotice(R.string.browser_busy)
        }
        row(R.drawable.priritix_phosphor_chat_circle_text, getString(R.string.browser_return)) { current.requestPanelHide(this) }
        row(R.drawable.priritix_phosphor_x, getString(R.string.browser_end_session)) {
            if (!current.requestSessionEnd(this)) showNavigationNotice(R.string.browser_busy)
        }
        // Only the latest menu is tracked for onDestroy.
        menu = dialog
        dialog.show()
    }

    /**
     * Every toolbar button is 40 dp square with a transparent background; the label becomes its
     * content description.
     */
    private fun button(iconRes: Int, @StringRes label: Int, action: () -> Unit) = PririTixBrowserButton(this).apply {
        setImageResource(iconRes)
        contentDescription = getString(label)
        setBackgroundColor(Color.TRANSPARENT)
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
    }

    private fun icon(iconRes: Int) = ImageView(this).apply {
        setImageResource(iconRes)
        layoutParams = LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(12) }
    }

    private fun text(value: String, size: Float) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(INK)
    }

    /**
     * Converts dp to pixels with the screen density, truncating any fraction. Example: 12 dp at
     * density 2.75 gives 33 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // Request code used for the file chooser; onActivityResult passes every other code on.
        const val FILE_CHOOSER = 701
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        val SURFACE = Color.rgb(250, 250, 247)
        val PROGRESS = Color.rgb(227, 238, 252)
        val DECISION = Color.rgb(255, 241, 214)
        val INK = Color.rgb(28, 28, 30)
    }
}
