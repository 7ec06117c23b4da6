/*
 * Sets up the shared list layout on any BaseActivity: its toolbar becomes the action bar with an
 * up arrow, and the given adapter fills a vertical RecyclerView.
 */
package com.dorroro

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.ui.BaseActivity

/**
 * The screen of the bookmarks, history and detected media: a toolbar with the up arrow over the
 * list that the adapter fills.
 */
fun BaseActivity.showList(title: Int, adapter: RecyclerView.Adapter<*>) {
    setContentView(R.layout.activity_sites_list)
    // The toolbar must be installed first; until then supportActionBar is null and the title and
    // up arrow below would be skipped.
    setSupportActionBar(findViewById(R.id.toolbar))
    supportActionBar?.setTitle(title)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = adapter
}
