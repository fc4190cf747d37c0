// Stand-in for the servers the app talks to and that can't be had here: the game's API (the hosts in
// the *ApiClient files: users, notifications, tracks, racecards, stables, global leaderboard,
// wagering), the CMS (cms/api/CmsApiClient), the Auth0 authentication API the Auth0 Android SDK 1.x
// calls, and SalesForce web-to-case (common/api/SalesForceApiClient). One HTTP server on the JDK's
// com.sun.net.httpserver keeps the state in memory, seeded from stubs/backend/seed.json, and computes
// each answer from the requests it got. All hosts share one port; BASE_PATHS maps each base URL.
package stubs.backend

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private class Route(val method: String, pattern: String, val handle: (Req) -> Res) {
    val regex = Regex(pattern.split("{}").joinToString("([^/]+)") { Regex.escape(it) } + "/?")
}

class BackendServer(private val requestedPort: Int = 0, seed: File = File(System.getProperty("backend.seed", "stubs/backend/seed.json"))) {
    private val store = Store(seed)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    /** Prints each request and its status (main turns it on). */
    var log = false

    private val routes: List<Route> = store.run {
        listOf(
            // Auth0 authentication API (AuthenticationAPIClient paths)
            Route("POST", "/auth0/oauth/token", this::oauthToken),
            Route("POST", "/auth0/oauth/ro", this::oauthRo),
            Route("POST", "/auth0/dbconnections/signup", this::auth0Signup),
            Route("POST", "/auth0/dbconnections/change_password", this::changePassword),
            Route("GET", "/auth0/userinfo", this::userInfo),
            Route("POST", "/auth0/tokeninfo", this::tokenInfo),
            Route("POST", "/auth0/oauth/revoke", this::revoke),
            // UsersApi
            Route("GET", "/api/me", this::getMe),
            Route("PATCH", "/api/me", this::patchMe),
            Route("PATCH", "/api/profile", this::patchProfile),
            Route("GET", "/api/me/interests", this::interests),
            Route("POST", "/api/signup", this::signup),
            Route("POST", "/api/check-exclude-status", this::checkExcludeStatus),
            Route("GET", "/api/profile/birthday/validate", this::validateBirthday),
            Route("GET", "/api/user-history/{}", this::userHistory),
            Route("GET", "/api/user-history/{}/past-performances", this::pastPerformances),
            Route("POST", "/api/follows", this::follow),
            Route("GET", "/api/follows", this::searchFollows),
            Route("DELETE", "/api/follows/{}", this::unfollow),
            Route("GET", "/api/follows-users", this::followsUsers),
            Route("GET", "/api/follows-horses", this::followsHorses),
            Route("GET", "/api/followers", this::followers),
            // NotificationsApi
            Route("GET", "/api/notifications", this::notifications),
            Route("DELETE", "/api/notifications/{}/dismiss", this::dismissNotification),
            // TracksApi, RacecardsApi, games (for GamesRepository)
            Route("GET", "/api/tracks", this::tracksList),
            Route("GET", "/api/racecards", this::racecardsList),
            Route("GET", "/api/racecards/{}", this::racecard),
            Route("GET", "/api/horses/{}", this::runnerByExternalId),
            Route("GET", "/api/runners/{}", this::runnerById),
            Route("GET", "/api/games", this::gamesList),
            Route("GET", "/api/games/{}", this::gameById),
            // StablesApi, GlobalLeaderboardApi
            Route("GET", "/api/stables/{}", this::stableById),
            Route("GET", "/api/stables", this::stablesList),
            Route("POST", "/api/stables", this::createStable),
            Route("PUT", "/api/stables/{}", this::updateStable),
            Route("DELETE", "/api/stables/{}", this::deleteStable),
            Route("GET", "/api/leaderboard", this::leaderboard),
            Route("GET", "/api/global-leaderboard", this::globalLeaderboard),
            // WageringApi
            Route("GET", "/api/wagering/user-account/me", this::getAccount),
            Route("PUT", "/api/wagering/user-account", this::updateAccount),
            Route("POST", "/api/wagering/user-account", this::addAccount),
            Route("GET", "/api/wagering/funding-vehicles/cards/account/me", this::cards),
            Route("GET", "/api/wagering/funding-vehicles/cards/{}", this::card),
            Route("POST", "/api/wagering/funding-vehicles/cards", this::addCard),
            Route("PUT", "/api/wagering/funding-vehicles/cards", this::updateCard),
            Route("PUT", "/api/wagering/funding-vehicles/cards/{}/deactivate") { setCardStatus(it, "INACTIVE") },
            Route("PUT", "/api/wagering/funding-vehicles/cards/{}/activate") { setCardStatus(it, "ACTIVE") },
            Route("DELETE", "/api/wagering/funding-vehicles/cards/{}", this::deleteCard),
            Route("GET", "/api/wagering/funding-vehicles/bank-accounts/account/me", this::banks),
            Route("POST", "/api/wagering/funding-vehicles/bank-accounts", this::addBank),
            Route("PUT", "/api/wagering/funding-vehicles/bank-accounts", this::updateBank),
            Route("DELETE", "/api/wagering/funding-vehicles/bank-accounts/{}", this::deleteBank),
            Route("GET", "/api/wagering/Promo", this::checkPromo),
            Route("GET", "/api/wagering/user-account/me/activity", this::activityList),
            Route("GET", "/api/wagering/user-account/me/balance", this::balance),
            Route("POST", "/api/wagering/user-account/me/withdrawal", this::withdraw),
            Route("POST", "/api/wagering/user-account/me/deposit", this::deposit),
            Route("GET", "/api/wagering/user-account/me/gamecredits", this::gameCredits),
            Route("POST", "/api/deposit/open-order", this::openDepositOrder),
            Route("POST", "/api/withdraw", this::withdrawUk),
            // app settings (for AppSettingsApiClient), version requirement, Pusher Beams auth
            Route("GET", "/api/app-settings", this::appSettingsList),
            Route("GET", "/api/version-requirement", this::versionRequirementGet),
            Route("GET", "/api/pusher/beams-auth", this::beamsAuth),
            // CmsApi
            Route("GET", "/cms/jsonapi/node/html_content", this::cmsPage),
            Route("GET", "/cms/jsonapi/node/text_content_for_app", this::cmsText),
            // SalesForce web-to-case
            Route("POST", "/salesforce/servlet/servlet.WebToCase", this::webToCase),
        )
    }

