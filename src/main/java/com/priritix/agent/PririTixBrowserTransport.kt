/*
 * Moves browser payloads between processes. Small strings travel inline in a Bundle, and large
 * ones go through a file descriptor. The receiver reads the descriptor back with read, which keeps
 * checking a cancellation callback.
 */
package com.priritix.agent

import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException

object PririTixBrowserTransport {
    /**
     * Reads the stream to its end in chunks of 16K chars and closes the descriptor afterwards.
     * Cancellation is checked only between reads, so a read that is blocked is not interrupted.
     */
    @Throws(IOException::class)
    fun read(descriptor: ParcelFileDescriptor, cancelled: () -> Boolean): String =
        ParcelFileDescriptor.AutoCloseInputStream(descriptor).bufferedReader().use { reader ->
            buildString {
                val buffer = CharArray(16 * 1024)
                while (!cancelled()) {
                    val read = reader.read(buffer)
                    if (read < 0) {
                        // A cancellation that arrives together with end of stream is still
                        // reported as cancelled, not as a complete payload.
                        if (cancelled()) throw IllegalStateException("browser_action_cancelled")
                        return@buildString
                    }
                    append(buffer, 0, read)
                }
                throw IllegalStateException("browser_action_cancelled")
            }
        }

    /**
     * Puts small values inline; larger ones are written to a temporary file and passed as a
     * read-only descriptor under "<key>_fd". The file is unlinked once the descriptor is open.
     */
    @Throws(IOException::class)
    fun attach(data: Bundle, key: String, value: String, context: Context): ParcelFileDescriptor? {
        // The limit counts UTF-16 chars, not bytes: 16384 chars go inline, while 16385 chars go to
        // a file.
        if (value.length <= 16384) {
            data.putString(key, value)
            return null
        }
        val file = File.createTempFile("browser-ipc-", ".json", context.cacheDir)
        return try {
            file.bufferedWriter().use { it.write(value) }
            val fd = ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_READ_ONLY
            )
            try {
                // Removing the inline key stops the receiver from seeing both an inline copy and a
                // descriptor copy under the same name.
                data.remove(key)
                data.putParcelable("${key}_fd", fd)
            } catch (error: Throwable) {
                // If adding the descriptor to the bundle fails, it is closed here, since no caller
                // receives it.
                fd.close()
                throw error
            }
            fd
        } finally {
            // The file is deleted on both success and failure, so no temporary file is left in the
            // cache directory.
            file.delete()
        }
    }
}
