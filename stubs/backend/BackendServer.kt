// Stand-in for the app's own servers (the *.example hosts: users, coins, uploads, posts, video tasks and
// the static JSON/media files), which can't be had: one local HTTP server that routes every request by
// the last path segment and keeps its state in memory. The video renderer is not rebuilt: a task finishes
// on its 3rd result poll (pollsToFinish) with a placeholder video (text/image) or the uploaded clip (video-to-video).
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.prirara.ai.android.utils.HexUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class ApiError(val status: Int, msg: String) : Exception(msg)

object BackendServer {
    private class User(val email: String) {
        var username = ""; var nameTemp = ""; var iconTemp = ""; var iconUrl = ""; var coins = 0
        val token = UUID.randomUUID().toString().replace("-", "")
    }
    private class Task(val video: String, val image: String) { var polls = 0; var status = "PENDING" }

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val users = HashMap<String, User>()  // "e:<email>" or "d:<device id>", guarded by itself
    private val posts = ConcurrentHashMap<String, Map<String, String>>()
    private val tasks = ConcurrentHashMap<String, Task>()
    private val ids = AtomicLong()
    private var server: HttpServer? = null
    private var uploads = File("")
    private var base = ""
    // The server opens val2 (the app's AES key, RSA-encrypted) with a private key that isn't here, so the
    // stand-in takes the key of this run from HexUtils instead.
    private val aesKey get() = HexUtils.adjustKeyLength(HexUtils.symmetricKey)
    /** The result poll on which a task finishes (tests may shorten the renderer's wait). */
    @Volatile var pollsToFinish = 3
    /** How many of [video, image] a finished task's result holds (tests shorten it). */
    @Volatile var resultEntries = 2
    /** Contents that replace data files by name (tests vary config.json and the word lists with it). */
    val dataOverrides = ConcurrentHashMap<String, String>()
    private val types = mapOf("json" to "application/json", "png" to "image/png", "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg", "webp" to "image/webp", "gif" to "image/gif", "mp4" to "video/mp4")

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base URL. */
    @Synchronized fun start(port: Int = 0): String {
        if (server != null) return base
        uploads = Files.createTempDirectory("backend-uploads").toFile()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s; base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    /** Stops the server and forgets all users, posts, tasks and uploads. */
    @Synchronized fun stop() {
        server?.let { it.stop(0); (it.executor as ExecutorService).shutdown() }
        server = null
        synchronized(users) { users.clear() }; posts.clear(); tasks.clear(); dataOverrides.clear()
        uploads.deleteRecursively()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val segs = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
            val name = segs.lastOrNull().orEmpty()
            val p = HashMap<String, String>()
            form(ex.requestURI.rawQuery, p)
            if (ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded"))
                form(ex.requestBody.readBytes().decodeToString(), p)
            val answer: Any = when (name) {
                "video_get_user", "video_user_google_info" -> userInfo(p)
                "video_g_sc" -> changeCoins(p)
                "video_c_sc" -> synchronized(users) { mapOf("sms" to user(p).coins) }
                "upload_file" -> mapOf("image_url" to upload(ex))
                "video_oneusersquare_app" -> ids.incrementAndGet().let { id ->
                    posts["$id"] = p
                    mapOf("id" to id, "image_url" to p["image_url"], "video_url" to p["video_url"], "prompt" to p["image_promot"])
                }
                "video_Del_Square_images_app" -> posts.remove(p["image_id"].orEmpty())
                    ?.let { mapOf("data" to null) } ?: throw ApiError(404, "no post ${p["image_id"]}")
                "ri_task_id_new" -> {
                    val img = p["input_img_url"].orEmpty()
                    if (p["prompt"].isNullOrBlank() && img.isBlank()) throw ApiError(400, "prompt or input_img_url required")
                    newTask(Task("$base/media/result.mp4", img.ifBlank { "$base/media/result.png" }))
                }
                "vid2vid_task_id" -> {
                    if (p["val2"].isNullOrBlank()) throw ApiError(400, "val2 required")
                    val input = decrypt(p["val1"].orEmpty()).get("input_path")?.takeIf { it.isJsonPrimitive }?.asString
                    if (input.isNullOrBlank()) throw ApiError(400, "input_path required")
                    newTask(Task(input, "$base/media/result.png"))
                }
                "ri_task_result_new", "vid2vid_task_result" -> poll(p["task_id"].orEmpty())
                "vid2vid_cancel" -> {
                    val t = tasks[p["task_id"].orEmpty()] ?: throw ApiError(404, "no task ${p["task_id"]}")
                    synchronized(t) { if (t.status == "PENDING") t.status = "FAILURE"; mapOf("task_id" to p["task_id"], "status" to t.status) }
                }
                else -> return serveFile(ex, segs, name)
            }
            send(ex, 200, "application/json", gson.toJson(answer).toByteArray())
        } catch (e: ApiError) {
            send(ex, e.status, "application/json", gson.toJson(mapOf("code" to e.status, "msg" to e.message)).toByteArray())
        } catch (e: Exception) {
            send(ex, 500, "application/json", gson.toJson(mapOf("code" to 500, "msg" to e.toString())).toByteArray())
        }
    }

    private fun form(s: String?, into: MutableMap<String, String>) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
        val kv = it.split('=', limit = 2)
        into[URLDecoder.decode(kv[0], Charsets.UTF_8)] = URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** By email when one is sent, else by localId / device_id; created (with 0 coins) when missing. Call inside synchronized(users). */
    private fun user(p: Map<String, String>): User {
        val email = p["email"].orEmpty().trim()
        val device = p["localId"]?.takeIf { it.isNotBlank() } ?: p["device_id"].orEmpty()
        val key = if (email.isNotBlank()) "e:$email" else if (device.isNotBlank()) "d:$device"
            else throw ApiError(400, "email or device_id required")
        return users.getOrPut(key) { User(email) }
    }

    private fun userInfo(p: Map<String, String>) = synchronized(users) {
        val u = user(p)
        fun sent(vararg keys: String) = keys.firstNotNullOfOrNull { k -> p[k]?.takeIf { it.isNotBlank() } }
        sent("displayName", "user_name")?.let { u.username = it }
        sent("user_name_temp")?.let { u.nameTemp = it }
        sent("user_icon_temp")?.let { u.iconTemp = it }
        sent("photoURL", "user_icon_url")?.let { u.iconUrl = it }
        mapOf("data" to mapOf("username" to u.username, "user_name_temp" to u.nameTemp,
            "user_icon" to (u.iconTemp.toIntOrNull() ?: -1), "user_icon_temp" to u.iconTemp, "user_icon_url" to u.iconUrl,
            "total_score" to u.coins, "email" to u.email, "user_token" to u.token))
    }

    /** type 1001 charges `coins` (error when the balance is short), type 1002 credits them. */
    private fun changeCoins(p: Map<String, String>) = synchronized(users) {
        val u = user(p)
        val coins = p["coins"]?.toIntOrNull()?.takeIf { it >= 0 } ?: throw ApiError(400, "bad coins ${p["coins"]}")
        when (p["type"]) {
            "1001" -> if (u.coins < coins) throw ApiError(400, "insufficient balance: ${u.coins} < $coins") else u.coins -= coins
            "1002" -> u.coins += coins
            else -> throw ApiError(400, "bad type ${p["type"]}")
        }
        mapOf("sms" to u.coins)
    }

    private fun upload(ex: HttpExchange): String {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
            .substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) throw ApiError(400, "multipart/form-data expected")
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                if (!Regex("""\bname="file"""").containsMatchIn(cd)) continue
                val ext = Regex("""filename="[^"]*(\.[A-Za-z0-9]+)"""").find(cd)?.groupValues?.get(1).orEmpty()
                val name = UUID.randomUUID().toString() + ext.lowercase()
                File(uploads, name).outputStream().use { part.body.inputStream().copyTo(it) }
                return "$base/files/$name"
            }
        }
        throw ApiError(400, "no file field")
    }

    private fun newTask(t: Task): Map<String, String> {
        val id = UUID.randomUUID().toString()
        tasks[id] = t
        return mapOf("task_id" to id)
    }

    /** PENDING (without result) until the pollsToFinish-th poll, SUCCESS with [video, image] (resultEntries of them) from then on. */
    private fun poll(id: String): Map<String, Any> {
        val t = tasks[id] ?: return mapOf("status" to "FAILURE")
        synchronized(t) {
            if (t.status == "PENDING" && ++t.polls >= pollsToFinish) t.status = "SUCCESS"
            return if (t.status == "SUCCESS") mapOf("status" to t.status, "result" to listOf(t.video, t.image).take(resultEntries)) else mapOf("status" to t.status)
        }
    }

    /** Reverses HexUtils.encryptMe: Base64(IV + AES/CBC/NoPadding(zero-padded JSON)). */
    private fun decrypt(v: String): JsonObject = try {
        val raw = Base64.getMimeDecoder().decode(v)
        val c = Cipher.getInstance("AES/CBC/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey.toByteArray(), "AES"), IvParameterSpec(raw, 0, 16))
        JsonParser.parseString(String(c.doFinal(raw, 16, raw.size - 16)).trimEnd('\u0000')).asJsonObject
    } catch (e: Exception) {
        throw ApiError(400, "val1 does not decrypt to a JSON object")
    }

    /** GET /files/<name>: an upload; any other <name>: a data file from the class path, JSON with {base} filled in. */
    private fun serveFile(ex: HttpExchange, segs: List<String>, name: String) {
        if (!name.matches(Regex("""[\w-]+\.\w+"""))) throw ApiError(404, "no such path ${ex.requestURI.path}")
        val bytes = dataOverrides[name]?.toByteArray() ?: if (segs.size >= 2 && segs[segs.size - 2] == "files") File(uploads, name).takeIf { it.isFile }?.readBytes()
            else (javaClass.getResourceAsStream("/data/$name") ?: javaClass.getResourceAsStream("/data/media/$name"))?.use { it.readBytes() }
        bytes ?: throw ApiError(404, "no such path ${ex.requestURI.path}")
        val ext = name.substringAfterLast('.').lowercase()
        send(ex, 200, types[ext] ?: "application/octet-stream",
            if (ext == "json") bytes.decodeToString().replace("{base}", base).toByteArray() else bytes)
    }
}

fun main(args: Array<String>) = println(BackendServer.start(args.firstOrNull()?.toInt() ?: 0))
