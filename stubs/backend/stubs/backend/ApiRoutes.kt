// Part of the backend stand-in (see BackendServer.kt): the game's API under /api/ (UsersApi,
// NotificationsApi, TracksApi, RacecardsApi, StablesApi, GlobalLeaderboardApi, games, app settings),
// the CMS under /cms/ and SalesForce web-to-case under /salesforce/.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.Period
import java.util.Locale

val NO_AUTH = detail(401, "Authentication credentials were not provided.")
val NOT_FOUND = detail(404, "Not found.")

/** Dates come as yyyy-MM-dd (optionally with a time), MM/dd/yyyy or yyyyMMdd; null if none fits. */
fun normDate(s: String?): String? {
    if (s.isNullOrBlank()) return null
    for (p in listOf("yyyy-MM-dd", "MM/dd/yyyy", "yyyyMMdd")) {
        val f = SimpleDateFormat(p, Locale.US).apply { isLenient = false }
        runCatching { return SimpleDateFormat("yyyy-MM-dd").format(f.parse(s)) }
    }
    return null
}

// ---- users ----
fun Store.getMe(r: Req) = currentUser(r)?.let { ok(userJson(it)) } ?: if (r.token?.let { tokens[it] } != null) NOT_FOUND else NO_AUTH

private fun Store.updateProfile(u: User, b: JsonObject) {
    b.str("first_name")?.let { u.firstName = it }
    b.str("last_name")?.let { u.lastName = it }
    b.str("email")?.let { u.email = it }
    normDate(b.str("birthdate"))?.let { u.birthdate = it }
    b.str("zip_code")?.let { u.zipCode = it }
    b.str("country")?.let { u.country = it }
    b.str("stable_name")?.let { u.stableName = it }
    if (b.has("deposit_limit")) u.depositLimit = b.int("deposit_limit")
}

fun Store.patchMe(r: Req): Res {
    val u = currentUser(r) ?: return NO_AUTH
    updateProfile(u, r.body)
    return ok(userJson(u))
}

fun Store.patchProfile(r: Req): Res {
    val u = currentUser(r) ?: return NO_AUTH
    updateProfile(u, r.body)
    return ok(profileJson(u))
}

/** Pusher interests: the user's own channel and one per game the user has a stable in. */
fun Store.interests(r: Req): Res {
    val u = currentUser(r) ?: return NO_AUTH
    return ok(tree(listOf("user-${u.id}") + stables.filter { it.user == u.id }.map { "game-${it.game.id}" }.distinct()))
}

/** POST signup/ with the UserSerializer body {"user": {...}, "profile": {...}}, after the Auth0 account exists. */
fun Store.signup(r: Req): Res {
    val u = r.body.obj("user") ?: r.body
    val p = r.body.obj("profile") ?: JsonObject()
    val auth = authUser(u.str("auth0_id")?.takeIf { it.isNotEmpty() } ?: r.token?.let { tokens[it] }) ?: return detail(400, "A valid auth0_id is required.")
    val email = u.str("email") ?: auth.email
    if (users.any { it.auth0Id == auth.userId || it.email.equals(email, true) }) return detail(400, "A user with that email already exists.")
    val user = User((users.maxOfOrNull { it.id } ?: 0) + 1, email, u.str("first_name") ?: "", u.str("last_name") ?: "", auth.userId,
        normDate(p.str("birthdate")), p.str("zip_code"), p.str("country"), p.str("stable_name"))
    users += user
    return ok(userJson(user), 201)
}

fun Store.checkExcludeStatus(r: Req): Res =
    if (r.body.str("email")?.lowercase() in excludedEmails) ok(jo("message" to "User is self-excluded.", "detail" to "User is self-excluded."), 403)
    else ok(jo("message" to "User is not excluded."))

/** GET profile/birthday/validate?zip=&birthday=: old enough, and not in a zip area where play is barred. */
fun Store.validateBirthday(r: Req): Res {
    val day = normDate(r.q("birthday"))?.let { LocalDate.parse(it) } ?: return detail(400, "Enter a valid birthday.")
    if (blockedZips.any { r.q("zip")?.startsWith(it) == true }) return detail(400, "Play is not available in your area.")
    if (Period.between(day, today).years < minAge) return detail(400, "You must be at least $minAge years old to play.")
    return ok(tree("OK"))
}

