/*
 * Opens the bookmarks list through showList. The adapter gets this activity before the list is
 * shown, and the up arrow only finishes this screen, returning to the one below.
 */
package com.dorroro.bookmarks

import android.os.Bundle
import com.dorroro.showList
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.ui.BaseActivity

class BookmarkActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = BookmarkAdapter()
        adapter.activity = this
        showList(R.string.title_bookmarks, adapter)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
