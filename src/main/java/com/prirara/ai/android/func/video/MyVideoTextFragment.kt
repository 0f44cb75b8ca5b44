/*
 * Runs the AI video page. It reads in-progress and finished rows from the local store, polls each
 * in-progress task on the server, and either moves a successful task into the finished table or
 * drops a failed one with a refund. load is the single place that rebuilds both lists and matches
 * the polls map to the stored rows. poll adds one subscription per row id, onResult handles each
 * answer on the main thread, and dropTask deletes a row. The polls map records which tasks are
 * live, so a missing key makes late results and repeated drops do nothing.
 */
package com.prirara.ai.android.func.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prirara.ai.android.cons.curVideoCoinCount
import com.prirara.ai.android.cons.discountVideoCoinCount
import com.prirara.ai.android.cons.giveBackCoins
import com.prirara.ai.android.cons.isVideoCoinDiscount
import com.prirara.ai.android.cons.logd
import com.prirara.ai.android.cons.post2My
import com.prirara.ai.android.db.MyVideoTextDealingModel
import com.prirara.ai.android.db.MyVideoTextFinishModel
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.models.ResultModel
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.android.utils.NetUtils
import com.prirara.ai.android.utils.retryOnNetworkError
import com.prirara.ai.android.views.DefaultView
import com.prirara.ai.video.android.R
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Predicate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import rxhttp.wrapper.param.RxHttp
import java.util.concurrent.TimeUnit

/**
 * Mine page "AI video": in-progress text/image-to-video tasks (each polled every 15 s until it
 * succeeds or fails) and the finished videos, newest first.
 */
