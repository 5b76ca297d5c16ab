package com.priritix.agent.runtime.adb

/** Keeps the adb key pair's bytes between runs. */
interface AdbKeyStore {
    fun put(bytes: ByteArray)

    fun get(): ByteArray?
}
