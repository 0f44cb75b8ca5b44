package com.prirara.ai.android.func.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prirara.ai.android.db.MyVideoModel
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.android.views.DefaultView
import com.prirara.ai.video.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mine page "video style": the in-progress tasks (MyVideoDealingFragment, which polls them) and
 * below them the finished videos, newest first.
 */
class MyVideoFragment : Fragment() {
    private var dealingFragment: MyVideoDealingFragment? = null
    private var finishAdapter: MyVideoFinishAdapter<MyVideoModel>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dealingFragment = childFragmentManager.findFragmentById(R.id.fl_dealing) as MyVideoDealingFragment?
            ?: MyVideoDealingFragment.newInstance().also {
                childFragmentManager.beginTransaction().replace(R.id.fl_dealing, it).commit()
            }
        val adapter = MyVideoFinishAdapter<MyVideoModel>({ it.imgUrl },
            { listOf(it.prompt, it.modelType).filter { s -> s.isNotBlank() }.joinToString(" · ") }, { it.videoUrl })
        adapter.setEmptyView(DefaultView(requireContext()).apply { showEmpty() })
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
                DaoUtils.queryAllMyVideoFinishData().sortedByDescending { it.date }
            }
            finishAdapter?.setList(list)
        }
    }

    private fun dealing() = dealingFragment?.takeIf { it.isAdded && it.view != null }

    fun exitEditModel() {
        dealing()?.exitEditModel()
    }

    fun updateFaceDanceDealingData() {
        if (view == null || !isAdded) return
        dealing()?.loadMyGallery()
    }

    fun updateFaceDanceTaskFinishData() {
        if (view == null || !isAdded) return
        loadFinish()
        dealing()?.loadMyGallery()
    }

    companion object {
        fun newInstance() = MyVideoFragment()
    }
}
