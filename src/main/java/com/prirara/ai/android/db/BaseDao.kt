package com.prirara.ai.android.db

import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import kotlin.reflect.KMutableProperty1
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.Property
import org.greenrobot.greendao.database.DatabaseStatement
import org.greenrobot.greendao.database.StandardDatabaseStatement
import org.greenrobot.greendao.internal.DaoConfig

/**
 * What the four DAOs share. The key is the rowid column _id, null until the row is inserted
 * (SQLite then picks it); the other columns are bound from values() in Properties order.
 */
abstract class BaseDao<T : Any>(
    config: DaoConfig,
    session: DaoSession,
    private val key: KMutableProperty1<T, Long?>
) : AbstractDao<T, Long>(config, session) {

    /** Every column value in Properties order, the key first. */
    protected abstract fun values(entity: T): List<Any?>

    override fun bindValues(stmt: DatabaseStatement, entity: T) {
        stmt.clearBindings()
        values(entity).forEachIndexed { i, value ->
            when (value) {
                null -> stmt.bindNull(i + 1)
                is String -> stmt.bindString(i + 1, value)
                is Number -> stmt.bindLong(i + 1, value.toLong())
            }
        }
    }

    override fun bindValues(stmt: SQLiteStatement, entity: T) =
        bindValues(StandardDatabaseStatement(stmt), entity)

    override fun readKey(cursor: Cursor, offset: Int): Long? =
        if (cursor.isNull(offset)) null else cursor.getLong(offset)

    override fun updateKeyAfterInsert(entity: T, rowId: Long): Long {
        key.set(entity, rowId)
        return rowId
    }

    override fun getKey(entity: T): Long? = key.get(entity)

    override fun hasKey(entity: T) = key.get(entity) != null

    override fun isEntityUpdateable() = true
}

/** A column of a DAO's Properties; ordinal 0 is the key column _id. */
internal fun column(ordinal: Int, type: Class<*>, name: String) =
    Property(ordinal, type, name, ordinal == 0, if (ordinal == 0) "_id" else name)

internal val LONG_KEY: Class<Long> = Long::class.javaObjectType
