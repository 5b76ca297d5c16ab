/*
 * A Handler bound to the given looper; every message it handles on that looper's thread goes to
 * session.receive with the owner.
 */
package com.priritix.agent

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.priritix.agent.PririTixBrowserProcessSession.Session

class SessionReceiver internal constructor(
    private val session: PririTixBrowserProcessSession,
    private val owner: Session,
    looper: Looper
) : Handler(looper) {
    override fun handleMessage(message: Message) {
        session.receive(owner, message)
    }
}
