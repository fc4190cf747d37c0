// Part of the backend stand-in (see BackendServer.kt): the in-memory state, loaded from seed.json,
// and the JSON views of it that every answer is built from.
package stubs.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

class AuthUser(val userId: String, var email: String, var password: String, val created: LocalDateTime)
class User(
    val id: Int, var email: String, var firstName: String, var lastName: String, val auth0Id: String,
    var birthdate: String?, var zipCode: String?, var country: String?, var stableName: String?,
    var isAdmin: Boolean = false, var depositLimit: Int? = null
)
class Race(val number: Int, val post: LocalDateTime, val info: JsonObject)
class Runner(val id: Int, val horse: JsonObject, val racecard: Int, val race: Race, val program: Int, val entry: JsonObject)
class Racecard(val id: Int, val track: JsonObject, val date: LocalDate, val races: List<Race>, val runners: MutableList<Runner>, val created: LocalDateTime)
class Game(val id: Int, val racecard: Racecard, val info: JsonObject, val created: LocalDateTime)
class Stable(val id: Int, val user: Int, val game: Game, var runners: List<Int>, var name: String?, var submitted: Boolean, val created: LocalDateTime, var updated: LocalDateTime, var feePaid: Double = 0.0)
class Follow(val id: Int, val owner: Int, val horse: String?, val user: Int?)
class Note(val id: Int, val user: Int, val info: JsonObject, val created: LocalDateTime, var dismissed: Boolean = false)
class Account(
    val guid: String, val user: Int, var name: String?, var demographics: JsonObject, var balance: Double,
    val cards: MutableList<JsonObject>, val banks: MutableList<JsonObject>, val activity: MutableList<JsonObject>,
    val credits: MutableList<JsonObject>, val created: LocalDateTime, var updated: LocalDateTime
)

val DAY: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
/** Local time with six zero fraction digits: fits "yyyy-MM-dd'T'HH:mm:ss.SSSSSS" and, by prefix, "yyyy-MM-dd". */
val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000000'")
val POST_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("hh:mma", Locale.US)

class Store(seedFile: File) {
    private val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val random = SecureRandom()
    val loaded: LocalDateTime = LocalDateTime.now().withSecond(0).withNano(0)
    val today: LocalDate = loaded.toLocalDate()
    fun now(): LocalDateTime = LocalDateTime.now()

    val connection = seed.str("auth0_connection") ?: "Username-Password-Authentication"
    val minAge = seed.int("min_age") ?: 18
    val blockedZips = seed.arr("blocked_zip_prefixes").map { it.asString }
    val excludedEmails = seed.arr("self_excluded_emails").map { it.asString.lowercase() }
    private val resultsAfter = (seed.int("results_after_minutes") ?: 20).toLong()
    private val points = seed.obj("points_by_finish")!!
    private val tiers = seed.arr("tiers").map { it.asJsonObject }
    val versionRequirement: JsonObject = seed.obj("version_requirement") ?: JsonObject()
    val appSettings: List<JsonElement> = seed.arr("app_settings")
    val promoCodes = seed.arr("promo_codes").map { it.asJsonObject }
    val cmsPages = seed.arr("cms_pages").map { it.asJsonObject }
    val cmsTexts = seed.arr("cms_texts").map { it.asJsonObject }

    val authUsers = mutableListOf<AuthUser>()
    val users = mutableListOf<User>()
    val tracks = seed.arr("tracks").map { it.asJsonObject }
    val horses = seed.arr("horses").map { it.asJsonObject }.associateBy { it.str("external_id")!! }
    val racecards = mutableListOf<Racecard>()
    val runners = mutableListOf<Runner>()
    val games = mutableListOf<Game>()
    val stables = mutableListOf<Stable>()
    val follows = mutableListOf<Follow>()
    val notes = mutableListOf<Note>()
    val accounts = mutableListOf<Account>()
    /** Issued access and id tokens -> Auth0 user id; refresh tokens -> Auth0 user id. */
    val tokens = mutableMapOf<String, String>()
    val refreshTokens = mutableMapOf<String, String>()
    val passwordResets = mutableListOf<JsonObject>()
    val webToCases = mutableListOf<JsonObject>()
    val ukDepositOrders = mutableListOf<JsonObject>()
    private var nextId = 1000

    fun id() = nextId++
    fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun guid() = hex(16).let { "${it.substring(0, 8)}-${it.substring(8, 12)}-${it.substring(12, 16)}-${it.substring(16, 20)}-${it.substring(20)}" }
    fun daysAgo(o: JsonObject): LocalDateTime = loaded.plusDays((o.int("day_offset") ?: 0).toLong())

