/*
 * One search hit as Gson fills it; DetailsTubeAdapter shows these fields in a row.
 */
package com.dorroro.youtube.channels

class YoutubeList {
    var ti_title: String? = null

    var ti_yt_id: String? = null

    var ti_owner: String? = null

    var ti_thumb: String? = null
}
