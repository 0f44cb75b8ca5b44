package com.prirara.ai.android.func.video

import com.blankj.utilcode.util.TimeUtils
import com.prirara.ai.android.cons.MY_UUID
import com.prirara.ai.android.db.MyVideoTextDealingModel
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.android.utils.DataUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VidTextFragmentDoHttp11(val fragment: VidTextFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stores the running task so it shows up in the user's list
        if (!fragment.curTaskId.isBlank()) {
            // The timestamp is the current time in milliseconds when the row is inserted.
            DaoUtils.insertMyVideoTextDealingData(MyVideoTextDealingModel(DataUtils.getMyId(), fragment.et_prompt?.text.toString().trim(), "", MY_UUID, fragment.curTaskId, "", "", TimeUtils.getNowMills()))
        }
        // This runs even when a blank task id skipped the insert, so listeners are always
        // notified.
        withContext(Dispatchers.Main, VidTextFragmentDoHttp111())
    }
}
