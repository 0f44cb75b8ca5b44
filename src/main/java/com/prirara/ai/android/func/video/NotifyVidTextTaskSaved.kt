package com.prirara.ai.android.func.video

import com.prirara.ai.android.event.MyEvent
import kotlinx.coroutines.CoroutineScope
import org.greenrobot.eventbus.EventBus

// Notifies listeners on the main thread that the stored task list changed
internal class NotifyVidTextTaskSaved : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is posted on the main thread because the caller switches to Dispatchers.Main first.
        EventBus.getDefault().post(MyEvent("add_mine_video_text_dealing_db"))
    }
}