    val port: Int get() = server?.address?.port ?: requestedPort
    /** The stand-in's root URL, e.g. http://127.0.0.1:8080 (no trailing slash). */
    val url: String get() = InetAddress.getLoopbackAddress().hostAddress.let { if (':' in it) "[$it]" else it }.let { "http://$it:$port" }

    fun start(): BackendServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.executor = executor
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** baseUrlFor(original, url): the base URL of this running stand-in that replaces original. */
    fun baseUrlFor(original: String) = baseUrlFor(original, url)

    // ---- state accessors for tests (copies) ----
    /** Auth0 change_password requests: email, connection, client_id, at. */
    val passwordResetRequests: List<JsonObject> get() = synchronized(store) { store.passwordResets.map { it.deepCopy() } }
    /** SalesForce web-to-case submissions: the fields as sent (orgid, name, email, phone, type, description, ...). */
    val webToCaseSubmissions: List<JsonObject> get() = synchronized(store) { store.webToCases.map { it.deepCopy() } }
    /** UK deposit/open-order requests: account, amount, at. */
    val ukDepositOrders: List<JsonObject> get() = synchronized(store) { store.ukDepositOrders.map { it.deepCopy() } }
    /** Sets the Android version codes GET version-requirement answers (latest, required). */
    fun setVersionRequirement(latest: String, required: String) = synchronized(store) {
        store.versionRequirement.addProperty("android_latest_version", latest)
        store.versionRequirement.addProperty("android_required_version", required)
    }
    fun hasAuth0Account(email: String): Boolean = synchronized(store) { store.authUsers.any { it.email.equals(email, true) } }
    fun userJson(email: String): JsonObject? = synchronized(store) { store.userByEmail(email)?.let { store.userJson(it) } }
    fun balanceOf(email: String): Double? = synchronized(store) { store.account(store.userByEmail(email)?.id)?.balance }
    fun wageringAccountOf(email: String): JsonObject? = synchronized(store) { store.account(store.userByEmail(email)?.id)?.let { store.accountJson(it) } }
    /** The user's stored cards and bank accounts, as kept (full numbers). */
    fun cardsOf(email: String): List<JsonObject> = synchronized(store) { store.account(store.userByEmail(email)?.id)?.cards?.map { it.deepCopy() } ?: emptyList() }
    fun banksOf(email: String): List<JsonObject> = synchronized(store) { store.account(store.userByEmail(email)?.id)?.banks?.map { it.deepCopy() } ?: emptyList() }
    fun stablesOf(email: String): List<JsonObject> = synchronized(store) { store.stables.filter { it.user == store.userByEmail(email)?.id }.map { store.stableJson(it) } }
    fun followsOf(email: String): List<JsonObject> = synchronized(store) { store.follows.filter { it.owner == store.userByEmail(email)?.id }.map { store.followJson(it) } }
    /** The user's notifications that aren't dismissed. */
    fun notificationsOf(email: String): List<JsonObject> = synchronized(store) { store.notes.filter { it.user == store.userByEmail(email)?.id && !it.dismissed }.map { store.noteJson(it) } }

