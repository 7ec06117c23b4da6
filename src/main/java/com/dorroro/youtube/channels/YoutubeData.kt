/*
 * Gson target for a search reply's data object, which holds the list of found tracks.
 */
package com.dorroro.youtube.channels

class YoutubeData {

    var tracks: ArrayList<YoutubeList>? = null
}
