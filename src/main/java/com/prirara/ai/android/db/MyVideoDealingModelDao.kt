/*
 * Maps MyVideoDealingModel to the MY_VIDEO_DEALING_MODEL table. greenDAO builds its INSERT and
 * SELECT column lists from Properties in ordinal order. For that reason values() must list fields
 * in that order for BaseDao's binding, and readEntity must read them at the same offsets. The
 * column names in CREATE must match the Properties names, so a new field means changing all four
 * together.
 */
package com.prirara.ai.android.db

import android.database.Cursor
import org.greenrobot.greendao.internal.DaoConfig

class MyVideoDealingModelDao(config: DaoConfig, session: DaoSession) :
    BaseDao<MyVideoDealingModel>(config, session, MyVideoDealingModel::id) {

    object Properties {
        @JvmField val Id = column(0, LONG_KEY, "id")
        @JvmField val UserId = column(1, Long::class.java, "userId")
        @JvmField val ImgUrl = column(2, String::class.java, "imgUrl")
        @JvmField val VideoUrl = column(3, String::class.java, "videoUrl")
        @JvmField val MaterialId = column(4, String::class.java, "materialId")
        @JvmField val TemplateId = column(5, String::class.java, "templateId")
        @JvmField val VidTime = column(6, String::class.java, "vidTime")
        @JvmField val Status = column(7, String::class.java, "status")
        @JvmField val TaskId = column(8, String::class.java, "taskId")
        @JvmField val VideoId = column(9, String::class.java, "videoId")
        @JvmField val GiftNo = column(10, String::class.java, "giftNo")
        @JvmField val ActCost = column(11, Int::class.java, "actCost")
        @JvmField val ViewCounts = column(12, Long::class.java, "viewCounts")
        @JvmField val Prompt = column(13, String::class.java, "prompt")
    }

    /**
     * A const in the companion becomes a static TABLENAME field of the DAO class, which is where
     * DaoConfig reads it. The key column is _id, as column() names ordinal 0, and AUTOINCREMENT
     * lets SQLite choose it on insert.
     */
    companion object {
        const val TABLENAME = "MY_VIDEO_DEALING_MODEL"
        const val CREATE = "CREATE TABLE IF NOT EXISTS $TABLENAME (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "userId INTEGER NOT NULL, imgUrl TEXT NOT NULL, videoUrl TEXT NOT NULL, materialId TEXT NOT NULL, " +
            "templateId TEXT NOT NULL, vidTime TEXT NOT NULL, status TEXT NOT NULL, taskId TEXT NOT NULL, " +
            "videoId TEXT NOT NULL, giftNo TEXT NOT NULL, actCost INTEGER NOT NULL, viewCounts INTEGER NOT NULL, " +
            "prompt TEXT NOT NULL)"
    }

    override fun values(entity: MyVideoDealingModel) = with(entity) {
        listOf(id, userId, imgUrl, videoUrl, materialId, templateId, vidTime, status, taskId, videoId, giftNo,
            actCost, viewCounts, prompt)
    }

    override fun readEntity(cursor: Cursor, offset: Int) =
        MyVideoDealingModel().also { readEntity(cursor, it, offset) }

    /**
     * offset is where this entity's columns start in the cursor row. With offset 0, actCost is
     * column 11 and prompt is column 13. The key goes through readKey, so a NULL _id gives null,
     * and the other columns are read directly because the table declares them NOT NULL.
     */
    override fun readEntity(cursor: Cursor, entity: MyVideoDealingModel, offset: Int) = with(cursor) {
        entity.id = readKey(this, offset)
        entity.userId = getLong(offset + 1)
        entity.imgUrl = getString(offset + 2)
        entity.videoUrl = getString(offset + 3)
        entity.materialId = getString(offset + 4)
        entity.templateId = getString(offset + 5)
        entity.vidTime = getString(offset + 6)
        entity.status = getString(offset + 7)
        entity.taskId = getString(offset + 8)
        entity.videoId = getString(offset + 9)
        entity.giftNo = getString(offset + 10)
        entity.actCost = getInt(offset + 11)
        entity.viewCounts = getLong(offset + 12)
        entity.prompt = getString(offset + 13)
    }
}
