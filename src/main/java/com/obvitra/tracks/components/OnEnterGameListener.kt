/*
 * Receives the game whose enter button was tapped, possibly null.
 */
package com.obvitra.tracks.components

import com.obvitra.games.data.models.Game

interface OnEnterGameListener {
    fun onEnterGame(game: Game?)
}
