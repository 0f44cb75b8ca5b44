/*
 * Shows the user's video tasks that are still being processed, read from the local dealing table,
 * and polls a remote task endpoint for each one until its status leaves PENDING. onAttach stores
 * the host MainActivity, and onViewCreated then builds the two-column list and calls loadDealing.
 * loadDealing drops rows that already have a finished record, shows the rest and starts one
 * polling subscription per row, all kept in a shared CompositeDisposable that the next loadDealing
 * clears. A SUCCESS result is sent through post2My, stored as a finished video and removed from
 * the dealing table. Failures, errors and cancels delete the row and can refund the task's coins.
 */
package com.prirara.ai.android.func.video

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.fondesa.recyclerviewdivider.staggeredDividerBuilder
import com.prirara.ai.android.cons.giveBackCoins
import com.prirara.ai.android.cons.isVideoCoinDiscount
import com.prirara.ai.android.cons.logd
import com.prirara.ai.android.cons.post2My
import com.prirara.ai.android.db.MyVideoDealingModel
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.func.home.MainActivity
import com.prirara.ai.android.models.MyVideoModel
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.android.utils.NetUtils
import com.prirara.ai.android.utils.ParamUtils
import com.prirara.ai.android.utils.retryOnNetworkError
import com.prirara.ai.android.views.DefaultView
import com.prirara.ai.android.views.refresh.RefreshTopLayout
import com.prirara.ai.video.android.R
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import rxhttp.wrapper.param.RxHttp
import java.util.concurrent.TimeUnit

