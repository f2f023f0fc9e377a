package ru.minolia.app.service

import android.os.ParcelFileDescriptor
import java.io.IOException

class TunLease internal constructor(
    private val descriptor: ParcelFileDescriptor,
) {
    private var closed = false

    /**
     * Returns an owned duplicate of the TUN descriptor. `detachFd` transfers that
     * descriptor's lifetime to the caller, so closing this lease does not invalidate it.
     */
    @Synchronized
    @Throws(IOException::class)
    fun duplicateForNative(): Int {
        // A closed lease must not hand out new descriptors.
        check(!closed) { "TUN lease is closed" }
        val duplicate = ParcelFileDescriptor.dup(descriptor.fileDescriptor)
        try {
            return duplicate.detachFd()
        } catch (failure: Throwable) {
            // If detaching fails, the duplicate is closed so it does not leak.
            duplicate.close()
            throw failure
        }
    }

    @Synchronized
    fun closeSafely(): Boolean {
        if (closed) return true
        // Set before closing, so a failed close is never retried and later calls return true.
        closed = true
        return try {
            descriptor.close()
            true
        } catch (_: Exception) {
            false
        }
    }
}
