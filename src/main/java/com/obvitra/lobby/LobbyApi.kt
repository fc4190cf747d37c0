/*
 * Declares the lobby Retrofit service, which has no endpoint methods.
 */
package com.obvitra.lobby

interface LobbyApi {

}