    private fun handle(ex: HttpExchange) {
        val res = try {
            val raw = ex.requestURI.rawPath.replace(Regex("/{2,}"), "/")
            // The app's "obvitra.backend" setting sends each call as /<original host>/<path>.
            val path = raw.split('/').getOrNull(1)?.takeIf { '.' in it }?.let { baseUrlFor("https:/$raw", "") } ?: raw
            val req = Req(ex.requestMethod, path, ex.requestURI.rawQuery, ex.requestHeaders, ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val matches = routes.mapNotNull { rt -> rt.regex.matchEntire(path)?.let { rt to it } }
            val hit = matches.firstOrNull { it.first.method == req.method }
            when {
                hit != null -> {
                    req.params = hit.second.groupValues.drop(1).map { java.net.URLDecoder.decode(it, "UTF-8") }
                    synchronized(store) { hit.first.handle(req) }
                }
                matches.isNotEmpty() -> detail(405, "Method \"${req.method}\" not allowed.")
                else -> NOT_FOUND
            }
        } catch (e: Exception) {
            detail(500, "Stand-in error: $e")
        }
        if (log) println("${ex.requestMethod} ${ex.requestURI} -> ${res.status}")
        val bytes = res.body.toByteArray(Charsets.UTF_8)
        if (res.body.isNotEmpty()) ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.status, if (res.status == 204 || bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { if (bytes.isNotEmpty() && res.status != 204) it.write(bytes) }
    }

    companion object {
        /** Each base URL of the app's clients -> the path on this server that stands in for it. */
        val BASE_PATHS: Map<String, String> = linkedMapOf(
            "https://api.racing-app.example/api/" to "/api/",      // UsersApiClient, NotificationsApiClient, TracksApiClient
            "https://api.service-host.example/api/" to "/api/",    // GlobalLeaderboardApiClient
            "https://api.horse-game.example/api/" to "/api/",      // StablesApiClient
            "https://api.wagering-service.example/api/" to "/api/", // WageringApiClient
            "https://api.raceday.example/api/" to "/api/",         // RacecardsApiClient
            "https://api.appserver.example/api/" to "/api/",       // UserController's Pusher Beams auth URL
            "https://cms.example/" to "/cms/",                     // CmsApiClient
            "https://cms.service-host.example/" to "/lobby/",      // LobbyApiClient (declares no endpoints)
            "https://webto.salesforce.com/" to "/salesforce/",     // SalesForceApiClient
            "https://auth.racing-app.example/" to AUTH0_PATH,      // Auth0Api.DOMAIN
        )
        /** Any Auth0 tenant domain (host ending in auth0.com, with or without scheme) -> this path. */
        const val AUTH0_PATH = "/auth0/"

        /**
         * The URL that replaces original when the stand-in runs at root (e.g. "http://127.0.0.1:8080"):
         * a known base URL's prefix, or an Auth0 domain, becomes root + its path; anything else is
         * returned unchanged.
         */
        fun baseUrlFor(original: String, root: String): String {
            val o = if ("://" in original) original else "https://$original"
            val base = root.trimEnd('/')
            BASE_PATHS.entries.firstOrNull { o.startsWith(it.key) || "$o/" == it.key }?.let { return base + it.value + (if (o.startsWith(it.key)) o.removePrefix(it.key) else "") }
            val uri = runCatching { URI(o) }.getOrNull() ?: return original
            if (uri.host?.endsWith("auth0.com") == true) return base + AUTH0_PATH + (uri.rawPath ?: "").trimStart('/')
            return original
        }
    }
}

/** Starts the stand-in on 127.0.0.1 at the port given as first argument (default 8080) and prints its URL. */
fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 8080)
    server.log = true
    server.start()
    println("Backend stand-in listening on ${server.url}/  (e.g. ${server.baseUrlFor("https://api.racing-app.example/api/")})")
}