private fun Store.finishedStables(userId: Int) = stables.filter { it.user == userId && gameState(it.game) == "FINISHED" }
    .sortedByDescending { it.game.racecard.date }

fun Store.userHistory(r: Req): Res {
    val u = user(r.params[0].toIntOrNull()) ?: return NOT_FOUND
    val done = finishedStables(u.id)
    val ranks = done.map { rank(it) }
    val pts = userPoints(u)
    val all = stables.count { it.user == u.id }
    return ok(jo("id" to u.id, "stable_name" to u.stableName, "score" to pts, "rank" to globalRanking().indexOf(u) + 1,
        "average_score" to if (all == 0) 0.0 else pts.toDouble() / all, "stable_count" to all,
        "finishes" to jo("win" to ranks.count { it == 1 }, "place" to ranks.count { it == 2 }, "show" to ranks.count { it == 3 },
            "fourth" to ranks.count { it == 4 }, "fifth" to ranks.count { it == 5 },
            "win_percentage" to if (done.isEmpty()) 0.0 else ranks.count { it == 1 } * 100.0 / done.size, "total_races" to done.size,
            "average_finish" to if (done.isEmpty()) 0 else ranks.sum() / done.size,
            "average_points_per_race" to if (done.isEmpty()) 0.0 else done.sumOf { stableScore(it) }.toDouble() / done.size)))
}

fun Store.pastPerformances(r: Req): Res {
    val u = user(r.params[0].toIntOrNull()) ?: return NOT_FOUND
    return ok(page(r, finishedStables(u.id).map {
        jo("id" to it.id, "score" to stableScore(it), "race_date" to it.game.racecard.date.format(DAY), "game_name" to it.game.info.str("name"),
            "game_id" to it.game.id, "track_code" to it.game.racecard.track.str("code"), "rank" to rank(it), "points" to stableScore(it))
    }))
}

// ---- follows ----
/** POST follows/ {owner, horse | user}: follows a horse (by external id) or a user's stable; the owner is the signed-in user. */
fun Store.follow(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    val horse = r.body.str("horse")
    val user = r.body.int("user")
    if (horse == null && user == null) return detail(400, "A horse or a user to follow is required.")
    follows.firstOrNull { it.owner == me.id && it.horse == horse && it.user == user }?.let { return ok(followJson(it)) }
    val f = Follow(id(), me.id, horse, user)
    follows += f
    return ok(followJson(f), 201)
}

/** GET follows/?horse= or ?stable=: the signed-in user's follows of that horse, or of that stable's owner. */
fun Store.searchFollows(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    val stableOwner = r.qi("stable")?.let { stable(it)?.user }
    return ok(page(r, follows.filter { it.owner == me.id }
        .filter { f -> (r.q("horse") == null || f.horse == r.q("horse")) && (r.q("stable") == null || (f.user != null && f.user == stableOwner)) }
        .map { followJson(it) }))
}

fun Store.unfollow(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    val f = follows.firstOrNull { it.id == r.params[0].toIntOrNull() && it.owner == me.id } ?: return NOT_FOUND
    follows -= f
    return noContent()
}

private fun Store.followUserJson(f: Follow, other: User?) = jo("follow_id" to f.id, "user" to other?.id, "owner" to f.owner.toString(),
    "stable_name" to other?.stableName, "stable_points" to other?.let { userPoints(it) }, "num_entries" to stables.count { it.user == other?.id })

fun Store.followsUsers(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    return ok(page(r, follows.filter { it.owner == me.id && it.user != null }.map { followUserJson(it, user(it.user)) }))
}

fun Store.followers(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    // follow_id is the signed-in user's own follow of that follower (none if not followed back): the app unfollows with it.
    return ok(page(r, follows.filter { it.user == me.id }.map { f ->
        val mine = follows.firstOrNull { it.owner == me.id && it.user == f.owner }
        followUserJson(mine ?: f, user(f.owner)).apply { if (mine == null) remove("follow_id") }
    }))
}

