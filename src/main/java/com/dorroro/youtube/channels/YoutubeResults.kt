/*
 * Outer envelope of the search reply, which holds only its data object.
 */
package com.dorroro.youtube.channels

/**
 * The search reply: Gson fills data from the "data" key, or leaves it null.
 */
class YoutubeResults {
    var data: YoutubeData? = null
}