    init {
        for (u in seed.arr("users").map { it.asJsonObject }) {
            val auth = AuthUser("auth0|" + hex(12), u.str("email")!!, u.str("password")!!, loaded.minusDays(30))
            authUsers += auth
            val user = User(u.int("id")!!, auth.email, u.str("first_name")!!, u.str("last_name")!!, auth.userId,
                u.str("birthdate"), u.str("zip_code"), u.str("country"), u.str("stable_name"))
            users += user
            u.obj("wagering")?.let { w ->
                accounts += Account(guid(), user.id, "${user.firstName} ${user.lastName}", w.obj("demographics") ?: JsonObject(),
                    w.dbl("balance") ?: 0.0,
                    w.arr("cards").map { it.asJsonObject.deepCopy().apply { addProperty("guid", guid()) } }.toMutableList(),
                    w.arr("bank_accounts").map { it.asJsonObject.deepCopy().apply { addProperty("guid", guid()) } }.toMutableList(),
                    w.arr("activity").map { it.asJsonObject }.map { activity(it.str("registerType")!!, it.str("transactionType")!!, it.dbl("transactionAmount")!!, daysAgo(it)) }.toMutableList(),
                    w.arr("credits").map { it.asJsonObject }.map { credit(it.dbl("amount")!!, it.str("description")!!, daysAgo(it)) }.toMutableList(),
                    loaded.minusDays(30), loaded.minusDays(30))
            }
        }
        for (c in seed.arr("racecards").map { it.asJsonObject }) {
            val day = today.plusDays((c.int("day_offset") ?: 0).toLong())
            val races = c.arr("races").map { it.asJsonObject }.map { r ->
                val post = r.int("post_in_minutes")?.let { loaded.plusMinutes(it.toLong()) }
                    ?: day.atTime(java.time.LocalTime.parse(r.str("post_time")!!, POST_TIME))
                Race(r.int("race_number")!!, post, r)
            }
            val card = Racecard(c.int("id")!!, tracks.first { it.int("id") == c.int("track") }, races.minOf { it.post }.toLocalDate(), races, mutableListOf(), loaded.minusDays(7))
            for (race in races) race.info.arr("runners").forEachIndexed { i, e ->
                val entry = e.asJsonObject
                card.runners += Runner(runners.size + 1, horses.getValue(entry.str("horse")!!), card.id, race, i + 1, entry)
                runners += card.runners.last()
            }
            racecards += card
        }
        for (g in seed.arr("games").map { it.asJsonObject }) games += Game(g.int("id")!!, racecards.first { it.id == g.int("racecard") }, g, loaded.minusDays(7))
        for (s in seed.arr("stables").map { it.asJsonObject }) {
            val game = games.first { it.id == s.int("game") }
            stables += Stable(s.int("id")!!, s.int("user")!!, game, s.arr("horses").map { h -> game.racecard.runners.first { it.horse.str("external_id") == h.asString }.id },
                null, true, game.created, game.created, game.info.dbl("entry_fee") ?: 0.0)
        }
        for (f in seed.arr("follows").map { it.asJsonObject }) follows += Follow(id(), f.int("owner")!!, f.str("horse"), f.int("user"))
        for (n in seed.arr("notifications").map { it.asJsonObject }) notes += Note(id(), n.int("user")!!, n, loaded.minusMinutes(n.int("minutes_ago")!!.toLong()))
    }

    // ---- lookups ----
    fun user(id: Int?) = users.firstOrNull { it.id == id }
    fun userByEmail(email: String) = users.firstOrNull { it.email.equals(email, true) }
    fun authUser(id: String?) = authUsers.firstOrNull { it.userId == id }
    /** The app user whose Auth0 token came in the Authorization header. */
    fun currentUser(r: Req): User? = r.token?.let { tokens[it] }?.let { aid -> users.firstOrNull { it.auth0Id == aid } }
    fun account(userId: Int?) = accounts.firstOrNull { it.user == userId }
    fun runner(id: Int?) = runners.firstOrNull { it.id == id }
    fun game(id: Int?) = games.firstOrNull { it.id == id }
    fun stable(id: Int?) = stables.firstOrNull { it.id == id }

