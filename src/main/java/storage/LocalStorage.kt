/*
 * Wraps the app's private local_storage preferences; writes use apply, which is asynchronous.
 */
package storage

import android.content.Context

class LocalStorage(context: Context) {
    private val preferences = context.getSharedPreferences("local_storage", Context.MODE_PRIVATE)

    fun contains(key: String): Boolean = preferences.contains(key)

    /**
     * An absent key reads as 0, so only contains tells it apart.
     */
    fun getLong(key: String): Long = preferences.getLong(key, 0L)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
