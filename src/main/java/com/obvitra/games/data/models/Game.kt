/*
 * A Gson-serializable game record whose raw string fields are matched against enum constant names
 * to give server state, video mode and game mode, with fallbacks. Its state getters combine the
 * server's cancelled flag with post times from the attached racecard_obj and the current clock, so
 * repeated reads can change over time. Without racecard_obj, only CANCELLED or UNKNOWN can come
 * out. The last two methods compare the clock with UTC timestamp strings.
 */
package com.obvitra.games.data.models

import com.google.gson.annotations.SerializedName
import com.obvitra.racecards.data.models.Race
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.tracks.data.models.Track
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.regex.Pattern
import org.joda.time.Interval

data class Game (var id : Int? = -1,
				 @SerializedName("racecard")
				 var racecard_id : Int? = -1,
				 var racecard_obj : Racecard? = null,
				 var name : String? = "",
				 var started : Boolean? = false,
				 var finished : Boolean? = false,
				 var created_at : Date? = null,
				 var updated_at : Date? = null,
				 var stable_count : Int? = 0,
				 var runner_limit : Int? = 0,
				 var salary_cap : Int? = 0,
				 var entry_fee : Double? = 0.0,
				 var stable_limit : Int? = -1,
				 var winner_limit : Int? = 0,
				 var game_state : String? = "",
				 var pool : Int? = 0,
				 var video : String? = null,
				 var track: Track? = null,
				 var video_mode : String? = null,
				 var banner : BannerAd? = null,
				 var payout_projections : String? = null,
				 var mode : String? = "") : Serializable 
{
	enum class State(private val state: Int) {
		UNKNOWN(0),
		NOT_STARTED(1),
		LIVE(2),
		RESULTS_PENDING(3),
		FINISHED(4),
		CANCELLED(5)
	}

	enum class ServerState(private val state: String) {
		UNKNOWN("UNKNOWN"),
		OPEN("OPEN"),
		LIVE("LIVE"),
		RESULTS_PENDING("RESULTS_PENDING"),
		FINISHED("FINISHED"),
		CANCELLED("CANCELLED")
	}

	enum class VideoMode(private val state: String){STEEPLECHASE("STEEPLECHASE"), ROBERTS("ROBERTS")}
	enum class GameMode(private val state: String){THOROUGHBRED("THOROUGHBRED"), HARNESS("HARNESS"), PA("PA")}
	// A null game_state, or any string that matches no constant (the default "" too), maps to UNKNOWN.
	val serverState : ServerState get() { return ServerState.values().find { it.name == game_state } ?: ServerState.UNKNOWN }
	// Returns null for a null field or a string that matches no constant.
	val videoMode : VideoMode? get() { return VideoMode.values().find { it.name == video_mode } }
	val gameMode : GameMode? get() { return GameMode.values().find { it.name == mode } }
	// Any value other than STEEPLECHASE, null or unmatched ones included, falls back to ROBERTS.
	val videoModeOrDefault: VideoMode get() = if (videoMode == VideoMode.STEEPLECHASE)
			VideoMode.STEEPLECHASE else VideoMode.ROBERTS

	// THOROUGHBRED and HARNESS pass through; PA, null and unmatched modes all give PA.
	val gameModeOrDefault: GameMode get() = if (gameMode == GameMode.THOROUGHBRED)
			GameMode.THOROUGHBRED else if (gameMode == GameMode.HARNESS)
			GameMode.HARNESS else GameMode.PA

	fun isUrl( input: String) : Boolean {
		// Only the scheme prefix has to be present
		val pat = Pattern.compile(
				"^((https?|ftp)://)")
		val mat = pat.matcher(input)

		return if (mat.find())
			true
		  else
			false

	}




	// Checks run in order and the first match wins: server CANCELLED, then a future first-race
	// post time, then a positive time to the last race's post, then last race results. For
	// example, with the first post passed and the last post still ahead, the result is LIVE.
	val state: State get() {
		if (serverState == ServerState.CANCELLED)
			return State.CANCELLED

		val start = timeUntilStart?.toDurationMillis() ?: -1
		if (start > 0)
			return State.NOT_STARTED

		// A null interval becomes -1, so this case is skipped.
		val post = lastRace?.getTimeUntilPost()?.toDurationMillis() ?: -1
		if (post > 0)
			return State.LIVE

		val lr = lastRace
		val lastRaceResultsPending = lr != null && !lr.results_are_in
		if (lastRaceResultsPending)
			return State.RESULTS_PENDING

		val lr2 = lastRace
		val finished = lr2 != null && lr2.results_are_in
		if (finished)
			return State.FINISHED

		return State.UNKNOWN
	}

	// Only tells NOT_STARTED from UNKNOWN, and it uses nextRace rather than firstRace.
	val raceInRacesState : State get() {
		val start = timeUntilSingleRaceStart?.toDurationMillis() ?: -1
		if(start > 0)
			return State.NOT_STARTED

		return State.UNKNOWN
	}

	// Spans from now to the first race's post time on the racecard's race date, or null when that
	// post time has passed or there is no first race.
	val timeUntilStart: Interval? get() {
		val r = firstRace
		if (r != null) {
			val postTimeMs = r.postDate(racecard_obj?.race_date)?.getTime()!!
			val nowMs = Date().getTime()
			if (postTimeMs > nowMs)
				return Interval(nowMs, postTimeMs)
		}


		return null
	}
	private val timeUntilSingleRaceStart : Interval? get() {
		val r = nextRace
		if (r != null) {
			val postTimeMs = r.postDate(racecard_obj?.race_date)?.getTime()!!
			val nowMs = Date().getTime()
			if (postTimeMs > nowMs)
				return Interval(nowMs, postTimeMs)
		}


		return null
	}

	val firstRace: Race? get() = racecard_obj?.firstRace;

	val lastRace: Race? get() = racecard_obj?.lastRace

	val nextRace: Race? get() = racecard_obj?.nextRace

	fun numberOfRunners(): Int?
		= runner_limit

	// Every state except NOT_STARTED counts as started, UNKNOWN included.
	val isStarted: Boolean get() = this.state != State.NOT_STARTED

	val isLive: Boolean get() = this.state == State.LIVE

	val isCancelled: Boolean get() = this.state == State.CANCELLED

	val isVideoRoberts : Boolean get() = this.videoModeOrDefault == VideoMode.ROBERTS

	val isRaceInRacesStarted: Boolean get() = this.raceInRacesState != State.NOT_STARTED

	val isGameHarness : Boolean get() = this.gameModeOrDefault == GameMode.HARNESS

	val isGamePressAssociation : Boolean get() = this.gameModeOrDefault == GameMode.PA

	val isGameThoroughbred : Boolean get() = this.gameModeOrDefault == GameMode.THOROUGHBRED

	fun isRaceOver(raceNum: Int?): Boolean {
		// Only an explicit false stops here, so a null started flag goes on to the race lookup.
		if (this.started == false) return false

		val rn = raceNum ?: return false
		// No race with the given number, a null racecard or a null race list gives false.
		return racecard_obj?.races
				?.filter { it.race_number == rn }
				?.firstOrNull()
				?.getAfterPost() == true
	}

	// Both bounds are exclusive. The 'Z' in the pattern is a quoted literal, so UTC comes from the
	// time zone set below. parse throws ParseException on strings that do not fit the pattern.
	fun isCurrentTimeBetween(startTime: String, endTime: String): Boolean {
		//Format of the date defined in the input String
		val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
		//Setting the time zone
		dateFormat.timeZone = TimeZone.getTimeZone("UTC")

		val startDate = dateFormat.parse(startTime)
		val endDate = dateFormat.parse(endTime)

		//Creating a Date object with the current time
		val now = Date()

		println("start: $startDate")
		println("end: $endDate")
		println("current: $now")

		return now.after(startDate) && now.before(endDate)

	}

	fun hasPassedStartTime(startTime: String): Boolean {
		//Format of the date defined in the input String
		val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
		//Setting the time zone
		dateFormat.timeZone = TimeZone.getTimeZone("UTC")

		val startDate = dateFormat.parse(startTime)

		//Creating a Date object with the current time
		val now = Date()

		// Strictly after, so a start equal to now to the millisecond gives false.
		return now.after(startDate)
	}





}
