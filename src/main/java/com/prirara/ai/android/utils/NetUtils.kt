package com.prirara.ai.android.utils

import android.content.Context
import android.net.ConnectivityManager
import com.prirara.ai.android.models.UploadFileModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import rxhttp.wrapper.param.RxHttp

object NetUtils {

    interface UpLoadListener {
        fun upLoadFailed(e: Throwable)
        fun onSuccess(url: String?)
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Uploads the file as the form field "file"; the listener is called on the main thread. */
    fun upLoadFile(file: File, listener: UpLoadListener) {
        RxHttp.postForm("https://api.example/upload_file")
            .addFile("file", file)
            .toObservable(UploadFileModel::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.onSuccess(it.image_url) }, { listener.upLoadFailed(it) })
    }
}

/**
 * A request that fails on the network (IOException) is subscribed again [seconds] later, since a
 * task polled this way may still finish on the server; any other error passes on.
 */
fun <T : Any> Observable<T>.retryOnNetworkError(seconds: Long): Observable<T> = retryWhen { errors ->
    errors.flatMap { e -> if (e is IOException) Observable.timer(seconds, TimeUnit.SECONDS) else Observable.error<Long>(e) }
}
