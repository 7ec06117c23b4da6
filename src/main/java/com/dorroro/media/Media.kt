/*
 * Room entity for one saved media item; a null uid lets Room generate the key on insert.
 */
package com.dorroro.media

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "media")
data class Media(@PrimaryKey(autoGenerate = true) val uid: Int?,
                 val title: String,
                 val address: String,
                 val poster: String,
                 val time: Long)
