package com.prirara.ai.android.func.video

import com.blankj.utilcode.util.TimeUtils
import com.prirara.ai.android.cons.MY_UUID
import com.prirara.ai.android.db.MyVideoTextDealingModel
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.android.utils.DataUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveVidTextTask(val fragment: VidTextFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stores the running task so it shows up in the user's list
        if (!fragment.curTaskId.isBlank()) {
            // The timestamp is the current time in milliseconds when the row is inserted. The prompt
            // is the one sent: the image prompt in image mode, else the text prompt.
            val prompt = if (fragment.sc_use_img_2_vid?.isChecked == true) fragment.et_prompt_img2vid else fragment.et_prompt
            DaoUtils.insertMyVideoTextDealingData(MyVideoTextDealingModel(DataUtils.getMyId(), prompt?.text?.toString().orEmpty().trim(), "", MY_UUID, fragment.curTaskId, "", "", TimeUtils.getNowMills()))
        }
        // This runs even when a blank task id skipped the insert, so listeners are always
        // notified.
        withContext(Dispatchers.Main, NotifyVidTextTaskSaved())
    }
}
