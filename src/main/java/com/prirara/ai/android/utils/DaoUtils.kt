/*
 * Wraps the DAO session held in App.daoInstance so callers can store, remove and list four kinds
 * of records: in-progress and finished videos, and in-progress and finished text-video items.
 * Every call goes through safe calls, so when daoInstance or the needed DAO is null, writes and
 * deletes do nothing and queries return an empty list instead of throwing. The two isDataIn...
 * checks build on the finished-list queries: they load every finished row and match on id, so a
 * caller can tell whether an in-progress item already has a finished row.
 */
package com.prirara.ai.android.utils

import com.prirara.ai.android.app.App
import com.prirara.ai.android.db.MyVideoDealingModel
import com.prirara.ai.android.db.MyVideoModel
import com.prirara.ai.android.db.MyVideoTextDealingModel
import com.prirara.ai.android.db.MyVideoTextFinishModel

object DaoUtils {

    fun insertMyVideoDealingData(info: MyVideoDealingModel) {
        App.daoInstance?.myVideoDealingModelDao?.insertOrReplace(info)
    }

    fun deleteMyVideoDealingData(info: MyVideoDealingModel) {
        App.daoInstance?.myVideoDealingModelDao?.delete(info)
    }

    /**
     * Copies loadAll's rows into a new ArrayList, so the caller gets a mutable list of its own,
     * and a null DAO or null result gives an empty list.
     */
    fun queryAllMyVideoDealingData(): MutableList<MyVideoDealingModel> {
        val dbList = App.daoInstance?.myVideoDealingModelDao?.loadAll()
        val rows = ArrayList<MyVideoDealingModel>()
        if (dbList != null) {
            for (model in dbList) {
                rows.add(model)
            }
        }
        return rows
    }

    fun insertMyVideoFinishData(info: MyVideoModel) {
        App.daoInstance?.myVideoModelDao?.insertOrReplace(info)
    }

    fun queryAllMyVideoFinishData(): List<MyVideoModel> {
        val dbList = App.daoInstance?.myVideoModelDao?.loadAll()
        val rows = ArrayList<MyVideoModel>()
        if (dbList != null) {
            for (model in dbList) {
                rows.add(model)
            }
        }
        return rows
    }

    /**
     * Loads every finished row and keeps those whose id equals model.id, returning true if at
     * least one matched. Example: finished ids [5, 9] and model.id 9 give one match, so the result
     * is true. A null model or an empty table gives false.
     */
    fun isDataInMyVideoFinishData(model: MyVideoDealingModel?): Boolean {
        val allData = queryAllMyVideoFinishData()
        val myData = arrayListOf<MyVideoModel>()
        if (allData.isNotEmpty()) {
            for (data in allData) {
                if (model != null && data.id == model.id) {
                    myData.add(data)
                }
            }
        }
        return myData.isNotEmpty()
    }

    fun insertMyVideoTextDealingData(info: MyVideoTextDealingModel) {
        App.daoInstance?.myVideoTextDealingModelDao?.insertOrReplace(info)
    }

    fun deleteMyVideoTextDealingData(info: MyVideoTextDealingModel) {
        App.daoInstance?.myVideoTextDealingModelDao?.delete(info)
    }

    fun queryAllMyVideoTextDealingData(): List<MyVideoTextDealingModel> {
        val dbList = App.daoInstance?.myVideoTextDealingModelDao?.loadAll()
        val rows = ArrayList<MyVideoTextDealingModel>()
        if (dbList != null) {
            for (model in dbList) {
                rows.add(model)
            }
        }
        return rows
    }

    fun insertMyVideoTextFinishData(info: MyVideoTextFinishModel) {
        App.daoInstance?.myVideoTextFinishModelDao?.insertOrReplace(info)
    }

    fun queryAllMyVideoTextFinishData(): List<MyVideoTextFinishModel> {
        val dbList = App.daoInstance?.myVideoTextFinishModelDao?.loadAll()
        val rows = ArrayList<MyVideoTextFinishModel>()
        if (dbList != null) {
            for (model in dbList) {
                rows.add(model)
            }
        }
        return rows
    }

    /**
     * Same id match as isDataInMyVideoFinishData, run against the finished text-video rows; a null
     * model always gives false.
     */
    fun isDataInMyVideoTextFinishData(model: MyVideoTextDealingModel?): Boolean {
        val allData = queryAllMyVideoTextFinishData()
        val myData = arrayListOf<MyVideoTextFinishModel>()
        if (allData.isNotEmpty()) {
            for (data in allData) {
                if (model != null && data.id == model.id) {
                    myData.add(data)
                }
            }
        }
        return myData.isNotEmpty()
    }

}
