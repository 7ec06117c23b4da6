/*
 * Room generates the implementation of these channel-table queries, inserts and deletes.
 */
package com.dorroro.channels

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ChannelDao {
    /**
     * LIKE treats % and _ in the argument as wildcards.
     */
    @Query("SELECT * FROM channel where address LIKE :addressURL")
     fun findByAddress(addressURL: String) : List<Channel>

    @Query("SELECT * FROM channel")
    fun getAll() : List<Channel>

    /**
     * With no conflict strategy set, a duplicate address aborts the insert.
     */
    @Insert
     fun insert(channel: Channel)

    @Delete
    fun delete(channel: Channel)

    @Query("delete from channel")
   fun nukeTable()

   @Query("delete from channel where address like :urlAddress")
    fun deleteBaseOnUrlAddress(urlAddress:String)
}
