package com.dorroro.media

/**
 * uid may be null; time is a Long like History.time.
 */
data class Media(val uid: Int?,
                 val title: String,
                 val address: String,
                 val poster: String,
                 val time: Long)
