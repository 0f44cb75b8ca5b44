/*
 * Maps MyVideoTextDealingModel to MY_VIDEO_TEXT_DEALING_MODEL with nine columns, _id first and
 * date last. The entity's id is the last constructor argument but the first column. The order is
 * set by Properties, values() and the cursor offsets, not by the constructor.
 */
package com.prirara.ai.android.db

import android.database.Cursor
import org.greenrobot.greendao.internal.DaoConfig

class MyVideoTextDealingModelDao(config: DaoConfig, session: DaoSession) :
    BaseDao<MyVideoTextDealingModel>(config, session, MyVideoTextDealingModel::id) {

    object Properties {
        @JvmField val Id = column(0, LONG_KEY, "id")
        @JvmField val UserId = column(1, Long::class.java, "userId")
        @JvmField val Prompt = column(2, String::class.java, "prompt")
        @JvmField val ImgUrl = column(3, String::class.java, "imgUrl")
        @JvmField val MaterialId = column(4, String::class.java, "materialId")
        @JvmField val TaskId = column(5, String::class.java, "taskId")
        @JvmField val VideoUrl = column(6, String::class.java, "videoUrl")
        @JvmField val ResultUrl = column(7, String::class.java, "resultUrl")
        @JvmField val Date = column(8, Long::class.java, "date")
    }

    companion object {
        const val TABLENAME = "MY_VIDEO_TEXT_DEALING_MODEL"
        const val CREATE = "CREATE TABLE IF NOT EXISTS $TABLENAME (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "userId INTEGER NOT NULL, prompt TEXT NOT NULL, imgUrl TEXT NOT NULL, materialId TEXT NOT NULL, " +
            "taskId TEXT NOT NULL, videoUrl TEXT NOT NULL, resultUrl TEXT NOT NULL, date INTEGER NOT NULL)"
    }

    /**
     * In BaseDao each Long here goes through bindLong and each String through bindString. For a
     * new row id is null and binds NULL, so SQLite picks the key.
     */
    override fun values(entity: MyVideoTextDealingModel) = with(entity) {
        listOf(id, userId, prompt, imgUrl, materialId, taskId, videoUrl, resultUrl, date)
    }

    /**
     * The class has no constructor without arguments, so zeros and empty strings are passed in.
     * Every field, id included, is then overwritten from the cursor.
     */
    override fun readEntity(cursor: Cursor, offset: Int) =
        MyVideoTextDealingModel(0, "", "", "", "", "", "", 0).also { readEntity(cursor, it, offset) }

    override fun readEntity(cursor: Cursor, entity: MyVideoTextDealingModel, offset: Int) = with(cursor) {
        entity.id = readKey(this, offset)
        entity.userId = getLong(offset + 1)
        entity.prompt = getString(offset + 2)
        entity.imgUrl = getString(offset + 3)
        entity.materialId = getString(offset + 4)
        entity.taskId = getString(offset + 5)
        entity.videoUrl = getString(offset + 6)
        entity.resultUrl = getString(offset + 7)
        entity.date = getLong(offset + 8)
    }
}
