/*
 * Room entity for one bookmark row, keyed by its address, so each address is stored at most once.
 */
package com.dorroro.bookmarks

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bookmark_table")
data class Bookmark(@ColumnInfo(name = "title") val title: String,
                    @PrimaryKey @ColumnInfo(name = "address") val address: String,
                    @ColumnInfo(name = "info") val info: String? = null,
)
