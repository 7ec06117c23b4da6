/*
 * Plain mutable holders with no-arg constructors and nullable fields only, so a key missing from
 * the message stays null and readers must check.
 */
package com.dorroro

/**
 * A "videoList" message of the page script: the page title and its videos, each with a poster and
 * its sources.
 */
class VideoResult {
    var title: String? = null
    var videoList: ArrayList<videoListChil>? = null

    class videoListChil {
        var poster: String? = null
        var sources: ArrayList<Source>? = null
    }

    class Source {
        var source: String? = null
    }
}
