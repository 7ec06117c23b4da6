/*
 * Tests the Room database behind Database through its DAOs under Robolectric. Every DAO call goes
 * through db(), which makes sure Database.db is set and runs the block on one worker thread.
 * reset() closes and deletes the file after each test. The tests check four things: a bookmark at
 * a repeated address replaces the old row, a channel at a repeated address is refused, media and
 * history come back newest first, and a file built by hand at version 1 opens at version 2 with
 * its rows kept.
 */
package com.dorroro

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import com.dorroro.bookmarks.Bookmark
import com.dorroro.channels.Channel
import com.dorroro.history.History
import com.dorroro.media.Media
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * With a single thread, DAO calls run in the order they were submitted and never overlap;
     * reset() shuts the thread down at the end of each test.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Room refuses queries on the main thread, so DAO calls run on a worker as the app's do.
    private fun <T> db(block: AppDatabase.() -> T): T {
        Database.initDb(context)
        // get() blocks the test thread until the worker has finished. An exception thrown inside
        // the block comes back wrapped in ExecutionException, which the channel test unwraps.
        return executor.submit<T> { Database.db!!.block() }.get()
    }

    @After
    fun reset() {
        // Database.db is shared static state, so it is closed, cleared and its file deleted after
        // every test; otherwise rows and the schema version would carry over into the next test.
        Database.db?.close()
        Database.db = null
        context.deleteDatabase("hdchromecastdb")
        executor.shutdown()
    }

    @Test
    fun bookmarkReplacesChannelFailsAndMatchesByLike() {
        // Both bookmarks have the same address, which is the primary key in the version-1 schema
        // below. getAll then holds only the second, so the insert replaced the first rather than
        // failing.
        db { bookmarkDao().insert(Bookmark("Old", "https://a.example/")); bookmarkDao().insert(Bookmark("New", "https://a.example/", "info")) }
        assertEquals(listOf(Bookmark("New", "https://a.example/", "info")), db { bookmarkDao().getAll() })

        db { channelDao().insert(Channel("News", "http://TV.example/news.m3u8")); channelDao().insert(Channel("Sport", "http://tv.example/sport.m3u8")) }
        // This has the same address as News, so the insert is refused. runCatching keeps the test
        // going, and the SQLiteConstraintException arrives wrapped by get().
        val failure = runCatching { db { channelDao().insert(Channel("Again", "http://TV.example/news.m3u8")) } }
        assertTrue((failure.exceptionOrNull() as ExecutionException).cause is SQLiteConstraintException)
        // The query address differs from the stored one in letter case in both host and path, yet
        // News is found and Sport is not.
        assertEquals(listOf("News"), db { channelDao().findByAddress("http://tv.example/NEWS.m3u8") }.map { it.title })
        // The argument carries its own % wildcards. Only News's address contains news, so Sport is
        // left.
        db { channelDao().deleteBaseOnUrlAddress("%news%") }
        assertEquals(listOf("Sport"), db { channelDao().getAll() }.map { it.title })
        db { channelDao().nukeTable() }
        assertEquals(0, db { channelDao().getAll() }.size)
    }

    @Test
    fun mediaAndHistoryNewestFirstAndNuked() {
        // uid is null, so the table assigns it. Rows are inserted oldest first, so the expected
        // newest-first order is the reverse of insertion.
        db {
            mediaDao().insert(Media(null, "old", "http://m/1.mp4", "", 1000))
            mediaDao().insert(Media(null, "new", "http://m/2.mp4", "", 2000))
            historyDao().insert(History(null, "old", "http://h/1", 10))
            historyDao().insert(History(null, "new", "http://h/2", 20))
        }
        assertEquals(listOf("new", "old"), db { mediaDao().getAll() }.map { it.title })
        assertEquals(listOf("new", "old"), db { historyDao().getAll() }.map { it.title })
        db { mediaDao().nukeTable(); historyDao().nukeTable() }
        assertEquals(0, db { mediaDao().getAll().size + historyDao().getAll().size })
    }

    @Test
    fun versionOneFileOpensAtVersionTwoKeepingRows() {
        // Builds the file before Room ever opens it: four tables in the version-1 layout and one
        // bookmark row.
        val file = context.getDatabasePath("hdchromecastdb").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE `media` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT NOT NULL, `address` TEXT NOT NULL, `poster` TEXT NOT NULL, `time` INTEGER NOT NULL)")
            execSQL("CREATE TABLE `bookmark_table` (`title` TEXT NOT NULL, `address` TEXT NOT NULL, `info` TEXT, PRIMARY KEY(`address`))")
            execSQL("CREATE TABLE `history` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT NOT NULL, `address` TEXT NOT NULL, `time` INTEGER NOT NULL)")
            execSQL("CREATE TABLE `Channel` (`title` TEXT NOT NULL, `address` TEXT NOT NULL, `info` TEXT, `thumnail` TEXT, PRIMARY KEY(`address`))")
            execSQL("INSERT INTO bookmark_table (title, address) VALUES (?, ?)", arrayOf("Kept", "https://k.example/"))
            // Setting the SQLite user version to 1 is what Room compares with its own version, so
            // its upgrade to 2 runs on the first db() call.
            version = 1
            close()
        }
        // The first db() call opens this file. The row surviving shows that the upgrade kept the
        // data instead of recreating the tables.
        assertEquals(listOf("Kept"), db { bookmarkDao().getAll() }.map { it.title })
        assertEquals(2, db { openHelper.readableDatabase.version })
    }
}
