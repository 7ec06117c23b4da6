/*
 * Shows each open tab as a card, reading rows by index straight from TabInfo, so the count and the
 * positions always reflect TabInfo's current state. The current tab is outlined in blue. Tapping a
 * card makes that tab current and finishes the owning activity. The close button removes the tab
 * from TabInfo and then animates the row away. `activity` must be set before any row is clicked.
 */
package com.dorroro.tabs

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView
import roku.remote.controller.tv.cast.R

class TabAdapter: RecyclerView.Adapter<TabAdapter.TabViewHolder>() {

    public lateinit var activity: TabListActivity

    class TabViewHolder(val view: View): RecyclerView.ViewHolder(view) {}

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): TabAdapter.TabViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.view_tab_adapter, parent, false)
        return TabViewHolder(view)
    }


    override fun getItemCount(): Int {
        return TabInfo.count()
    }

    override fun onBindViewHolder(holder: TabAdapter.TabViewHolder, position: Int) {
        val webView = TabInfo.webView(position)

        holder.view.findViewById<ImageView>(R.id.favicon).setImageBitmap(webView.favicon)
        holder.view.findViewById<TextView>(R.id.title).setText(webView.title)
        holder.view.findViewById<TextView>(R.id.address).setText(webView.url)

        // Both branches set the stroke because holders are recycled. Without the reset, a reused
        // card would keep an old highlight.
        if (position == TabInfo.currentIndex) {
            // The cast requires the layout root to be a MaterialCardView. Any other root throws
            // ClassCastException.
            val view = holder.view as com.google.android.material.card.MaterialCardView
            view.setStrokeColor(Color.BLUE)
            view.strokeWidth = 2
        } else {
            val view = holder.view as com.google.android.material.card.MaterialCardView
            view.strokeWidth = 0
        }

        holder.view.setOnClickListener {
            // The position is read at click time, so it stays correct after other rows are
            // removed; a row on its way out is no tab any more.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            TabInfo.currentIndex = holder.adapterPosition

            // The new current index is set first, so it is already in place when this screen
            // closes.
            activity.finish()
        }

        holder.view.findViewById<ImageButton>(R.id.close_button).setOnClickListener {
            val index = holder.adapterPosition
            // A second tap before the row is gone finds it removed already.
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            // TabInfo must drop the tab before the notify, because getItemCount reads
            // TabInfo.count().
            TabInfo.removeTab(index)
            notifyItemRemoved(index)
        }
    }
}
