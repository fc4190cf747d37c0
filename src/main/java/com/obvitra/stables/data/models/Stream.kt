/*
 * Describes one stream by id, bitrate, bitrate level, media format and URL.
 */
package com.obvitra.stables.data.models

data class Stream(
    val StreamID: Int,
    val Bitrate: Int,
    val BitrateLevel: String,
    val MediaFormat: String,
    val Url: String
)
