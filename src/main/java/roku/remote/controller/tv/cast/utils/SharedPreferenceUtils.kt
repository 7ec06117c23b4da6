/*
 * Wraps the app's default SharedPreferences in typed getters and setters keyed by string. Each
 * call fetches the preferences again from the stored context, and every write commits its editor
 * at once, returning whether the save succeeded. When no preferences are available or a
 * NullPointerException is caught, reads return zero, false, null or an empty string rather than
 * the caller's default. isFirstTime combines getBoolean and putBoolean to flag a key once.
 */
package roku.remote.controller.tv.cast.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class SharedPreferenceUtils constructor(var context: Context) {
    private val sharedPreferences: SharedPreferences?
        private get() {
            if (context == null) return null
            return PreferenceManager.getDefaultSharedPreferences(context)
        }

    /**
     * Returns true only on the first call for a key: that call stores true, so the next call with
     * the same key reads true and returns false.
     */
    fun isFirstTime(key: String): Boolean {
        if (getBoolean(key, false)) {
            return false
        }
        putBoolean(key, true)
        return true
    }

    operator fun contains(key: String): Boolean {
        return try {
            sharedPreferences?.contains(key) ?: false
        } catch (e: NullPointerException) {
            false
        }
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return try {
            // The fallback is 0, not defaultValue, so getInt("x", 5) returns 0 when no preferences
            // are available.
            sharedPreferences?.getInt(key, defaultValue) ?: 0
        } catch (e: NullPointerException) {
            0
        }
    }

    fun putInt(key: String, pValue: Int): Boolean {
        return try {
            val editor = sharedPreferences?.edit()
            editor?.putInt(key, pValue)
            // Gives false when no preferences exist, because the editor is then null.
            editor?.commit() ?: false
        } catch (e: NullPointerException) {
            false
        }
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return try {
            sharedPreferences?.getLong(key, defaultValue) ?: 0
        } catch (e: NullPointerException) {
            0
        }
    }

    /**
     * Returns the stored value only when the key exists, and null otherwise.
     */
    fun getLong(key: String, defaultValue: Long?): Long? {
        return if (sharedPreferences?.contains(key)!!) {
            sharedPreferences?.getLong(key, 0)
        } else null
    }

    fun putLong(key: String, pValue: Long): Boolean {
        return try {
            val editor = sharedPreferences?.edit()
            editor?.putLong(key, pValue)
            editor?.commit() ?: false
        } catch (e: NullPointerException) {
            false
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return try {
            sharedPreferences?.getBoolean(key, defaultValue) ?: false
        } catch (e: NullPointerException) {
            false
        }
    }

    fun putBoolean(key: String, pValue: Boolean): Boolean {
        return try {
            val editor = sharedPreferences?.edit()
            editor?.putBoolean(key, pValue)
            editor?.commit() ?: false
        } catch (e: NullPointerException) {
            false
        }
    }

    fun getString(key: String, defaultValue: String): String? {
        return try {
            // Yields null, not an empty string, when no preferences are available.
            sharedPreferences?.getString(key, defaultValue)
        } catch (e: NullPointerException) {
            e.printStackTrace()
            ""
        }
    }

    fun putString(key: String, pValue: String): Boolean {
        return try {
            val editor = sharedPreferences?.edit()
            editor?.putString(key, pValue)
            editor?.commit() ?: false
        } catch (e: NullPointerException) {
            e.printStackTrace()
            false
        }
    }

    fun remove(key: String): Boolean {
        return try {
            val editor = sharedPreferences?.edit()
            editor?.remove(key)
            editor?.commit() ?: false
        } catch (e: NullPointerException) {
            false
        }
    }
}