fun Store.followsHorses(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    return ok(page(r, follows.filter { it.owner == me.id && it.horse != null }.map { f ->
        val runs = runners.filter { it.horse.str("external_id") == f.horse }
        jo("follow_id" to f.id, "external_id" to f.horse, "name" to horses[f.horse]?.str("name"),
            "total_points" to runs.sumOf { score(it) ?: 0 }.toDouble(), "number_runners" to runs.size)
    }))
}

// ---- notifications ----
fun Store.notifications(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    return ok(page(r, notes.filter { it.user == me.id && !it.dismissed }.sortedByDescending { it.created }.map { noteJson(it) }))
}

fun Store.dismissNotification(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    val n = notes.firstOrNull { it.id == r.params[0].toIntOrNull() && it.user == me.id && !it.dismissed } ?: return NOT_FOUND
    if (n.info.bool("is_dismissible") == false) return detail(400, "This notification can't be dismissed.")
    n.dismissed = true
    return noContent()
}

// ---- tracks, racecards, runners, games ----
fun Store.tracksList(r: Req) = ok(page(r, tracks))

fun Store.racecardsList(r: Req) = ok(page(r, racecards.sortedBy { it.date }.map { racecardJson(it) }))

fun Store.racecard(r: Req) = racecards.firstOrNull { it.id == r.params[0].toIntOrNull() }?.let { ok(racecardJson(it)) } ?: NOT_FOUND

fun Store.runnerById(r: Req) = runner(r.params[0].toIntOrNull())?.let { ok(runnerJson(it, true)) } ?: NOT_FOUND

/** GET horses/{external_id}: the horse's next entry, or its latest if it has none to come. */
fun Store.runnerByExternalId(r: Req): Res {
    val runs = runners.filter { it.horse.str("external_id") == r.params[0] }.sortedBy { it.race.post }
    return (runs.firstOrNull { !it.race.post.isBefore(now()) } ?: runs.lastOrNull())?.let { ok(runnerJson(it, true)) } ?: NOT_FOUND
}

/** GET games/?start_date=&end_date= (yyyy-MM-dd, both inclusive, either optional): games by their racecard's date. */
fun Store.gamesList(r: Req): Res {
    val from = normDate(r.q("start_date") ?: r.q("date"))?.let { LocalDate.parse(it) }
    val to = normDate(r.q("end_date") ?: r.q("date"))?.let { LocalDate.parse(it) }
    return ok(page(r, games.filter { g -> (from == null || !g.racecard.date.isBefore(from)) && (to == null || !g.racecard.date.isAfter(to)) }
        .sortedWith(compareBy<Game> { it.racecard.races.minOf { r -> r.post } }.thenBy { it.id }).map { gameJson(it) }))
}

fun Store.gameById(r: Req) = game(r.params[0].toIntOrNull())?.let { ok(gameJson(it)) } ?: NOT_FOUND

// ---- stables and leaderboards ----
fun Store.stableById(r: Req) = stable(r.params[0].toIntOrNull())?.let { ok(stableJson(it)) } ?: NOT_FOUND

fun Store.stablesList(r: Req) = ok(page(r, stables.filter { s -> (r.qi("user") == null || s.user == r.qi("user")) && (r.qi("game") == null || s.game.id == r.qi("game")) }
    .map { stableJson(it) }))

private fun Store.runnerIds(g: Game, b: JsonObject) = b.arr("runners").mapNotNull { it.asString.toDoubleOrNull()?.toInt() }
    .filter { id -> g.racecard.runners.any { it.id == id } }.distinct()

