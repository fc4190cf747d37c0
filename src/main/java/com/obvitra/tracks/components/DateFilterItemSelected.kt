package com.obvitra.tracks.components

import java.util.Date

/**
 * EventBus event for a date picked in the date filter; null when the selection is cleared.
 */
class DateFilterItemSelected(var date: Date?)
