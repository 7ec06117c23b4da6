/*
 * Shows a preference fragment over the whole activity content, built from the preferences XML
 * resource. Only proxy_port gets extra handling, so that the value its text box edits stays an Int
 * in the default shared preferences.
 */
package com.dorroro

import android.os.Bundle
import android.text.InputType
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import roku.remote.controller.tv.cast.R

/**
 * The browser's settings, kept in the default shared preferences; a tab reads them when it is
 * made.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after a rotation the fragment manager restores the fragment
        // itself, and replacing it again would build a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // The browser reads proxy_port with getInt, so it is not persisted as text but stored
            // here as an Int; text that is not a number is refused.
            val prefs = preferenceManager.sharedPreferences
            findPreference<EditTextPreference>("proxy_port")!!.apply {
                // The box shows the stored Int, or 8000 when none was saved; for example, a stored
                // 3128 appears as "3128".
                text = prefs.getInt("proxy_port", 8000).toString()
                // Applied each time the dialog binds its field, so the keyboard offers digits.
                setOnBindEditTextListener { it.inputType = InputType.TYPE_CLASS_NUMBER }
                setOnPreferenceChangeListener { _, value ->
                    val port = value.toString().toIntOrNull()
                    if (port != null) prefs.edit().putInt("proxy_port", port).apply()
                    // True accepts the new text. False, for example for "no port", keeps both the
                    // shown text and the stored Int as they were.
                    port != null
                }
            }
        }
    }
}
