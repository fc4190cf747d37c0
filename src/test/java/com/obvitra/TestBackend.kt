package com.obvitra

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.games.data.GamesRepository
import com.obvitra.racecards.data.source.RacecardRepository
import com.obvitra.stables.data.StablesRepository
import com.obvitra.user.UserController
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The backend stand-in for tests: [start] runs a fresh one (state from the seed) on a free port of
 * this machine, and the "obvitra.backend" setting points every client of the app at it. It first
 * lets the previous test's background work end, so that none of it refills the state it resets.
 */
object TestBackend {
    lateinit var server: BackendServer

    /** Tasks given to the app's Schedulers.io() and not yet finished (a request runs in its task). */
    private val ioTasks = AtomicInteger()
    private val ioPool = Executors.newCachedThreadPool { Thread(it, "app-io").apply { isDaemon = true } }
    private val io = Schedulers.from(Executor { task ->
        ioTasks.incrementAndGet()
        ioPool.execute { try { task.run() } finally { ioTasks.decrementAndGet() } }
    })

    fun start(): BackendServer {
        androidRetrofitCallbacks()
        RxJavaPlugins.setIoSchedulerHandler { io }
        settle()
        freshProcess()
        if (::server.isInitialized) server.stop()
        server = BackendServer().start()
        System.setProperty("obvitra.backend", server.url)
        return server
    }

    /** [start] with the seed as [edit] changes it. */
    fun startWith(edit: (JsonObject) -> Unit): BackendServer {
        val seed = JsonParser.parseString(File("stubs/backend/seed.json").readText()).asJsonObject.also(edit)
        System.setProperty("backend.seed", File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }.path)
        try { return start() } finally { System.clearProperty("backend.seed") }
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

    /**
     * Robolectric keeps the app's singletons from one test to the next, where a device would start a
     * new process: what an earlier test left in them goes (subscribers of activities it never ended,
     * the logged-in user, cached games and stables, a wait dialog or message bar whose window and
     * timeout went with that test's environment).
     */
    private fun freshProcess() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        WaitDialog::class.java.getDeclaredField("dialog").apply { isAccessible = true }.set(WaitDialog, null)
        val snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        val manager = snackbars.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        for (f in listOf("currentSnackbar", "nextSnackbar")) snackbars.getDeclaredField(f).apply { isAccessible = true }.set(manager, null)
        UserController.instance.apply {
            loggedInUser = null; currentStableId = null; userNotifications = null; isEditingStable = false; userWageringAccount = null
        }
        (AppSettings::class.java.getDeclaredField("appSettings").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        GamesRepository.instance.invalidateCache()
        RacecardRepository.instance.invalidateCache()
        StablesRepository.instance.invalidateCache()
    }

    /**
     * Runs [block] while the stand-in answers nothing: a request sent meanwhile is answered after
     * [block] returns, so the app can be made to leave a screen before an answer comes. Nothing in
     * [block] may wait for an answer on the main thread.
     */
    fun <T> held(block: () -> T): T =
        synchronized(BackendServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(server)) { block() }

    /** The errors that reached RxJavaPlugins (a crash on a device) while [block] ran. */
    fun rxErrors(block: () -> Unit): List<Throwable> {
        val errors = ArrayList<Throwable>()
        RxJavaPlugins.setErrorHandler { errors += it }
        try { block() } finally { RxJavaPlugins.setErrorHandler(null) }
        return errors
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

    /**
     * Runs the main looper until the app's background work (Schedulers.io()) and the main looper are
     * both idle, so every Rx request started so far has been answered and handled, for at most
     * [seconds]. Calls made with Retrofit's enqueue() run on OkHttp's threads and are not awaited.
     */
    fun settle(seconds: Int = 10) = waitFor(seconds) { ioTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
}
