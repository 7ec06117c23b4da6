package com.dorroro.history

/**
 * time is passed to Date(long) in HistoryAdapter, so it holds epoch milliseconds.
 */
data class History(val uid: Int?,
                   val title: String,
                   val address: String,
                   val time: Long)
