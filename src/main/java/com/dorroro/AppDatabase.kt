package com.dorroro

import androidx.room.RoomDatabase

import com.dorroro.bookmarks.BookmarkDao
import com.dorroro.channels.ChannelDao
import com.dorroro.history.HistoryDao
import com.dorroro.media.MediaDao

import roku.remote.controller.tv.cast.iptv.IptvDao

/**
 * Room supplies the implementation of these abstract DAO accessors when the database is built.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun mediaDao(): MediaDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun historyDao(): HistoryDao
    abstract fun channelDao(): ChannelDao
    abstract fun iptvDao(): IptvDao
}
