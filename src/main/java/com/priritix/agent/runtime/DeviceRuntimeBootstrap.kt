/*
 * Exposes a Binder entry point, running as root or shell, that hands a caller a DeviceServer once
 * it proves to be the installed com.priritix.agent with the expected signer digest. connect is
 * synchronized. The first successful call fixes the nonce and creates the server. Later calls with
 * the same nonce get that same server, and calls with any other nonce fail. The process exits when
 * the first client's token dies or when destroy is called.
 */
package com.priritix.agent.runtime

import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.system.Os

import kotlin.system.exitProcess

import org.lsposed.hiddenapibypass.HiddenApiBypass

class DeviceRuntimeBootstrap : IPririTixRuntimeBootstrap.Stub() {
    private var service: DeviceServer? = null
    private var startupNonce = ""

    @Synchronized
    override fun connect(
        ownerUid: Int,
        nonce: String,
        signer: String,
        clientToken: IBinder,
    ): IBinder {
        // Continues only when this process itself runs as root (uid 0) or shell (uid 2000).
        check(Os.getuid() == 0 || Os.getuid() == 2000) { "runtime_uid_denied" }
        check(Binder.getCallingUid() == ownerUid) { "runtime_caller_denied" }
        require(Regex("[0-9a-f]{64}").matches(nonce))
        require(Regex("[0-9a-f]{64}").matches(signer))
        // Clearing the calling identity makes the package manager lookups run as this process, and
        // the finally block restores it on every path, including failed checks.
        val token = Binder.clearCallingIdentity()
        try {
            HiddenApiBypass.addHiddenApiExemptions("")
            val activityThread = Class.forName("android.app.ActivityThread")
            val thread = HiddenApiBypass.invoke(activityThread, null, "currentActivityThread")
                ?: HiddenApiBypass.invoke(activityThread, null, "systemMain")
            val systemContext = HiddenApiBypass.invoke(
                activityThread,
                thread,
                "getSystemContext",
            ) as Context
            check(systemContext.packageManager.getApplicationInfo("com.priritix.agent", 0).uid == ownerUid)
            check(DeviceRuntimeManager.signerDigest(systemContext, "com.priritix.agent") == signer)
            if (service != null) {
                check(startupNonce == nonce) { "runtime_already_attached" }
            } else {
                startupNonce = nonce
                service = DeviceServer.create(systemContext, ownerUid, nonce, signer)
                // The death link is registered only on the first attach, so the process exits when
                // that first client's binder dies.
                clientToken.linkToDeath({ exitProcess(0) }, 0)
            }
            return requireNotNull(service)
        } finally {
            Binder.restoreCallingIdentity(token)
        }
    }

    override fun destroy() {
        exitProcess(0)
    }
}