/** POST stables/ {game, runners}: enters the signed-in user in an open game; the entry fee comes off the balance. */
fun Store.createStable(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    val g = game(r.body.int("game")) ?: return detail(400, "A valid game is required.")
    if (gameState(g) != "OPEN") return detail(400, "This game has already started.")
    if (stables.count { it.game == g && it.user == me.id } >= (g.info.int("stable_limit") ?: Int.MAX_VALUE)) return detail(400, "You have reached the stable limit for this game.")
    val fee = g.info.dbl("entry_fee") ?: 0.0
    val acct = account(me.id)
    if (fee > 0 && acct != null) {
        if (acct.balance < fee) return detail(400, "Insufficient funds to enter this game.")
        acct.balance -= fee
        acct.activity += activity("bet", "placedBet", fee, now())
    }
    val s = Stable(id(), me.id, g, runnerIds(g, r.body), r.body.str("name"), r.body.bool("is_submitted") ?: false, now(), now(), if (acct != null) fee else 0.0)
    stables += s
    return ok(stableJson(s), 201)
}

/** PUT stables/{id}/: the owner changes its runners, name or submitted flag. */
fun Store.updateStable(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    val s = stable(r.params[0].toIntOrNull()) ?: return NOT_FOUND
    if (s.user != me.id) return detail(403, "You do not have permission to perform this action.")
    if (r.body.has("runners")) s.runners = runnerIds(s.game, r.body)
    r.body.str("name")?.let { s.name = it }
    r.body.bool("is_submitted")?.let { s.submitted = it }
    s.updated = now()
    return ok(stableJson(s))
}

/** DELETE stables/{id}/: the owner discards it; before the game starts the entry fee is refunded. */
fun Store.deleteStable(r: Req): Res {
    val me = currentUser(r) ?: return NO_AUTH
    val s = stable(r.params[0].toIntOrNull()) ?: return NOT_FOUND
    if (s.user != me.id) return detail(403, "You do not have permission to perform this action.")
    if (s.feePaid > 0 && gameState(s.game) == "OPEN") account(me.id)?.let {
        it.balance += s.feePaid
        it.activity += activity("bet", "refund", s.feePaid, now())
    }
    stables -= s
    return noContent()
}

fun Store.leaderboard(r: Req): Res {
    val g = game(r.qi("game")) ?: return detail(400, "A valid game is required.")
    return ok(page(r, gameStables(g).map { leaderboardJson(it) }))
}

fun Store.globalLeaderboard(r: Req): Res {
    val ranking = globalRanking()
    return ok(page(r, ranking.map { jo("id" to it.id, "stable_name" to it.stableName, "score" to userPoints(it), "rank" to ranking.indexOf(it) + 1) }))
}

// ---- app settings ----
fun Store.appSettingsList(r: Req) = ok(tree(appSettings))

fun Store.versionRequirementGet(r: Req) = ok(versionRequirement)

// ---- CMS (JSON:API, as CmsResponseDeserializer reads it) ----
private fun titleOf(r: Req) = r.query["filter[title]"] ?: ""

fun Store.cmsPage(r: Req): Res {
    val t = titleOf(r)
    val data = cmsPages.filter { it.str("title").equals(t, true) }.map {
        jo("type" to "node--html_content", "id" to "page-" + it.str("title")!!.lowercase().replace(' ', '-'),
            "attributes" to jo("title" to it.str("title"), "body" to jo("value" to it.str("html"), "format" to "full_html", "processed" to it.str("html"), "summary" to "")))
    }
    return ok(jo("jsonapi" to jo("version" to "1.0"), "data" to JsonArray().apply { data.forEach { add(it) } }))
}

fun Store.cmsText(r: Req): Res {
    val t = titleOf(r)
    val data = cmsTexts.filter { it.str("title").equals(t, true) }.map {
        jo("type" to "node--text_content_for_app", "id" to "text-" + it.str("title")!!.lowercase().replace(' ', '-'),
            "attributes" to jo("title" to it.str("title"), "field_plain_text" to it.str("text")))
    }
    return ok(jo("jsonapi" to jo("version" to "1.0"), "data" to JsonArray().apply { data.forEach { add(it) } }))
}

// ---- SalesForce web-to-case ----
/** POST servlet/servlet.WebToCase: the case's fields (form, JSON or query) are recorded; see BackendServer.webToCaseSubmissions. */
fun Store.webToCase(r: Req): Res {
    webToCases += r.body.deepCopy().apply { r.query.forEach { (k, v) -> if (!has(k)) addProperty(k, v) } }
    return Res(200, "", "text/html; charset=utf-8")
}
