/*
 * Deletes startup.json when it names this owner's session. Unlike cleanup at finish, a malformed
 * record throws here, and so does a failed delete.
 */
package com.priritix.agent

import com.priritix.agent.PririTixBrowserProcessSession.Session
import java.io.File
import org.json.JSONObject

internal class RevokeUnconnectedStartupOutcome(
    private val session: PririTixBrowserProcessSession,
    private val owner: Session,
) : () -> Unit {
    override fun invoke() {
        val startup = File(session.root, "startup.json")
        if (startup.exists() && JSONObject(startup.readText())
                .optString("session") == owner.id
        ) {
            check(startup.delete())
        }
    }
}