    // ---- race results, scores, ranks (all from the clock and the stables made so far) ----
    fun resultsIn(r: Race) = r.info.bool("cancelled") != true && !now().isBefore(r.post.plusMinutes(resultsAfter))
    fun finish(rn: Runner): Int? = if (resultsIn(rn.race) && rn.entry.bool("scratched") != true) rn.entry.int("finish") else null
    fun score(rn: Runner): Int? = finish(rn)?.let { points.int(it.toString()) ?: 0 }
    fun gameState(g: Game): String {
        val races = g.racecard.races
        return when {
            g.info.bool("cancelled") == true -> "CANCELLED"
            now().isBefore(races.minOf { it.post }) -> "OPEN"
            races.all { resultsIn(it) || it.info.bool("cancelled") == true } -> "FINISHED"
            now().isBefore(races.maxOf { it.post }) -> "LIVE"
            else -> "RESULTS_PENDING"
        }
    }
    fun stableScore(s: Stable) = s.runners.sumOf { score(runner(it) ?: return@sumOf 0) ?: 0 }
    fun salary(s: Stable) = s.runners.sumOf { runner(it)?.entry?.dbl("salary") ?: 0.0 }
    fun validAtStart(s: Stable) = s.runners.size == (s.game.info.int("runner_limit") ?: 0) && salary(s) <= (s.game.info.dbl("salary_cap") ?: 0.0)
    fun gameStables(g: Game) = stables.filter { it.game == g }.sortedWith(compareByDescending<Stable> { stableScore(it) }.thenBy { it.id })
    fun rank(s: Stable) = gameStables(s.game).indexOf(s) + 1
    fun userPoints(u: User) = stables.filter { it.user == u.id }.sumOf { stableScore(it) }
    fun globalRanking() = users.sortedWith(compareByDescending<User> { userPoints(it) }.thenBy { it.id })
    fun pool(g: Game) = ((g.info.dbl("entry_fee") ?: 0.0) * stables.count { it.game == g }).toInt()

    // ---- JSON views in the shapes of the app's models ----
    fun profileJson(u: User) = jo("id" to u.id, "birthdate" to u.birthdate, "zip_code" to u.zipCode, "stable_name" to u.stableName,
        "country" to u.country, "is_admin" to u.isAdmin, "deposit_limit" to u.depositLimit)

    /** UserResponse: {"user": {...}, "profile": {...}}, as UserResponseDeserializer reads it. */
    fun userJson(u: User): JsonObject {
        val pts = userPoints(u)
        val top = tiers.maxOf { it.int("points")!! }.coerceAtLeast(1)
        return jo(
            "user" to jo("id" to u.id, "email" to u.email, "first_name" to u.firstName, "last_name" to u.lastName, "auth0_id" to u.auth0Id,
                "stable_points" to pts, "total_stable_points" to pts, "rank" to globalRanking().indexOf(u) + 1,
                "next_tier_progress" to minOf(1.0, pts.toDouble() / top),
                "current_tier" to tiers.last { pts >= it.int("points")!! }.str("tier"),
                "tiers" to tiers.map { jo("tier" to it.str("tier"), "position" to it.int("points")!!.toDouble() / top, "achieved_level" to (pts >= it.int("points")!!)) }),
            "profile" to profileJson(u))
    }

    /** post_time is the UTC time of day ("hh:mma"): Race.postDate shifts it by the device's zone offset on race_date. */
    fun raceJson(r: Race, c: Racecard) = jo(
        "race_number" to r.number, "post_time" to r.post.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(POST_TIME), "race_card" to c.id, "results_are_in" to resultsIn(r),
        "cancelled" to (r.info.bool("cancelled") == true), "surface" to r.info.str("surface"), "distance" to r.info.str("distance"),
        "race_type" to r.info.str("race_type"), "race_type_description" to r.info.str("race_type_description"),
        "age_restriction" to "", "sex_restriction" to "")

    /** Earlier runs of a horse whose results are in, newest first. */
    fun pastRuns(externalId: String?, before: LocalDateTime) = runners.filter { it.horse.str("external_id") == externalId && it.race.post.isBefore(before) && finish(it) != null }
        .sortedByDescending { it.race.post }

