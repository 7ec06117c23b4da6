/*
 * Room access to the media table: insert or delete one entry, clear the table, or read every row
 * ordered by time, newest first.
 */
package com.dorroro.media

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MediaDao
{
    @Insert
    fun insert(media: Media)

    @Delete
    fun delete(media: Media)

    @Query("DELETE FROM media")
    fun nukeTable()


    @Query("SELECT * FROM media ORDER BY time DESC")
    fun getAll(): List<Media>
}
