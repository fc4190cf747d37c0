/*
 * Keeps the LobbyFragment it is created with and defines no behaviour.
 */
package com.obvitra.lobby

class LobbyPresenter(private val lobbyFragment: LobbyFragment) {
}
