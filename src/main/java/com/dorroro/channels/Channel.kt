/*
 * Room entity for one stored channel, keyed by its address string.
 */
package com.dorroro.channels

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity()
data class Channel(
    val title: String,
    @PrimaryKey val address: String,
    val info: String? = null,
    val thumnail:String ?= null
)
