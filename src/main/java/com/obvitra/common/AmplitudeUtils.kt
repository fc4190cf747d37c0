/*
 * Analytics event labels kept as string constants and grouped by app area under comment headings.
 * Each constant name follows AMPLITUDE_<AREA>_<ACTION>, and most values read "Area - Action".
 * Because they are const val, the values are compile-time constants, so they can appear in
 * annotations and as when-branch labels.
 */
package com.obvitra.common

const val AMPLITUDE_APP_OPENED = "App Opened"

// Nav
const val AMPLITUDE_NAV_LOBBY = "Nav - Lobby"
const val AMPLITUDE_NAV_MY_STABLES = "Nav - My Stables"
const val AMPLITUDE_NAV_TRACKS = "Nav - Tracks"

// Registration
const val AMPLITUDE_REGISTRATION_STARTED = "Signup - Registration Started"
const val AMPLITUDE_REGISTRATION_COMPLETED = "Signup - Registration Completed"
/**
 * The Wagering labels are listed under the Registration heading but carry their own Wagering
 * prefix in the text.
 */
const val AMPLITUDE_WAGERING_MADE_DEPOSIT = "Wagering - Made Deposit"
const val AMPLITUDE_WAGERING_MADE_WITHDRAWAL = "Wagering - Made Withdrawal"

// My Stables
const val AMPLITUDE_MY_STABLES_LEADERBOARD = "My Stables - Leaderboard"
const val AMPLITUDE_MY_STABLES_START_NEW_GAME = "My Stables - Start New Game"
const val AMPLITUDE_MY_STABLES_TAPPED_STABLE = "My Stables - Tapped Stable"

// My Stable
const val AMPLITUDE_MY_STABLE_REMOVED_SCRATCHED_RUNNER = "My Stable - Removed Scratched Runner"
const val AMPLITUDE_MY_STABLE_SUBMITTED_STABLE = "My Stable - Submitted Stable"

// Leaderboard
const val AMPLITUDE_LEADERBOARD_VIEW_COMPETITOR_STABLE = "Leaderboard - View Competitor Stable"
const val AMPLITUDE_LEADERBOARD_VIEW_RESULTS = "Leaderboard - View Results"

// Race Card
const val AMPLITUDE_RACECARD_FILTER_RACES = "RaceCard - Filter Races"
const val AMPLITUDE_RACECARD_SORT_RUNNERS_NAME = "RaceCard - Sort Runners (Name)"
const val AMPLITUDE_RACECARD_SORT_RUNNERS_SALARY = "RaceCard - Sort Runners (Salary)"

// Tracks
const val AMPLITUDE_TRACKS_ENTER_GAME = "Tracks - Enter Game"
const val AMPLITUDE_TRACKS_VIEW_STABLE = "Tracks - View Stable"
const val AMPLITUDE_TRACKS_ADMIN_VIEW_LEADERBOARD = "Tracks - Admin View Leaderboard"

// Lobby
const val AMPLITUDE_LOGGED_OUT = "Logged Out"
const val AMPLITUDE_LOBBY_MY_PROFILE = "Lobby - My Profile"
const val AMPLITUDE_LOBBY_RULES_SCORING = "Lobby - Rules & Scoring"
const val AMPLITUDE_LOBBY_HOW_TO_PLAY = "Lobby - How To Play"
const val AMPLITUDE_LOBBY_GAME_SUPPORT = "Lobby - Game Support"
const val AMPLITUDE_LOBBY_START_NEW_GAME = "Lobby - Start New Game"
const val AMPLITUDE_LOBBY_ANNUAL_LEADERBOARD = "Lobby - Annual Leaderboard"

// Stable
const val AMPLITUDE_STABLE_RENAME = "Stable Rename"
const val AMPLITUDE_STABLE_ADD_HORSE = "Stable - Add Horse"
const val AMPLITUDE_STABLE_REMOVE_HORSE = "Stable - Remove Horse"
const val AMPLITUDE_STABLE_VIEW_RACE_CARD = "Stable - View Race Card"

// Notification
const val AMPLITUDE_NOTIFICATION_DELETED = "Notification Deleted"
const val AMPLITUDE_NOTIFICATION_READ = "Notification Read"

// Menu
const val AMPLITUDE_OPENED_MENU = "Opened Menu"
const val AMPLITUDE_MENU_HOW_PAYMENTS_WORK = "Menu - How Payments Work"
const val AMPLITUDE_MENU_CONTACT_SUPPORT = "Menu - Contact Support"
const val AMPLITUDE_MENU_HOW_TO_PLAY = "Menu - How To Play"
/**
 * Lobby and Menu each have their own How To Play and Rules labels, so the two entry points are
 * recorded under different names. The Menu rules label spells out "And" where the Lobby one uses
 * "&".
 */
const val AMPLITUDE_MENU_RULES_SCORING = "Menu - Rules And Scoring"
