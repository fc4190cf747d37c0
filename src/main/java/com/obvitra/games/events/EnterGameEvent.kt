/*
 * Wraps a Game, which may be null, so it can be passed as one event object.
 */
package com.obvitra.games.events

import com.obvitra.games.data.models.Game

class EnterGameEvent(var game: Game?)
