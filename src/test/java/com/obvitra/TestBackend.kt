package com.obvitra

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer

/**
 * One backend stand-in for the whole test run, on a free port of this machine; the
 * "obvitra.backend" setting points every client of the app at it.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer().start().also { System.setProperty("obvitra.backend", it.url) }
    }

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        server
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
