/*
 * Matches map entries whose JSON value's "transport_request_id" equals the id given at
 * construction.
 */
package com.priritix.agent

import org.json.JSONObject

private class TransportRequestMatcher(private val id: String?) : (MutableMap.MutableEntry<String, JSONObject>) -> Boolean {
    override fun invoke(it: MutableMap.MutableEntry<String, JSONObject>): Boolean = it.value.optString("transport_request_id") == id
}
