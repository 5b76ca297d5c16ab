package com.priritix.agent

import android.content.ServiceConnection
import android.os.IBinder
import org.json.JSONObject

/**
 * Captures one request's connection and entry and replays them into session.requestTimedOut
 * whenever the runnable is run.
 */
class PririTixBrowserRequestTimeout(
    val session: PririTixBrowserProcessSession,
    val owner: PririTixBrowserProcessSession.Session,
    val connection: ServiceConnection,
    val binder: IBinder,
    val id: String,
    val entry: Pair<*, *>,
    val hostId: String,
    val clientLease: String,
    val failure: (String, JSONObject?) -> Unit,
) : Runnable {
    override fun run() {
        session.requestTimedOut(owner, connection, binder, id, entry, hostId, clientLease, failure)
    }
}