    fun runnerJson(rn: Runner, detailed: Boolean): JsonObject {
        val h = rn.horse
        val inGame = stables.filter { it.game.racecard.id == rn.racecard }
        val past = pastRuns(h.str("external_id"), rn.race.post)
        val o = jo("id" to rn.id, "external_id" to h.str("external_id"), "name" to h.str("name"), "racecard" to rn.racecard,
            "scratched" to (rn.entry.bool("scratched") == true), "post_position" to rn.program, "program_number" to rn.program.toString(),
            "trainer" to h.str("trainer"), "jockey" to h.str("jockey"), "owner" to h.str("owner"), "race_number" to rn.race.number,
            "odds" to rn.entry.str("odds"), "salary" to rn.entry.dbl("salary"), "coupled" to false, "disqualified" to false,
            "finish" to finish(rn), "score" to score(rn)?.toString(), "stable_count" to inGame.count { rn.id in it.runners },
            "total_stables" to inGame.size, "formFigures" to past.take(5).joinToString("") { finish(it).toString() },
            "created_at" to loaded.minusDays(7).format(STAMP), "updated_at" to loaded.format(STAMP))
        if (!detailed) return o
        val finishes = past.map { finish(it)!! }
        val avg = if (past.isEmpty()) null else Math.round(past.sumOf { score(it)!! } * 10.0 / past.size) / 10.0
        val field = runners.filter { it.race == rn.race }
        fun avgOf(x: Runner) = pastRuns(x.horse.str("external_id"), x.race.post).let { p -> if (p.isEmpty()) 0.0 else p.sumOf { score(it)!! }.toDouble() / p.size }
        fun rankBy(key: (Runner) -> Double) = jo("rank" to (field.sortedByDescending(key).indexOf(rn) + 1).toString(), "denominator" to field.size.toString(),
            "detail" to if (past.isEmpty()) null else "${past.size} recent starts")
        o.add("pedigree", jo("dam" to h.obj("dam"), "sex" to h.str("sex"), "sire" to h.str("sire"), "type" to h.str("type"), "color" to h.str("color"),
            "breeder" to h.str("breeder"), "foaling_area" to h.str("foaling_area"), "foaling_date" to h.str("foaling_date")))
        o.add("career_stats", jo("starts" to past.size, "wins" to finishes.count { it == 1 }, "seconds" to finishes.count { it == 2 },
            "thirds" to finishes.count { it == 3 },
            "earnings" to past.sumOf { (it.race.info.dbl("purse") ?: 0.0) * (mapOf(1 to 0.6, 2 to 0.2, 3 to 0.1)[finish(it)] ?: 0.0) }))
        o.add("past_performance", tree(past.map {
            jo("date" to it.race.post.toLocalDate().format(DAY), "surface" to it.race.info.str("surface"), "distance" to it.race.info.str("distance"),
                "class" to it.race.info.str("race_type"), "formFigure" to finish(it).toString(),
                "race" to jo("track" to racecards.first { c -> c.id == it.racecard }.track.str("code"), "race_number" to it.race.number.toString(), "race_type" to it.race.info.str("race_type")),
                "finish" to jo("position" to finish(it).toString(), "lengths" to it.entry.str("lengths")))
        }))
        o.add("workouts", tree(h.arr("workouts").map { w -> w.asJsonObject.deepCopy().apply { addProperty("date", today.minusDays(remove("days_ago").asLong).format(DAY)) } }))
        o.add("custom_stats", jo("AVG_SD_PTS" to avg,
            "risk" to when { past.size < 2 -> "high"; (avg ?: 0.0) >= 6 -> "low"; else -> "medium" },
            "speed" to rankBy { avgOf(it) },
            "value" to rankBy { avgOf(it) * 1000 / (it.entry.dbl("salary") ?: 1.0) }))
        return o
    }

    fun racecardJson(c: Racecard) = jo("id" to c.id, "track" to c.track, "race_date" to c.date.format(DAY),
        "races" to c.races.map { raceJson(it, c) }, "runners" to c.runners.map { runnerJson(it, false) },
        "created_at" to c.created.format(STAMP), "updated_at" to c.created.format(STAMP))

    fun gameJson(g: Game): JsonObject {
        val state = gameState(g)
        return jo("id" to g.id, "racecard" to g.racecard.id, "racecard_obj" to racecardJson(g.racecard), "name" to g.info.str("name"),
            "started" to (state != "OPEN"), "finished" to (state == "FINISHED"), "created_at" to g.created.format(STAMP), "updated_at" to g.created.format(STAMP),
            "stable_count" to stables.count { it.game == g }, "runner_limit" to g.info.int("runner_limit"), "salary_cap" to g.info.int("salary_cap"),
            "entry_fee" to g.info.dbl("entry_fee"), "stable_limit" to g.info.int("stable_limit"), "winner_limit" to g.info.int("winner_limit"),
            "game_state" to state, "pool" to pool(g), "video" to liveVideo(g), "track" to g.racecard.track,
            "video_mode" to g.info.str("video_mode"), "mode" to g.info.str("mode"), "payout_projections" to g.info.str("payout_projections"))
    }

