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
        androidRetrofitCallbacks()
        if (::server.isInitialized) server.stop()
        server = BackendServer().start()
        System.setProperty("obvitra.backend", server.url)
        return server
    }

    /**
     * Retrofit picks its platform once, from java.vm.name: on a device ("Dalvik") enqueue()
     * callbacks run on the main thread, on a plain JVM on OkHttp's threads, where the app's
     * callbacks may not touch views. Retrofit's platform is fixed here as on a device.
     */
    private fun androidRetrofitCallbacks() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform") } finally { System.setProperty("java.vm.name", vm) }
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
