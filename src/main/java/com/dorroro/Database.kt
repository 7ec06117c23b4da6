/*
 * Holds the single app-wide Room database, which is built on the first initDb call and reused by
 * every later one.
 */
package com.dorroro

import android.content.Context

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Database {
    /**
     * With this empty migration registered, Room upgrades a version-1 file to version 2 instead of
     * failing for lack of a migration path.
     */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // No schema changes between versions 1 and 2.
        }
    }

    /**
     * Stays null until initDb runs, so callers reach it through ?. and skip their work before
     * then.
     */
    var db: AppDatabase? = null

    fun initDb(context: Context) {
        if (db == null) {
            db = Room.databaseBuilder(
                context, AppDatabase::class.java, "hdchromecastdb"
            ).addMigrations(MIGRATION_1_2).build()
        }
    }
}
