/*
 * Room entity storing one visited page: its title, address and visit time in milliseconds.
 */
package com.dorroro.history

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history")
data class History(@PrimaryKey(autoGenerate = true) val uid: Int?,
                   val title: String,
                   val address: String,
                   val time: Long)
