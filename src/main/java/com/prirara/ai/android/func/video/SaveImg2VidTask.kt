/*
 * Records an in-progress transfer-video task as a local dealing row when a task id exists. It then
 * always posts an event on the main thread so listeners can react.
 */
package com.prirara.ai.android.func.video

import com.blankj.utilcode.util.TimeUtils
import com.prirara.ai.android.cons.MY_UUID
import com.prirara.ai.android.cons.isVideoCoinDiscount
import com.prirara.ai.android.db.MyVideoDealingModel
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.android.utils.DataUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Сохранение активной задачи транcфер-видео в локальную БД (MyVideoDealingModel).
 *
 * Если curTaskId пустой, запись не создаётся, но событие всё равно отправляется.
 */
internal suspend fun VidTransferFragment.saveImg2VidTask(vidUrl: String) {
    // A whitespace-only id also counts as blank, so no row is written.
    if (curTaskId.isNotBlank()) {
        // actCost is willCost when isVideoCoinDiscount is 1002 and double otherwise, so a willCost
        // of 10 stores 10 or 20.
        DaoUtils.insertMyVideoDealingData(
            MyVideoDealingModel(
                userId = DataUtils.getMyId(),
                imgUrl = "",
                videoUrl = vidUrl,
                materialId = MY_UUID,
                templateId = selectModel?.type.toString(),
                vidTime = realVideoLength.toString(),
                status = "3",
                taskId = curTaskId,
                videoId = "",
                giftNo = "",
                actCost = if (isVideoCoinDiscount == 1002) willCost else willCost * 2,
                viewCounts = TimeUtils.getNowMills(),
            )
        )
    }
    // The post runs on Dispatchers.Main whatever the caller's dispatcher is, and it runs even when
    // no row was inserted.
    withContext(Dispatchers.Main) {
        EventBus.getDefault().post(MyEvent("add_mine_video_dealing_db"))
    }
}
