/*
 * Outer envelope of the stream lookup reply, which holds only its data object.
 */
package com.dorroro.youtube.channels

/**
 * The stream lookup reply: Gson fills data from the "data" key, or leaves it null.
 */
class YoutubeVideoResults {
    var data: YoutubeVideoData? = null
}