class MyVideoTextFragment : Fragment() {
    private var dealingAdapter: DealingRowAdapter<MyVideoTextDealingModel>? = null
    private var finishAdapter: MyVideoFinishAdapter<MyVideoTextFinishModel>? = null
    /**
     * Created once per view. It is set as the finished list's empty view only while both lists are
     * empty.
     */
    private var emptyView: DefaultView? = null
    // Tasks being polled or finishing, by row id (main thread only).
    private val polls = HashMap<Long, Disposable?>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_video_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = DefaultView(requireContext()).apply { showEmpty() }
        dealingAdapter = DealingRowAdapter<MyVideoTextDealingModel>(null) { it.prompt }.apply {
            // A user cancel goes through dropTask, so it also stops polling, deletes the row and
            // may refund coins.
            onCancel = { _, item, _ -> dropTask(item) }
        }
        finishAdapter = MyVideoFinishAdapter<MyVideoTextFinishModel>({ it.imgUrl }, { it.prompt }, { it.videoUrl }) {
            EventBus.getDefault().post(MyEvent("use_video_prompt", videoItem = it))
        }
        view.findViewById<RecyclerView>(R.id.rv_dealing).apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = dealingAdapter
        }
        view.findViewById<RecyclerView>(R.id.rv_finish).apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = finishAdapter
        }
        load()
    }

    private fun load() {
        // Outside callers and finishing coroutines can reach this after the view is gone.
        if (view == null || !isAdded) return
        lifecycleScope.launch {
            val (dealing, finished) = withContext(Dispatchers.IO) {
                // Drops in-progress rows that already have a finished record.
                val rows = DaoUtils.queryAllMyVideoTextDealingData().filter { item ->
                    if (DaoUtils.isDataInMyVideoTextFinishData(item)) {
                        // The filter deletes as a side effect, so a task stored in both tables is
                        // cleared from in-progress on the next load.
                        DaoUtils.deleteMyVideoTextDealingData(item)
                        false
                    } else true
                }
                rows.sortedByDescending { it.date } to
                        DaoUtils.queryAllMyVideoTextFinishData().sortedByDescending { it.date }
            }
            val empty = emptyView
            // The empty view sits only on the finished adapter, so it fills that list's area when
            // nothing is stored at all.
            if (dealing.isEmpty() && finished.isEmpty() && empty != null) {
                finishAdapter?.setEmptyView(empty)
            } else {
                finishAdapter?.removeEmptyView()
            }
            dealingAdapter?.setList(dealing)
            finishAdapter?.setList(finished)
            // Rows finished elsewhere (the AI video tab) stop being polled; the others are polled.
            (polls.keys - dealing.mapNotNull { it.id }.toSet()).forEach { polls.remove(it)?.dispose() }
            // For example, if polls holds ids 3 and 5 and the stored rows are 5 and 7, then 3 is
            // disposed and removed, 5 keeps its running subscription, and poll adds 7.
            dealing.forEach { poll(it) }
        }
    }

    private fun poll(item: MyVideoTextDealingModel) {
        // A row without an id cannot be keyed, so it is never polled and can't be dropped through
        // dropTask.
        val id = item.id ?: return
        // A present key means the task is being polled or is finishing, so repeated loads never
        // start a second request chain.
        if (polls.containsKey(id)) return
        // repeatWhen subscribes again 15 s after each completed request, and
        // retryOnNetworkError(15L) handles network errors. takeUntil passes on the SUCCESS or
        // FAILURE answer and then completes. life(this) ties the subscription to this fragment's
        // lifecycle. Every PENDING answer also reaches onResult.
        polls[id] = RxHttp.postForm("https://api.example/ri_task_result_new")
            .add("task_id", item.taskId)
            .toObservable(ResultModel::class.java)
            .repeatWhen { it.delay(15L, TimeUnit.SECONDS) }
            .retryOnNetworkError(15L)
            .takeUntil(Predicate { it.status == "SUCCESS" || it.status == "FAILURE" })
            .life(this)
            .subscribe({ res ->
                // Arrives off the main thread.
                lifecycleScope.launch(Dispatchers.Main) { onResult(item, res) }
            }, { err ->
                logd("video text poll err: " + err.message)
                // A poll that ends in error is treated like a failed task: the row is deleted and
                // coins may come back.
                lifecycleScope.launch(Dispatchers.Main) { dropTask(item) }
            })
    }

    private fun onResult(item: MyVideoTextDealingModel, res: ResultModel) {
        if (res.status == "FAILURE") return dropTask(item)
        // Any other status, such as PENDING, is an intermediate answer, and polling goes on.
        if (res.status != "SUCCESS") return
        val id = item.id ?: return
        // The first entry is the video and the second is the image; with fewer than two entries
        // this gives null and the task is dropped.
        val videoUrl = res.result?.getOrNull(0) as String?
        val imageUrl = res.result?.getOrNull(1) as String?
        val act = activity
        if (videoUrl == null || imageUrl == null || act == null) return dropTask(item)
        // A null answer from the save counts as a failed save and drops the task.
        post2My(act, item.prompt, "", videoUrl, imageUrl, "m_video") { obj ->
            if (!polls.containsKey(id)) return@post2My // cancelled meanwhile
            if (obj == null) {
                dropTask(item)
            } else {
                // The finished row is inserted before the in-progress row is deleted, so the task
                // is always stored somewhere. It keeps the task's id and date, so it sorts by the
                // time the task was started.
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        DaoUtils.insertMyVideoTextFinishData(
                            MyVideoTextFinishModel(item.id, item.prompt, videoUrl, imageUrl, item.date)
                        )
                        DaoUtils.deleteMyVideoTextDealingData(item)
                    }
                    // The key is removed only after both rows are moved. The following load then
                    // finds no in-progress row and no key for this id.
                    polls.remove(id)
                    // Tells other listeners that the finished table gained a row.
                    EventBus.getDefault().post(MyEvent("add_mine_video_text_finish_db"))
                    load()
                }
            }
        }
    }

    /** Failed or cancelled task: stops its polling, deletes the row, refunds when online, reloads. */
    private fun dropTask(item: MyVideoTextDealingModel) {
        // The activity is needed for the network check and the refund; with none, the task is
        // neither dropped nor refunded.
        val act = activity ?: return
        val id = item.id ?: return
        if (!polls.containsKey(id)) return // already dropped or finished
        polls.remove(id)?.dispose()
        lifecycleScope.launch {
            // Whoever takes the row out refunds: the AI video tab removes a task it failed itself.
            val held = withContext(Dispatchers.IO) {
                // held is read before the delete, so it is false when another place already
                // removed the row, and the refund is then skipped.
                DaoUtils.queryAllMyVideoTextDealingData().any { it.id == id }.also { DaoUtils.deleteMyVideoTextDealingData(item) }
            }
            // When offline the row is still deleted, but no coins are returned.
            if (held && NetUtils.isNetworkAvailable(act)) {
                giveBackCoins(act, discountVideoCoinCount, curVideoCoinCount, isVideoCoinDiscount)
            }
            // Reloads so the list no longer shows the dropped row and any empty state is updated.
            load()
        }
    }

    fun exitEditModel() {
        // Leaves cancel mode only when it is on; otherwise editModel does nothing.
        dealingAdapter?.editModel(false)
    }

    /**
     * Both update entries run the same full reload and reconciliation, because load rebuilds both
     * lists at once.
     */
    fun updateFaceDanceDealingData() = load()

    fun updateFaceDanceTaskFinishData() = load()

    companion object {
        fun newInstance() = MyVideoTextFragment()
    }
}
