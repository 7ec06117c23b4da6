/*
 * Declares the Room database for the media, bookmark, history and channel tables at schema version
 * 2. Room implements each abstract method to hand out the matching DAO.
 */
package com.dorroro

import androidx.room.Database
import androidx.room.RoomDatabase

import com.dorroro.bookmarks.Bookmark
import com.dorroro.bookmarks.BookmarkDao
import com.dorroro.channels.Channel
import com.dorroro.channels.ChannelDao
import com.dorroro.history.History
import com.dorroro.history.HistoryDao
import com.dorroro.media.Media
import com.dorroro.media.MediaDao

import roku.remote.controller.tv.cast.iptv.IptvDao

/**
 * Version 2 has to match the target of MIGRATION_1_2 registered in Database.initDb. Because
 * exportSchema is false, no schema file is written.
 */
@Database(entities = [Media::class, Bookmark::class, History::class, Channel::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun mediaDao(): MediaDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun historyDao(): HistoryDao
    abstract fun channelDao(): ChannelDao
    abstract fun iptvDao(): IptvDao
}
