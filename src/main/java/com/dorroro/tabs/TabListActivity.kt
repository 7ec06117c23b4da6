/*
 * Screen that lists the open tabs, with a toolbar menu for going back, opening a new tab and
 * closing all tabs. It builds a TabAdapter and hands it this activity, so the adapter can finish
 * the screen after a tab is chosen. Each menu action that changes the tab set finishes this screen
 * afterwards, returning to the previous one.
 */
package com.dorroro.tabs

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.ui.BaseActivity

class TabListActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_list)

        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)

        supportActionBar?.title = "Tabs"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)


        val linearLayoutManager = LinearLayoutManager(this)

        val tabAdapter = TabAdapter()
        // This must happen before any row is clicked, since the adapter's click handler calls
        // activity.finish().
        tabAdapter.activity = this
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = tabAdapter
        recyclerView.layoutManager = linearLayoutManager

        val adsBannerView: com.google.android.gms.ads.AdView = findViewById(R.id.adView)
        setUpAdsBannerView(adsBannerView)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.tab_list_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.add_tab -> {
                // The new tab is added through the activity held in TabInfo, not through this
                // screen, which then closes.
                TabInfo.activity.addTab()
                finish()
                return true
            }

            R.id.close_all -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Close all tabs")
                // Only the positive button clears the tabs. The empty negative listener just lets
                // the dialog dismiss.
                builder.setPositiveButton("Yes") { dialogInterface: DialogInterface, i: Int ->
                    TabInfo.removeAllTabs()
                    finish()
                }
                builder.setNegativeButton("No") { dialogInterface: DialogInterface, i: Int ->}

                val dialog = builder.create()
                dialog.show()

                // Returns true as soon as the dialog is shown. The choice is handled later in the
                // button callbacks.
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

}
