package com.priritix.agent

import android.content.ServiceConnection
import android.os.IBinder
import kotlin.Pair

/**
 * Captures the arguments of one connection callback and replays them into session.connected
 * whenever the runnable is run.
 */
class PririTixBrowserProcessSessionLambda20(
    val session: PririTixBrowserProcessSession,
    val owner: PririTixBrowserProcessSession.Session,
    val connection: ServiceConnection,
    val binder: IBinder,
    val value: String,
    val pair: Pair<*, *>,
    val secondValue: String,
    val thirdValue: String,
    val callback: Function2<*, *, *>,
) : Runnable {
    override fun run() {
        session.connected(owner, connection, binder, value, pair, secondValue, thirdValue, callback)
    }
}
