/*
 * Turns a probe failure into a reason for failure. browser_stale_host_lease passes through only
 * while owner is still current, every other case becomes browser_needs_user_foreground, and args
 * is ignored.
 */
package com.priritix.agent

import com.priritix.agent.PririTixBrowserProcessSession.Session
import org.json.JSONObject

internal class ProbeVisibleSurfaceCallback(
    private val failure: (String) -> Unit,
    private val session: PririTixBrowserProcessSession,
    private val owner: Session,
) : (String, JSONObject?) -> Unit {
    override fun invoke(reason: String, args: JSONObject?) {
        failure(
            if (session.current(owner) && reason == "browser_stale_host_lease") {
                reason
            } else {
                "browser_needs_user_foreground"
            }
        )
    }
}
