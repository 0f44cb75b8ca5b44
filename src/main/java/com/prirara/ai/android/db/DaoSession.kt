/*
 * Builds one DAO per entity table, each with its own DaoConfig over the same Database. It
 * registers each DAO under its entity class, so the session's generic methods such as insert or
 * load can find the DAO from the object's class.
 */
package com.prirara.ai.android.db

import org.greenrobot.greendao.AbstractDaoSession
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.internal.DaoConfig

class DaoSession(db: Database) : AbstractDaoSession(db) {
    val myVideoDealingModelDao = MyVideoDealingModelDao(DaoConfig(db, MyVideoDealingModelDao::class.java), this)
    val myVideoModelDao = MyVideoModelDao(DaoConfig(db, MyVideoModelDao::class.java), this)
    val myVideoTextDealingModelDao =
        MyVideoTextDealingModelDao(DaoConfig(db, MyVideoTextDealingModelDao::class.java), this)
    val myVideoTextFinishModelDao =
        MyVideoTextFinishModelDao(DaoConfig(db, MyVideoTextFinishModelDao::class.java), this)

    /**
     * The DAO properties are already set when this runs, because Kotlin runs property initializers
     * and init blocks in declaration order.
     */
    init {
        registerDao(MyVideoDealingModel::class.java, myVideoDealingModelDao)
        registerDao(MyVideoModel::class.java, myVideoModelDao)
        registerDao(MyVideoTextDealingModel::class.java, myVideoTextDealingModelDao)
        registerDao(MyVideoTextFinishModel::class.java, myVideoTextFinishModelDao)
    }
}