class MyVideoDealingFragment : Fragment() {
    /**
     * Set in onAttach and used by every later callback, so nothing here may run before the
     * fragment is attached.
     */
    lateinit var mActivity: MainActivity
    private var search_refresh_view: RefreshTopLayout? = null
    var dealingAdapter: MyVideoDealingAdapter? = null
    var emptyView: DefaultView? = null
    /**
     * Holds every polling subscription started by loadDealing; clear() disposes them but leaves
     * the container usable for the next batch.
     */
    private val disposable = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the fragment is attached to any host other than
        // MainActivity.
        mActivity = context as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_video_dealing, container, false)
    }

    /**
     * Reads child views through `view`, so it only works once onCreateView has returned, which is
     * why onViewCreated calls it.
     */
    private fun initView() {
        search_refresh_view = view?.findViewById(R.id.search_refresh_view)
        val example_list: RecyclerView? = view?.findViewById(R.id.example_list)
        // Pull-to-refresh and load-more are both off; the list changes only through loadDealing,
        // dealVideoFail and the success handler.
        search_refresh_view?.setEnableRefresh(false)
        search_refresh_view?.setEnableLoadMore(false)
        // Starts without data. loadDealing fills it.
        dealingAdapter = MyVideoDealingAdapter(null)
        // One empty view is built here and handed to the adapter again on each empty reload.
        emptyView = DefaultView(mActivity)
        search_refresh_view?.setEnableLoadMore(false)
        example_list?.let {
            it.setHasFixedSize(true)
            // 不获取焦点
            it.setFocusable(false)
            // Two columns laid out top to bottom; item heights may differ, so columns can become
            // uneven.
            val staggeredGridLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            it.layoutManager = staggeredGridLayoutManager
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // When scrolling stops, spans are reassigned and decorations redrawn so gaps
                    // left by removed or resized items close, since gap handling is turned off
                    // below.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (recyclerView.layoutManager is StaggeredGridLayoutManager) {
                            (recyclerView.layoutManager as StaggeredGridLayoutManager?)?.apply {
                                invalidateSpanAssignments()
                            }
                            recyclerView.invalidateItemDecorations()
                        }
                    }
                }
            })
            dealingAdapter?.setItemClickCallBack(object : MyVideoDealingAdapter.ItemClickCallBack {
                override fun onCancelClick(position: Int, item: MyVideoDealingModel, view: View) {
                    // Refunds item.actCost, the cost stored with the task, only when online. The
                    // item is removed from the list and the database either way, and the reload
                    // stops its polling.
                    if (NetUtils.isNetworkAvailable(mActivity)) {
                        // has net
                        giveBackCoins(mActivity, item.actCost, item.actCost, isVideoCoinDiscount)

                    }
                    // The row leaves the adapter at once on the main thread, before the database
                    // delete finishes on the IO thread.
                    dealingAdapter?.apply {
                        remove(item)
                    }
                    // loadDealing runs after the delete on the same IO coroutine, so its query no
                    // longer sees the cancelled row and no poll restarts for it.
                    lifecycleScope.launch(Dispatchers.IO) {
                        DaoUtils.deleteMyVideoDealingData(item)
                        loadDealing()
                    }
                }
            })
            // 不保持状态，遇到交换position立即改变
            staggeredGridLayoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
            (it.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
            (it.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // With a zero change duration, setList updates redraw without a cross-fade.
            it.itemAnimator?.changeDuration = 0
            // The adapter is set after its click callback so the first bound rows already respond
            // to cancel.
            it.adapter = dealingAdapter
            // 添加分割
            mActivity.staggeredDividerBuilder()
                .color(Color.TRANSPARENT)
                .size(16, TypedValue.COMPLEX_UNIT_DIP)
                .build().addTo(it)
        }
        // Called last so the adapter and empty view exist before any query result tries to fill
        // them.
        loadDealing()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * A null Disposable is ignored rather than added.
     */
    fun addDisposable(d: Disposable?) {
        d?.let { disposable.add(it) }
    }

    /**
     * Clears all running polls first, then on an IO coroutine purges finished rows, queries the
     * rest, renders them on the main thread and starts fresh polls; calling it twice therefore
     * never leaves two polls for one task.
     */
    fun loadDealing() {
        disposable.clear()
        lifecycleScope.launch(Dispatchers.IO) {
            // Rows that already have a finished record are dropped before dealingRows is read, so the
            // adapter never shows them as dealing.
            DaoUtils.queryAllMyVideoDealingData().filter { DaoUtils.isDataInMyVideoFinishData(it) }.forEach { DaoUtils.deleteMyVideoDealingData(it) }
            val dealingRows = DaoUtils.queryAllMyVideoDealingData()
            logd("my video dealing queryAllData: " + dealingRows)
            withContext(Dispatchers.Main) {
                // With no rows the adapter is emptied and the empty view is shown in its place.
                if (dealingRows.size < 1) {
                    dealingAdapter?.apply {
                        setList(null)
                    }
                    emptyView?.showEmpty()
                    emptyView?.let { dealingAdapter?.setEmptyView(it) }
                    logd("video dealing empty run: " + dealingRows)
                } else {
                    if (dealingRows.size > 1) {
                        // Rows are ordered by viewCounts, highest first: counts 3, 10, 7 are shown
                        // as 10, 7, 3. A single row needs no sort.
                        dealingRows.sortByDescending { it.viewCounts }
                    }
                    dealingAdapter?.apply {
                        setList(dealingRows)
                    }
                }
                // Drops dealing rows that got a finished record meanwhile, then re-queries, so only
                // tasks still dealing are polled.
                lifecycleScope.launch(Dispatchers.IO) {
                    if (dealingRows.isNotEmpty()) {
                        for (item in dealingRows) {
                            // 如果已经存在于完成数据库中，删除creating
                            if (DaoUtils.isDataInMyVideoFinishData(item)) {
                                DaoUtils.deleteMyVideoDealingData(item)
                            }
                        }
                    }
                    // Re-queried after the purge so polls start only for rows still in the table.
                    val stillDealing = DaoUtils.queryAllMyVideoDealingData()
                    if (stillDealing.isNotEmpty()) {
                        for (item in stillDealing) {
                            ParamUtils.getTimeToken()
                            // Each subscription sends the form once; repeatWhen subscribes again
                            // 15 seconds after each response, and takeUntil passes the first
                            // non-PENDING model on and completes. For PENDING, PENDING, SUCCESS
                            // the subscriber gets three models about 30 seconds apart and acts
                            // only on the last.
                            val poll = RxHttp.postForm("https://tasks.example/vid2vid_task_result")
                                    .add("task_id", item.taskId)
                                    .toObservable(MyVideoModel::class.java)
                                    // 每15秒轮询一次任务结果
                                    .repeatWhen { f ->
                                        f.flatMap {
                                            Observable.just(0).delay(15L, TimeUnit.SECONDS)
                                        }
                                    }
                                    .retryOnNetworkError(15L)
                                    .takeUntil(Predicate { it.status != "PENDING" })
                            // Each subscription is tied to this fragment through life(...), and
                            // addDisposable keeps them all; loadDealing disposes them before
                            // reloading.
                            addDisposable(poll.life(this@MyVideoDealingFragment)
                                .subscribe(Consumer {
                                    // The model may arrive off the main thread, so handling hops
                                    // to the UI thread before touching the adapter or activity.
                                    mActivity.runOnUiThread {
                                        logd("dealing sss model: " + it)
                                        // PENDING and any other status reach neither branch and
                                        // are ignored until a later response.
                                        if (it.status == "SUCCESS") {
                                            // On SUCCESS, result is read as a list of strings:
                                            // index 0 is used as the video URL and index 1, when
                                            // there is one, as the image URL.
                                            if (!it.result.isNullOrEmpty()) {
                                                // A null first entry is passed on as an empty string
                                                // in both post2My and the stored finished row.
                                                val videoUrl = it.result[0] as String?
                                                val imageUrl = it.result.getOrNull(1) as String?
                                                logd("dealing sss resultUrl: " + videoUrl)
                                                // The row's templateId is passed as the model type
                                                // to post2My and saved in the finished record.
                                                val modelType = item.templateId
                                                post2My(mActivity, item.prompt, modelType, videoUrl ?: "", imageUrl ?: "", "m_vid2vid") {
                                                    // A non-null callback argument counts as success;
                                                    // null sends the task down the failure path with its
                                                    // refund.
                                                    if (it != null) {
                                                        lifecycleScope.launch(Dispatchers.IO) {
                                                            // The finished record is written before the dealing
                                                            // row is deleted; if the app stops between the two,
                                                            // the next loadDealing purge removes the leftover
                                                            // dealing row.
                                                            DaoUtils.insertMyVideoFinishData(com.prirara.ai.android.db.MyVideoModel(item.id, item.prompt, modelType, videoUrl ?: "", imageUrl ?: "", item.viewCounts))
                                                            DaoUtils.deleteMyVideoDealingData(item)
                                                            withContext(Dispatchers.Main) {
                                                                // Posted on the main thread after the finished row
                                                                // exists, so listeners that read the finished table
                                                                // see it.
                                                                EventBus.getDefault().post(MyEvent("add_mine_video_finish_db"))
                                                            }
                                                            // Re-reads and renders the list the same way
                                                            // loadDealing does, so the completed task disappears
                                                            // without restarting other polls.
                                                            val remaining = DaoUtils.queryAllMyVideoDealingData()
                                                            logd("result video dealing queryAllData: " + remaining)
                                                            withContext(Dispatchers.Main) {
                                                                if (remaining.size < 1) {
                                                                    dealingAdapter?.apply {
                                                                        setList(null)
                                                                    }
                                                                    emptyView?.showEmpty()
                                                                    emptyView?.let { dealingAdapter?.setEmptyView(it) }
                                                                    logd("result err empty run: " + remaining)
                                                                } else {
                                                                    if (remaining.size > 1) {
                                                                        remaining.sortByDescending { it.viewCounts }
                                                                    }
                                                                    dealingAdapter?.apply {
                                                                        setList(remaining)
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // post2My reported failure even though the task
                                                        // succeeded remotely.
                                                        dealVideoFail(item)
                                                    }
                                                }
                                            } else {
                                                // SUCCESS with a null or empty result is treated as
                                                // a failure.
                                                dealVideoFail(item)
                                            }
                                        } else if (it.status == "FAILURE") {
                                            // A FAILURE status ends the poll and refunds through
                                            // dealVideoFail.
                                            dealVideoFail(item)
                                        }
                                    }
                                }, Consumer {
                                    // Errors from the request chain that reach the subscriber are
                                    // handled like a FAILURE status.
                                    dealVideoFail(item)
                                })
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Refunds item.actCost, the cost stored with the task, as onCancelClick does. The row is always
     * deleted, but coins are only refunded when the network is available and the row was still
     * there: whoever takes the row out refunds (the video style tab removes a task it failed itself).
     */
    fun dealVideoFail(item: MyVideoDealingModel) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Checked before the delete so only the call that actually removes the row refunds; a
            // second call for the same task finds it gone and refunds nothing.
            val held = DaoUtils.queryAllMyVideoDealingData().any { it.id == item.id }
            DaoUtils.deleteMyVideoDealingData(item)
            withContext(Dispatchers.Main) {
                // Both conditions must hold: an offline failure deletes the row with no refund,
                // and since the row is gone a later call cannot refund it either.
                if (held && NetUtils.isNetworkAvailable(mActivity)) {
                    // has net
                    giveBackCoins(mActivity, item.actCost, item.actCost, isVideoCoinDiscount)
                }
            }
            // Queried after the delete so the rendered list no longer holds the failed task.
            val list = DaoUtils.queryAllMyVideoDealingData()
            logd("video dealing queryAllData: " + list)
            withContext(Dispatchers.Main) {
                if (list.size < 1) {
                    dealingAdapter?.apply {
                        setList(null)
                    }
                    emptyView?.showEmpty()
                    emptyView?.let { dealingAdapter?.setEmptyView(it) }
                    logd("err empty run: " + list)
                } else {
                    if (list.size > 1) {
                        // Same highest-viewCounts-first order as loadDealing.
                        list.sortByDescending { it.viewCounts  }
                    }
                    dealingAdapter?.apply {
                        setList(list)
                    }
                }
            }
        }
    }

    fun exitEditModel() {
        // Only switches the adapter's edit mode off; the list contents and polls are left as they
        // are.
        dealingAdapter?.editModel(false)
    }

    companion object {
        /**
         * Takes no arguments; the fragment loads everything from the local database once its view
         * exists.
         */
        fun newInstance() = MyVideoDealingFragment()
    }
}
