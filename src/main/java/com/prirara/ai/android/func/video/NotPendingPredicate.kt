package com.prirara.ai.android.func.video

import com.prirara.ai.android.models.MyVideoModel
import io.reactivex.rxjava3.functions.Predicate

/**
 * Filter для опроса img2video: пропускаем только модели, статус которых уже не "PENDING".
 */
internal object NotPendingPredicate : Predicate<MyVideoModel> {
    /**
     * Exact, case-sensitive match; any other status passes.
     */
    override fun test(model: MyVideoModel): Boolean = model.status != "PENDING"
}
