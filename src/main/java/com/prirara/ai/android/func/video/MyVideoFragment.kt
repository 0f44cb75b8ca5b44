/*
 * Hosts the in-progress child fragment above a two-column grid of finished videos, and decides
 * which of the two is visible. Finished rows are read on the IO dispatcher and set on the main
 * thread, and then showLists recomputes visibility. The child's adapter is hooked through fragment
 * lifecycle callbacks registered in onCreate, so its full changes and removals also run showLists.
 * A child created again with a new view is hooked again the same way. The public update methods
 * return early while this page has no view.
 */
package com.prirara.ai.android.func.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prirara.ai.android.db.MyVideoModel
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.video.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mine page "video style": the in-progress tasks (MyVideoDealingFragment, which polls them) and
 * below them the finished videos, newest first. A list with no rows is hidden; with none at all the
 * in-progress part shows its empty state.
 */
class MyVideoFragment : Fragment() {
    private var dealingFragment: MyVideoDealingFragment? = null
    private var finishAdapter: MyVideoFinishAdapter<MyVideoModel>? = null
    /**
     * Only full changes and range removals run showLists; other notifications leave visibility as
     * it is.
     */
    private val relayout = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = showLists()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = showLists()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_video, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each new in-progress list tells this page when its rows change.
        childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Runs after each direct child's view is created, because the false flag leaves out
            // nested children. The child's adapter is therefore reached only once its view exists.
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                (f as? MyVideoDealingFragment)?.dealingAdapter?.registerAdapterDataObserver(relayout)
            }
        }, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A child already restored into fl_dealing, for example after recreation, is reused. A new
        // one is added only otherwise, so a second copy is not stacked on top.
        dealingFragment = childFragmentManager.findFragmentById(R.id.fl_dealing) as MyVideoDealingFragment?
            ?: MyVideoDealingFragment.newInstance().also {
                childFragmentManager.beginTransaction().replace(R.id.fl_dealing, it).commit()
            }
        // Blank parts are left out of the text: prompt "dog" with modelType "" shows "dog".
        val adapter = MyVideoFinishAdapter<MyVideoModel>({ it.imgUrl },
            { listOf(it.prompt, it.modelType).filter { s -> s.isNotBlank() }.joinToString(" · ") }, { it.videoUrl })
        finishAdapter = adapter
        view.findViewById<RecyclerView>(R.id.rv_finish).apply {
            layoutManager = GridLayoutManager(context, 2)
            this.adapter = adapter
        }
        loadFinish()
    }

    private fun loadFinish() {
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) {
                // A larger date comes first, so the newest videos lead.
                DaoUtils.queryAllMyVideoFinishData().sortedByDescending { it.date }
            }
            finishAdapter?.setList(list)
            showLists()
        }
    }

    private fun showLists() {
        // Observers and coroutines can call this after the view is destroyed.
        val v = view ?: return
        val noFinished = finishAdapter?.data.isNullOrEmpty()
        v.findViewById<View>(R.id.rv_finish).isVisible = !noFinished
        // The in-progress part shows when nothing is finished, so its empty state can appear, or
        // when it has rows. With finished rows and either no in-progress rows or no attached
        // child, `null == false` is false and the part is hidden.
        v.findViewById<View>(R.id.fl_dealing).isVisible = noFinished || dealing()?.dealingAdapter?.data.isNullOrEmpty() == false
    }

    /**
     * A child that is not added or has no view gives null, so callers skip it.
     */
    private fun dealing() = dealingFragment?.takeIf { it.isAdded && it.view != null }

    fun exitEditModel() {
        dealing()?.exitEditModel()
    }

    fun updateFaceDanceDealingData() {
        if (view == null || !isAdded) return
        dealing()?.loadDealing()
    }

    fun updateFaceDanceTaskFinishData() {
        if (view == null || !isAdded) return
        // Both lists are reloaded because a finished task also leaves the in-progress list.
        loadFinish()
        dealing()?.loadDealing()
    }

    companion object {
        fun newInstance() = MyVideoFragment()
    }
}
