/*
 * Opens the detected media list through showList. The adapter gets this activity first, and the up
 * arrow only finishes this screen, returning to the one below.
 */
package com.dorroro.media

import android.os.Bundle
import com.dorroro.showList
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.ui.BaseActivity

class MediaActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = MediaAdapter()
        adapter.activity = this
        showList(R.string.title_media, adapter)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
