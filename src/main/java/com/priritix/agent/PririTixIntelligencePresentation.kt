/*
 * Keeps the latest presentation geometry and a history of at most 16 transitions, stored together
 * as one JSON string in SharedPreferences and returned to React as a filtered map. record() loads
 * stored state on first use and skips geometry whose JSON text matches the last call. A change of
 * category is saved at once, while same-category updates are debounced on the main looper for 250
 * ms. read() loads the same shared state and passes each row through an allow-list filter.
 */
package com.priritix.agent

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import org.json.JSONArray
import org.json.JSONObject

object PririTixIntelligencePresentation {
    private const val maxTransitions = 16
    private const val preferenceName = "priritix.intelligence.presentation"
    private const val maximumStoredLength = 64 * 1024
    private val handler = Handler(Looper.getMainLooper())
    private val transitions = mutableListOf<JSONObject>()
    private var current: JSONObject? = null
    private var geometryPending = false
    private var preferences: SharedPreferences? = null
    /**
     * Set only when record() accepts a geometry in this process, so state loaded from storage
     * alone reports false.
     */
    private var processObserved = false
    private var lastSignature: String? = null
    private var lastCategory: String? = null

    // Records the settled geometry once updates within the same category stop arriving.
    private val persistSettled = Runnable {
        geometryPending = false
        // Adds the last geometry of a settled same-category run to the history.
        current?.let(transitions::add)
        while (transitions.size > maxTransitions) transitions.removeAt(0)
        persist()
    }

    private fun load(context: Context) {
        // Runs once, so later calls reuse the in-memory state.
        if (preferences != null) return
        val store = context.applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        preferences = store
        val text = store.getString("latest", null) ?: return
        // Oversized text is skipped for good, because preferences is already set: current stays
        // null and the history stays empty.
        if (text.length > maximumStoredLength) return
        val root = JSONObject(text)
        current = root.optJSONObject("current")
        val values = root.optJSONArray("transitions") ?: return
        // Keeps only the newest entries; for example, 20 stored rows gives indices 4 through 19.
        for (index in maxOf(0, values.length() - maxTransitions) until values.length()) {
            values.optJSONObject(index)?.let(transitions::add)
        }
    }

    private fun persist() {
        runCatching {
            val root = JSONObject()
                .put("current", current)
                .put("transitions", JSONArray(transitions))
            preferences?.edit()?.putString("latest", root.toString())?.apply()
        }
    }

    fun record(context: Context, geometry: JSONObject, category: String) {
        runCatching {
            load(context)
            val signature = geometry.toString()
            // The early return exits record, so a repeated layout neither restarts the debounce
            // nor grows the history.
            if (signature == lastSignature) return
            lastSignature = signature
            processObserved = true
            // A pending same-category geometry would otherwise be lost, because its delayed
            // persist is cancelled below.
            if (category != lastCategory && geometryPending) {
                current?.let(transitions::add)
            }
            // put changes the caller's object, so current and the history entry added below are
            // the same instance.
            current = geometry.put("observed_at", System.currentTimeMillis() / 1000.0)
            handler.removeCallbacks(persistSettled)
            if (category != lastCategory) {
                geometryPending = false
                lastCategory = category
                // The first geometry of a new category is added and persisted at once, without
                // waiting to settle.
                transitions.add(geometry)
                while (transitions.size > maxTransitions) transitions.removeAt(0)
                persist()
            } else {
                // Same category: debounce and persist once the geometry settles.
                geometryPending = true
                handler.postDelayed(persistSettled, 250L)
            }
        }
    }

    private fun presentationRow(row: JSONObject): WritableMap {
        val map = Arguments.createMap()
        // Rows that are not schema 1 for android come back as an empty map.
        if (row.opt("schema") != 1 || row.opt("platform") != "android") return map
        map.putInt("schema", 1)
        val enums = mapOf(
            "platform" to setOf("android"),
            "state" to setOf("portal", "inline", "suspended", "detached"),
            "reason" to setOf(
                "attaching", "none", "service-unavailable", "previous-attach-failure", "attach-failed", "background",
                "host-destroyed", "anchor-detached", "anchor-invisible", "activity-unavailable", "disposed",
                "host-not-resumed", "service-change", "idle"
            ),
            "content_parent" to setOf("inline", "portal", "unattached", "other"),
            "halo_scope" to setOf("direct_react_child")
        )
        // Values that are not strings, or not in the allowed set, are silently dropped.
        for ((key, allowed) in enums) {
            val value = row.opt(key)
            if (value is String && value in allowed) map.putString(key, value)
        }
        for (key in listOf(
            "service_bound", "portal_added", "failed_service", "foreground", "host_resumed", "react_resumed",
            "anchor_attached", "anchor_visible", "content_attached", "halo_present", "decor_present",
            "inline_present", "viewport_emitted", "overlay_active"
        )) (row.opt(key) as? Boolean)?.let { map.putBoolean(key, it) }
        // observed_at plus 20 size keys, such as "halo_height_dp".
        val numericKeys = mutableListOf("observed_at")
        for (prefix in listOf("decor", "inline", "content", "halo", "viewport")) {
            for (dimension in listOf("width", "height")) for (unit in listOf("px", "dp")) {
                numericKeys += "${prefix}_${dimension}_$unit"
            }
        }
        for (key in numericKeys) {
            val value = row.opt(key) as? Number ?: continue
            val number = value.toDouble()
            // Upper bound is the largest integer JavaScript can represent exactly.
            if (number.isFinite() && number >= 0.0 && number <= 9_007_199_254_740_991.0) map.putDouble(key, number)
        }
        return map
    }

    fun read(context: Context): WritableMap {
        return runCatching {
            load(context)
            // When there is no current geometry, the map is empty even if stored transitions
            // exist.
            val latest = current ?: return Arguments.createMap()
            val map = presentationRow(latest)
            map.putBoolean("current_process_observed", processObserved)
            val rows = Arguments.createArray()
            transitions.takeLast(maxTransitions).forEach { rows.pushMap(presentationRow(it)) }
            map.putArray("transitions", rows)
            map
        }.getOrElse { Arguments.createMap() }
    }

}
