package com.welmelix.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * What camera backup has already sent, by media key, so an item goes up only once.
 * Wiped on sign-out.
 */
object CameraDb {
    private const val NAME = "camera.db"
    private var helper: Helper? = null

    private class Helper(context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE sent (key TEXT PRIMARY KEY, node INTEGER NOT NULL, at INTEGER NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    @Synchronized
    private fun db(context: Context): SQLiteDatabase =
        (helper ?: Helper(context.applicationContext).also { helper = it }).writableDatabase

    /** Whether [key] was sent already. */
    fun has(context: Context, key: String): Boolean =
        db(context).rawQuery("SELECT 1 FROM sent WHERE key = ?", arrayOf(key)).use { it.moveToFirst() }

    /** Records [key] as sent, as server entry [node]. */
    fun add(context: Context, key: String, node: Long) {
        val v = ContentValues().apply {
            put("key", key); put("node", node); put("at", System.currentTimeMillis())
        }
        db(context).insertWithOnConflict("sent", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Forgets everything, so a new account starts with nothing sent. */
    @Synchronized
    fun wipe(context: Context) {
        helper?.close()
        helper = null
        context.applicationContext.deleteDatabase(NAME)
    }
}
