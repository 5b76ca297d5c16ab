/*
 * Selects map entries whose JSON value has a "request_id" equal to the id given at construction.
 */
package com.priritix.agent

import org.json.JSONObject

private class ImportRequestMatcher(private val importRequestId: String?) : (MutableMap.MutableEntry<String, JSONObject>) -> Boolean {
    override fun invoke(it: MutableMap.MutableEntry<String, JSONObject>): Boolean = it.value.optString("request_id") == importRequestId
}
