/*
 * Holds playback state: a video string, current time and duration.
 */
package com.dorroro

class VideoPlaying {
    var video: String? = null
    var currentTime: Int = 0
    var duration: Int = 0
}
