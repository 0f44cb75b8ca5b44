// Stand-in for RxHttp (not served): GET / POST form / multipart requests on OkHttp, answers parsed
// with Gson into RxJava 3 Observables. System property `backend.url` (read per request) replaces
// scheme/host/port of every URL.
package rxhttp.wrapper.param

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

class RxHttp private constructor(private val method: String, private val url: String) {
    private val params = ArrayList<Pair<String, Any?>>()
    private val files = ArrayList<Pair<String, File>>()
    private var readMs = -1L
    private var connectMs = -1L
    private var writeMs = -1L

    companion object {
        private val client = OkHttpClient()
        private val gson = Gson()
        @JvmStatic fun get(url: String) = RxHttp("GET", url)
        @JvmStatic fun postForm(url: String) = RxHttp("POST", url)
    }

    fun add(key: String, value: Any?) = apply { params += key to value }
    fun addAll(map: Map<String, Any?>) = apply { map.forEach { (k, v) -> params += k to v } }
    fun addFile(key: String, file: File) = apply { files += key to file }
    fun readTimeout(ms: Long) = apply { readMs = ms }
    fun connectTimeout(ms: Long) = apply { connectMs = ms }
    fun writeTimeout(ms: Long) = apply { writeMs = ms }

    /** Parsed answer; runs on Schedulers.io() on each subscription. */
    fun <T : Any> toObservable(cls: Class<T>) = ObservableCall { gson.fromJson(executeString(), cls) }

    /** Downloads to [path]; with [append] an existing file is resumed with a Range header. Emits [path]. */
    fun toDownloadObservable(path: String, append: Boolean) = ObservableDownload({ cb -> download(path, append, cb) })

    /** Synchronous request; returns the body. */
    fun executeString(): String = execute(null).use { it.body!!.string() }

    private fun targetUrl(): HttpUrl {
        var u = url.toHttpUrl()
        val backend = System.getProperty("backend.url")
        if (!backend.isNullOrBlank()) {
            val b = backend.toHttpUrl()
            u = u.newBuilder().scheme(b.scheme).host(b.host).port(b.port).build()
        }
        return u
    }

    private fun execute(range: Long?): Response {
        val b = Request.Builder()
        if (method == "GET") {
            val u = targetUrl().newBuilder()
            params.forEach { (k, v) -> u.addQueryParameter(k, v?.toString() ?: "") }
            b.url(u.build()).get()
        } else {
            b.url(targetUrl())
            b.post(if (files.isEmpty()) FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v?.toString() ?: "") } }.build()
            else MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                params.forEach { (k, v) -> addFormDataPart(k, v?.toString() ?: "") }
                files.forEach { (k, f) -> addFormDataPart(k, f.name, f.asRequestBody("application/octet-stream".toMediaType())) }
            }.build())
        }
        if (range != null) b.header("Range", "bytes=$range-")
        var c = client
        if (readMs >= 0 || connectMs >= 0 || writeMs >= 0) c = client.newBuilder().apply {
            if (readMs >= 0) readTimeout(readMs, TimeUnit.MILLISECONDS)
            if (connectMs >= 0) connectTimeout(connectMs, TimeUnit.MILLISECONDS)
            if (writeMs >= 0) writeTimeout(writeMs, TimeUnit.MILLISECONDS)
        }.build()
        val resp = c.newCall(b.build()).execute()
        if (!resp.isSuccessful && !(range != null && resp.code == 416)) {
            val body = resp.use { it.body?.string() ?: "" }
            throw HttpStatusException(retrofit2.Response.error<Any>(body.toResponseBody(), resp), body)
        }
        return resp
    }

    private fun download(path: String, append: Boolean, progress: ((Progress) -> Unit)?): String {
        val file = File(path)
        val have = if (append && file.exists()) file.length() else 0L
        execute(if (have > 0) have else null).use { resp ->
            if (resp.code == 416) return path // nothing left to fetch
            val resumed = resp.code == 206
            val start = if (resumed) have else 0L
            val body = resp.body!!
            val total = if (body.contentLength() >= 0) start + body.contentLength() else -1L
            file.parentFile?.mkdirs()
            var done = start
            var lastPct = -1
            val main = progress?.let { Handler(Looper.getMainLooper()) }
            FileOutputStream(file, resumed).use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        val pct = if (total > 0) (done * 100 / total).toInt() else 0
                        if (main != null && pct != lastPct) {
                            lastPct = pct
                            val p = Progress(pct, done, total)
                            main.post { progress(p) }
                        }
                    }
                }
            }
        }
        return path
    }
}

/** Non-2xx answer: HTTP code plus the body text. */
class HttpStatusException(response: retrofit2.Response<*>, val body: String) : retrofit2.HttpException(response) {
    override val message: String get() = "HTTP ${code()}: $body"
}

/** Download progress: percent (0-100), bytes so far, total bytes (-1 when unknown). */
data class Progress(val progress: Int, val currentSize: Long, val totalSize: Long)

/** Request as an Observable on Schedulers.io(); each subscription makes a new request. */
class ObservableCall<T : Any>(private val call: () -> T) : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) =
        syncRequest().subscribeOn(Schedulers.io()).subscribe(observer)

    /** The same request on the subscribing thread. */
    fun syncRequest(): Observable<T> = single(call)
}

// Errors after dispose (e.g. the interrupted IO thread) are dropped, not sent to RxJavaPlugins.
private fun <T : Any> single(call: () -> T): Observable<T> = Observable.create { e ->
    try { e.onNext(call()); e.onComplete() } catch (t: Throwable) { e.tryOnError(t) }
}

/** Download as an Observable on Schedulers.io(); emits the file path when done. */
class ObservableDownload(private val run: (((Progress) -> Unit)?) -> String, private val progress: ((Progress) -> Unit)? = null) : Observable<String>() {
    override fun subscribeActual(observer: Observer<in String>) =
        single { run(progress) }.subscribeOn(Schedulers.io()).subscribe(observer)

    /** Progress callbacks, delivered on the main thread. */
    fun onMainProgress(cb: (Progress) -> Unit) = ObservableDownload(run, cb)
}
