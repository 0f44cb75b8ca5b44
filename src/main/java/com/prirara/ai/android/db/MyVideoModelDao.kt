/*
 * The same mapping for MyVideoModel and the MY_VIDEO_MODEL table. Its six columns keep one order
 * in Properties, values() and readEntity, so id sits at offset and date at offset + 5.
 */
package com.prirara.ai.android.db

import android.database.Cursor
import org.greenrobot.greendao.internal.DaoConfig

class MyVideoModelDao(config: DaoConfig, session: DaoSession) :
    BaseDao<MyVideoModel>(config, session, MyVideoModel::id) {

    object Properties {
        @JvmField val Id = column(0, LONG_KEY, "id")
        @JvmField val Prompt = column(1, String::class.java, "prompt")
        @JvmField val ModelType = column(2, String::class.java, "modelType")
        @JvmField val VideoUrl = column(3, String::class.java, "videoUrl")
        @JvmField val ImgUrl = column(4, String::class.java, "imgUrl")
        @JvmField val Date = column(5, Long::class.java, "date")
    }

    companion object {
        const val TABLENAME = "MY_VIDEO_MODEL"
        const val CREATE = "CREATE TABLE IF NOT EXISTS $TABLENAME (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "prompt TEXT NOT NULL, modelType TEXT NOT NULL, videoUrl TEXT NOT NULL, imgUrl TEXT NOT NULL, " +
            "date INTEGER NOT NULL)"
    }

    /**
     * The list index plus one is the SQL bind position, so id binds to 1 and date to 6. A null id
     * binds NULL, and SQLite then assigns _id.
     */
    override fun values(entity: MyVideoModel) = with(entity) {
        listOf(id, prompt, modelType, videoUrl, imgUrl, date)
    }

    /**
     * Starts from the constructor defaults, then the second readEntity overwrites every field.
     */
    override fun readEntity(cursor: Cursor, offset: Int) = MyVideoModel().also { readEntity(cursor, it, offset) }

    override fun readEntity(cursor: Cursor, entity: MyVideoModel, offset: Int) = with(cursor) {
        entity.id = readKey(this, offset)
        entity.prompt = getString(offset + 1)
        entity.modelType = getString(offset + 2)
        entity.videoUrl = getString(offset + 3)
        entity.imgUrl = getString(offset + 4)
        entity.date = getLong(offset + 5)
    }
}
