/*
 * Wraps one open SQLite database in greenDAO's StandardDatabase and builds DaoSession objects that
 * share it. OpenHelper runs the four CREATE statements when SQLiteOpenHelper first makes the file.
 */
package com.prirara.ai.android.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.greenrobot.greendao.database.StandardDatabase

/** Opens sessions over one SQLite database; OpenHelper creates the four tables. */
class DaoMaster(db: SQLiteDatabase) {
    private val database = StandardDatabase(db)

    fun newSession() = DaoSession(database)

    /**
     * The schema version is 1. SQLiteOpenHelper calls onCreate only when the database file is new,
     * and calls onUpgrade only when this number is raised.
     */
    class OpenHelper(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(MyVideoDealingModelDao.CREATE)
            db.execSQL(MyVideoModelDao.CREATE)
            db.execSQL(MyVideoTextDealingModelDao.CREATE)
            db.execSQL(MyVideoTextFinishModelDao.CREATE)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }
}