    /** The game's live video address, from 30 minutes before its first post until it has finished. */
    fun liveVideo(g: Game) = if (gameState(g) in listOf("OPEN", "LIVE", "RESULTS_PENDING") && !now().isBefore(g.racecard.races.minOf { it.post }.minusMinutes(30)))
        "https://video.racing-app.example/live/game-${g.id}" else null

    fun stableJson(s: Stable) = jo("id" to s.id, "game" to s.game.id, "user" to s.user, "name" to s.name, "runners" to s.runners,
        "score" to stableScore(s), "rank" to rank(s), "is_valid_at_start" to validAtStart(s), "scratch_limit_reached" to false,
        "scratches_at_finish" to false, "stable_count_at_finish" to if (gameState(s.game) == "FINISHED") gameStables(s.game).size else null,
        "created_at" to s.created.format(STAMP), "updated_at" to s.updated.format(STAMP), "is_submitted" to s.submitted,
        "replaced_scratches_count" to 0)

    /** LeaderboardStable; the top winner_limit stables share the pool. */
    fun leaderboardJson(s: Stable): JsonObject {
        val winners = s.game.info.int("winner_limit") ?: 0
        val r = rank(s)
        return jo("id" to s.id, "user" to s.user, "stable_name" to user(s.user)?.stableName, "stable" to s.id, "game" to s.game.id,
            "score" to stableScore(s), "rank" to r, "is_valid_at_start" to validAtStart(s), "scratch_limit_reached" to false,
            "scratches_at_finish" to false, "stable_count_at_finish" to gameStables(s.game).size, "runners_count" to s.runners.size,
            "projected_payout" to if (r <= winners) pool(s.game) / winners else 0)
    }

    fun followJson(f: Follow) = jo("id" to f.id, "owner" to f.owner, "horse" to f.horse, "user" to f.user)

    fun noteJson(n: Note) = jo("id" to n.id, "user" to n.user, "title" to n.info.str("title"), "message" to n.info.str("message"),
        "action" to n.info.str("action"), "notif_type" to n.info.str("notif_type"), "is_dismissible" to (n.info.bool("is_dismissible") ?: true),
        "created_at" to n.created.format(STAMP), "stable_id" to n.info.int("stable"),
        "runner_id" to n.info.str("horse")?.let { h -> runners.filter { it.horse.str("external_id") == h && it.racecard == (n.info.int("racecard") ?: it.racecard) }.maxByOrNull { it.race.post }?.id })

    // ---- wagering ----
    fun activity(register: String, type: String, amount: Double, at: LocalDateTime) = jo("registerType" to register, "sourceRegister" to register,
        "guid" to guid(), "transactionType" to type, "transactionAmount" to amount, "transactionStatus" to "completed",
        "activityDateTimeUtc" to at.format(STAMP))

    fun credit(amount: Double, description: String, at: LocalDateTime) = jo("id" to id(), "amount" to amount, "description" to description,
        "registeredOn" to at.format(STAMP))

    fun balanceJson(a: Account) = jo("guid" to a.guid, "availableBalance" to a.balance, "balanceAmount" to a.balance, "pendingAmount" to 0.0,
        "minimumBalanceAmount" to 0.0, "rewardsBalanceAmount" to a.credits.sumOf { it.dbl("amount")!! }, "rewardsPendingAmount" to 0.0)

    fun accountJson(a: Account) = jo("guid" to a.guid, "name" to a.name, "accountStatus" to 1, "ageVerificationStatus" to "verified",
        "ssnRequired" to a.demographics.str("ssn").isNullOrBlank(),
        "hasFundingAccount" to (a.cards + a.banks).any { it.str("status") == "ACTIVE" },
        "balance" to balanceJson(a), "demographics" to a.demographics,
        "auditHeader" to jo("createDateTimeUtc" to a.created.format(STAMP), "lastUpdateDateTimeUtc" to a.updated.format(STAMP)),
        "gameCreditsTotal" to a.credits.sumOf { it.dbl("amount")!! })

    /** A card or bank account as answered: number masked to its last four digits, no cvv. */
    fun vehicleJson(v: JsonObject, numberKey: String) = v.deepCopy().apply {
        remove("cvv")
        str(numberKey)?.let { addProperty(numberKey, "*".repeat(maxOf(0, it.length - 4)) + it.takeLast(4)) }
    }
}
