package com.prirara.ai.android.func.video

import com.prirara.ai.android.models.ResultModel
import io.reactivex.rxjava3.functions.Predicate

// Polling ends once the task is no longer pending
internal object VidTextNotPendingPredicate : Predicate<ResultModel> {
    /**
     * The match is exact and case-sensitive, so any other status ends polling, errors included.
     */
    override fun test(model: ResultModel) =
        model.status != "PENDING"

}
