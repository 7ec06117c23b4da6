/*
 * Gson-filled stream details for one video: several URL variants, a duration and an update time.
 * The val fields stay null until Gson sets them by reflection.
 */
package com.dorroro.youtube.channels

class YoutubeVideoData {
    val duration: Long? = null

    val url: String? = null

    val url_primary: String? = null

    val url_v360: String? = null

    val url_v360_primary: String? = null

    val url_v720: String? = null

    val url_v720_primary: String? = null

    val updatedAt: String? = null
}
