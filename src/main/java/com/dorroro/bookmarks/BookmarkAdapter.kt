/*
 * Shows stored bookmarks in a RecyclerView, opens a tapped one in a new tab and deletes one after
 * a confirmation dialog. The list starts empty and is filled asynchronously from the Room DAO, one
 * row at a time on the UI thread. Removal updates the in-memory list at once, while the database
 * delete runs in the background.
 */
package com.dorroro.bookmarks

import android.app.AlertDialog
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.connectsdk.core.Util
import com.dorroro.Database
import com.dorroro.tabs.TabInfo
import roku.remote.controller.tv.cast.R

class BookmarkAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Mirrors bookmark_table for display; change it only on the UI thread, and pair each change
     * with a notify call so the positions stay in step.
     */
    var bookmarks: MutableList<Bookmark> = ArrayList()

    init {
        // Loads rows on a background thread and appends them one at a time on the UI thread, where
        // the list is read.
        AsyncTask.execute {
            // If Database.db is null, no rows load and the list stays empty.
            Database.db?.bookmarkDao()?.getAll()?.forEach {
                Util.runOnUI {
                    bookmarks.add(it)
                    notifyItemInserted(bookmarks.size - 1)
                }
            }
        }
    }

    /**
     * Must be assigned before any row is tapped, since both click handlers use it.
     */
    lateinit var activity: BookmarkActivity

    class ViewHolder : RecyclerView.ViewHolder {
        val view: View

        constructor(view: View) : super(view) {
            this.view = view
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.view_sites_adapter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return bookmarks.size
    }

    /**
     * Row views are looked up on every bind; info is nullable, so a bookmark without it shows an
     * empty line.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        val item = bookmarks[position]
        val title = holder.view.findViewById<TextView>(R.id.title)
        title.text = item.title
        val address = holder.view.findViewById<TextView>(R.id.address)
        address.text = item.address
        val siteInfo = holder.view.findViewById<TextView>(R.id.extra_info)
        siteInfo.text = item.info

        // Adds a tab for the address and closes the bookmark screen.
        holder.view.setOnClickListener {
            TabInfo.addTab(item.address)
            activity.finish()
        }

        holder.view.findViewById<ImageView>(R.id.remove).setOnClickListener {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Remove Bookmark?")
            // The position is read when Yes is pressed, not at bind time, because earlier removals
            // may have shifted this row.
            builder.setPositiveButton("Yes") { _, _ ->
                val id = holder.adapterPosition
                // Another dialog of this row may have removed it already.
                if (id == RecyclerView.NO_POSITION) return@setPositiveButton
                // The row is deleted by its address key off the UI thread, and the list changes
                // immediately without waiting for that delete.
                AsyncTask.execute {
                    Database.db?.bookmarkDao()?.delete(item)
                }
                bookmarks.removeAt(id)
                notifyItemRemoved(id)
            }
            builder.setNegativeButton("No") { _, _ -> }
            builder.create().show()
        }

    }
}
