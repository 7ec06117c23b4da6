/*
 * Room data-access interface for bookmark_table; inserting an existing address replaces that row,
 * and deletion matches rows by address.
 */
package com.dorroro.bookmarks

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BookmarkDao{
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bookmark: Bookmark)

    @Delete
    fun delete(bookmark: Bookmark)

    @Query("SELECT * from bookmark_table")
    fun getAll():List<Bookmark>
}
