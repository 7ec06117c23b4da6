/*
 * Room access to the history table; these calls block, so callers run them off the main thread.
 */
package com.dorroro.history

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface HistoryDao {
    @Insert
    fun insert(history: History)

    @Delete
    fun delete(history: History)

    /**
     * Newest visits come first, and the adapter shows them in that order.
     */
    @Query("SELECT * FROM history ORDER BY time DESC")
    fun getAll(): List<History>

    @Query("DELETE FROM history")
    fun nukeTable()
}
