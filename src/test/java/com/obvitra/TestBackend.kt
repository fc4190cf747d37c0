package com.obvitra

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer

/**
 * The backend stand-in for tests: [start] runs a fresh one (state from the seed) on a free port of
 * this machine, and the "obvitra.backend" setting points every client of the app at it.
 */
object TestBackend {
    lateinit var server: BackendServer

    fun start(): BackendServer {
        if (::server.isInitialized) server.stop()
        server = BackendServer().start()
        System.setProperty("obvitra.backend", server.url)
        return server
    }

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
