/*
 * Maps MyVideoTextFinishModel to MY_VIDEO_TEXT_FINISH_MODEL. Its five columns are _id, prompt,
 * videoUrl, imgUrl and date, kept in the same order in Properties, values() and readEntity.
 */
package com.prirara.ai.android.db

import android.database.Cursor
import org.greenrobot.greendao.internal.DaoConfig

class MyVideoTextFinishModelDao(config: DaoConfig, session: DaoSession) :
    BaseDao<MyVideoTextFinishModel>(config, session, MyVideoTextFinishModel::id) {

    object Properties {
        @JvmField val Id = column(0, LONG_KEY, "id")
        @JvmField val Prompt = column(1, String::class.java, "prompt")
        @JvmField val VideoUrl = column(2, String::class.java, "videoUrl")
        @JvmField val ImgUrl = column(3, String::class.java, "imgUrl")
        @JvmField val Date = column(4, Long::class.java, "date")
    }

    companion object {
        const val TABLENAME = "MY_VIDEO_TEXT_FINISH_MODEL"
        const val CREATE = "CREATE TABLE IF NOT EXISTS $TABLENAME (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "prompt TEXT NOT NULL, videoUrl TEXT NOT NULL, imgUrl TEXT NOT NULL, date INTEGER NOT NULL)"
    }

    override fun values(entity: MyVideoTextFinishModel) = with(entity) {
        listOf(id, prompt, videoUrl, imgUrl, date)
    }

    /**
     * Starts from the constructor defaults, then every field is overwritten from the cursor.
     */
    override fun readEntity(cursor: Cursor, offset: Int) =
        MyVideoTextFinishModel().also { readEntity(cursor, it, offset) }

    /**
     * The offsets follow Properties order, because greenDAO's SELECT lists the columns in that
     * order. A NULL _id at offset gives a null id, and date at offset + 4 is read as a long.
     */
    override fun readEntity(cursor: Cursor, entity: MyVideoTextFinishModel, offset: Int) = with(cursor) {
        entity.id = readKey(this, offset)
        entity.prompt = getString(offset + 1)
        entity.videoUrl = getString(offset + 2)
        entity.imgUrl = getString(offset + 3)
        entity.date = getLong(offset + 4)
    }
}
