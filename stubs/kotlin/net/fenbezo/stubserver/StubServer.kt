// REPLACEMENT for the app's server, which cannot be had here: a small working server written from
// the app's own calls (FenbezoApi, the font, GIF, update and voice-model downloads). It runs on
// 127.0.0.1 only, keeps everything in memory, and answers with the status codes the app handles.
// Start it alone with `mvn -B -q compile exec:java` (README); the tests and the app's start command
// run it in-process and point BuildConfig.API_BASE_URL at it (system property fenbezo.apiBaseUrl).
// Sign-in (Firebase) and billing are stand-ins: no token is minted, and nothing is ever paid.
package net.fenbezo.stubserver

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import net.fenbezo.app.data.ChangePasswordRequest
import net.fenbezo.app.data.ContentReportRequest
import net.fenbezo.app.data.CreatePracticeCommentRequest
import net.fenbezo.app.data.CreateWorkRequest
import net.fenbezo.app.data.DeleteAccountRequest
import net.fenbezo.app.data.LoginRequest
import net.fenbezo.app.data.MobileUpdateDto
import net.fenbezo.app.data.PlayPurchaseResponse
import net.fenbezo.app.data.PoemResponse
import net.fenbezo.app.data.RefreshRequest
import net.fenbezo.app.data.RegisterRequest
import net.fenbezo.app.data.ThemeOptionDto
import net.fenbezo.app.data.UpdateProfileRequest
import net.fenbezo.app.data.UpdateSettingsRequest
import net.fenbezo.app.data.UpdateWorkRequest
import net.fenbezo.app.data.WebSessionDto
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream

class StubServer(
    port: Int = 0,
    accessTokenMillis: Long = 15 * 60 * 1000L,
    fontFile: File = File(System.getProperty("stubserver.font", "src/main/assets/fonts/XuanZongTi-v0.1.otf")),
) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}/"
    private val fontBytes by lazy { fontFile.readBytes() }
    private val renderer by lazy { WorkRenderer(fontFile) }
    private val poems = Poems(load("poems.json", object : TypeToken<List<Poems.Poem>>() {}))
    private val state = ServerState(
        load("fonts.json", object : TypeToken<List<ServerState.FontEntry>>() {}),
        load("themes.json", object : TypeToken<List<ThemeOptionDto>>() {}),
        accessTokenMillis,
    )
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    /** The newest app version this server offers, and its download. */
    private val update = MobileUpdateDto(true, 33, "1.0.0", "新增作品导出模板，修复已知问题", "api/mobile/v1/update/download/fenbezo-33.apk", 300_000)
    /**
     * The download body is filler of the advertised size drawn from a fixed-seed java.util.Random,
     * so every request in every process gets the same bytes and a ranged resume joins up. It is
     * not a valid package, unlike the real update file, so an install of it fails.
     */
    private val updateBytes by lazy { ByteArray(update.fileSize.toInt()).also(java.util.Random(33)::nextBytes) }
    private val routes = mutableListOf<Route>()
    private val fontDownloadsToCut = AtomicInteger()

    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Any?)

    /** One request: its path parameters, query, body and the signed-in account, if any. */
    private inner class Call(val exchange: HttpExchange, val params: List<String>) {
        val body: ByteArray by lazy { exchange.requestBody.readBytes() }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val account = state.accountOf(token)
        val me get() = account ?: throw HttpError(401, "请先登录")
        val region get() = if (exchange.remoteAddress.address.isLoopbackAddress) "本机" else exchange.remoteAddress.address.hostAddress
        fun <T> json(type: Class<T>): T = gson.fromJson(String(body, Charsets.UTF_8), type) ?: throw HttpError(400, "缺少请求内容")
        fun map(): Map<String, String> = json(Map::class.java).map { (k, v) -> k.toString() to v.toString() }.toMap()
        fun flag(name: String) = query[name] == "true"
        fun long(index: Int) = params[index].toLongOrNull() ?: throw HttpError(404, "不存在")
        fun parts() = Multipart.parse(body, exchange.requestHeaders.getFirst("Content-Type").orEmpty())
    }

    /** A body that is not JSON: bytes with a content type, served whole or by Range. */
    private class Raw(val type: String, val bytes: ByteArray, val ranged: Boolean = false, val cut: Boolean = false)

    init {
        auth(); works(); favoritesAndExport(); poemsRoutes(); users(); practice(); settingsAndMembership(); downloads()
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newFixedThreadPool(4)
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    // --- hooks for a test's own calls on the in-process server; nothing over HTTP reaches them ---

    fun setMembership(email: String, level: String, expiresAt: String? = null) =
        synchronized(state) { state.setLevel(state.account(email), level, expiresAt) }

    fun mute(email: String, until: Instant = Instant.now().plusSeconds(3600)) =
        synchronized(state) { state.mute(state.account(email), until) }

    /** The next [count] font downloads stop halfway, as a dropped connection does. */
    fun cutFontDownloads(count: Int) = fontDownloadsToCut.set(count)

    /** While false, the voice-model archive holds tokens.txt alone, as a broken upload would. */
    @Volatile
    var modelArchiveComplete = true

    /** Every access token expires; with refresh too, every refresh token is refused from now on. */
    fun expireAccessTokens(refresh: Boolean = false) = synchronized(state) { state.expireAccessTokens(refresh) }

    // --- routes ----------------------------------------------------------------------------------

    private fun on(method: String, path: String, handler: (Call) -> Any?) {
        routes += Route(method, Regex("/" + path.replace(Regex("\\{[a-z]+\\}"), "([^/]+)")), handler)
    }

    private fun auth() {
        on("POST", "api/mobile/v1/auth/register") {
            val r = it.json(RegisterRequest::class.java)
            state.register(r.email, r.password, r.nickname, it.region)
        }
        on("POST", "api/mobile/v1/auth/login") {
            val r = it.json(LoginRequest::class.java)
            state.login(r.email, r.password, it.region)
        }
        on("POST", "api/mobile/v1/auth/refresh") { state.refresh(it.json(RefreshRequest::class.java).refreshToken) }
        on("POST", "api/mobile/v1/auth/logout") { state.logout(it.me, it.json(RefreshRequest::class.java).refreshToken, it.token); ok("已退出") }
        on("GET", "api/mobile/v1/auth/me") { state.user(it.me) }
        on("POST", "api/mobile/v1/auth/firebase-token") { throw HttpError(503, "Firebase 登录服务在此服务器上不可用") }
    }

    private fun works() {
        on("GET", "api/works") { state.works(it.me) }
        on("POST", "api/works") {
            val r = it.json(CreateWorkRequest::class.java)
            state.saveWork(it.me, null, r.title, r.inputText, r.fontType, r.renderMode, r.characterStyles)
        }
        on("PUT", "api/works/{id}") {
            val r = it.json(UpdateWorkRequest::class.java)
            state.saveWork(it.me, it.long(0), r.title, r.inputText, r.fontType, r.renderMode, r.characterStyles)
        }
        on("DELETE", "api/works/{id}") { state.deleteWork(it.me, it.long(0)); ok("已删除") }
        on("POST", "api/works/{id}/publish") { state.publish(it.me, it.long(0), true) }
        on("POST", "api/works/{id}/unpublish") { state.publish(it.me, it.long(0), false) }
        on("GET", "api/gallery/latest") { state.gallery(it.account, hot = false) }
        on("GET", "api/gallery/hot") { state.gallery(it.account, hot = true) }
        on("GET", "api/share/{slug}") { state.shared(it.params[0]) }
    }

    private fun favoritesAndExport() {
        on("GET", "api/favorites") { state.favorites(it.me) }
        on("POST", "api/favorites/share/{slug}") { state.addFavorite(it.me, it.params[0]) }
        on("DELETE", "api/favorites/{id}") { state.removeFavorite(it.me, it.long(0)) }
        on("GET", "api/favorites/share/{slug}/status") { state.favoriteStatus(it.me, it.params[0]) }
        for (favorite in listOf(false, true)) {
            val prefix = if (favorite) "api/favorites" else "api/works"
            on("GET", "$prefix/{id}/export/{format}") { call ->
                val work = state.exportable(call.me, call.long(0), favorite)
                val template = call.query["template"].orEmpty()
                if (!renderer.isTemplate(template)) throw HttpError(400, "未知的导出模板：$template")
                when (call.params[1]) {
                    "png" -> Raw("image/png", renderer.png(work.title, work.inputText, template, call.flag("hd"), call.flag("a4"), call.flag("compact")))
                    "pdf" -> Raw("application/pdf", renderer.pdf(work.title, work.inputText, template, call.flag("a4"), call.flag("compact")))
                    else -> throw HttpError(404, "不支持的导出格式")
                }
            }
        }
    }

    private fun poemsRoutes() {
        fun answer(poem: Poems.Poem?, missing: String) =
            PoemResponse(poem?.text, poem?.text, null, if (poem == null) missing else null)
        on("GET", "api/poem/random") { answer(poems.random(), "") }
        on("POST", "api/poem/random") { answer(poems.generate(it.map()["requirement"].orEmpty()), "") }
        on("POST", "api/poem/match") { answer(poems.match(it.map()["query"].orEmpty()), "没有找到匹配的诗文") }
        on("POST", "api/poem/analyze") { call ->
            val analysis = poems.analyze(call.map()["text"].orEmpty())
            PoemResponse(null, null, analysis, if (analysis == null) "没有可赏析的诗句" else null)
        }
    }

    private fun users() {
        on("POST", "api/users/avatar") {
            val me = it.me
            me.avatarUrl = store("avatar", it.parts()["avatar"])
            state.user(me)
        }
        on("PUT", "api/users/profile") { state.updateProfile(it.me, it.json(UpdateProfileRequest::class.java)) }
        on("PUT", "api/users/password") {
            val r = it.json(ChangePasswordRequest::class.java)
            state.changePassword(it.me, r.currentPassword, r.newPassword)
            ok("密码已修改")
        }
        on("DELETE", "api/users/me") { state.deleteAccount(it.me, it.json(DeleteAccountRequest::class.java).currentPassword); ok("账号已注销") }
        on("GET", "api/profile/{id}") { state.profile(it.me, it.long(0)) }
        on("POST", "api/profile/{id}/follow") { state.follow(it.me, it.long(0), true) }
        on("POST", "api/profile/{id}/unfollow") { state.follow(it.me, it.long(0), false) }
        on("GET", "api/notifications") { state.notifications(it.me) }
        on("POST", "api/notifications/{id}/read") { state.read(it.me, it.long(0)); ok("已读") }
    }

    private fun practice() {
        on("GET", "api/practice/share/{slug}/submissions") { state.submissions(it.account, it.params[0]) }
        on("POST", "api/practice/share/{slug}/submissions") { call ->
            val parts = call.parts()
            state.submit(call.me, call.params[0], parts["caption"]?.toString(Charsets.UTF_8)) { store("practice", parts["image"]) }
        }
        on("POST", "api/practice/submissions/{id}/comments") {
            state.comment(it.me, it.long(0), it.json(CreatePracticeCommentRequest::class.java).content)
        }
        on("POST", "api/community/blocks/{id}") { state.block(it.me, it.long(0)) }
        on("POST", "api/community/reports") { it.me; state.report(it.json(ContentReportRequest::class.java)) }
    }

    private fun settingsAndMembership() {
        on("GET", "api/settings/me") { state.settings(it.me) }
        on("PUT", "api/settings/me") { state.updateSettings(it.me, it.json(UpdateSettingsRequest::class.java)) }
        on("GET", "api/membership/me") { state.membership(it.me) }
        on("POST", "api/mobile/v1/web-session") {
            val plan = it.map()["plan"].orEmpty()
            it.me
            if (plan != "MEMBER" && plan != "PRO") throw HttpError(400, "未知的会员方案")
            // The session id in this checkout link is random and is never stored, so no later call
            // can look it up. The link leads to this server's own pay/checkout page, which only
            // shows a notice.
            WebSessionDto("${baseUrl}pay/checkout?plan=$plan&session=${UUID.randomUUID()}")
        }
        // Billing stand-ins: the page takes no payment, and a Play purchase is never confirmed.
        on("GET", "pay/checkout") {
            Raw("text/html; charset=utf-8", "<html><body><h1>会员开通</h1><p>计费替身：此服务器不收款，订单未付款，会员等级不变。</p></body></html>".toByteArray())
        }
        on("POST", "api/mobile/v1/membership/google-play/confirm") {
            PlayPurchaseResponse(state.membership(it.me), "未付款：购买未确认，会员等级不变")
        }
    }

    private fun downloads() {
        on("GET", "api/mobile/v1/update") {
            it.me
            val current = it.query["currentVersionCode"]?.toLongOrNull() ?: throw HttpError(400, "缺少版本号")
            update.copy(available = current < update.versionCode)
        }
        on("GET", update.downloadPath) { Raw("application/vnd.android.package-archive", updateBytes, ranged = true) }
        on("GET", "api/mobile/v1/assets/sensevoice-small-int8.tar.bz2") { Raw("application/x-bzip2", if (modelArchiveComplete) modelArchive else tokensArchive, ranged = true) }
        on("GET", "fonts/{file}") {
            if (!state.fontFile(it.params[0])) throw HttpError(404, "字体不存在")
            Raw("font/ttf", fontBytes, cut = fontDownloadsToCut.getAndUpdate { left -> maxOf(0, left - 1) } > 0)
        }
        on("GET", "gif/{file}") { call ->
            val character = call.params[0].removeSuffix(".gif")
            if (character.codePointCount(0, character.length) != 1) throw HttpError(404, "只提供单个字的动图")
            Raw("image/gif", renderer.gif(character))
        }
        on("GET", "uploads/{file}") { Raw("image/jpeg", uploads[it.params[0]] ?: throw HttpError(404, "文件不存在")) }
    }

    // --- plumbing ----------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val match = routes.firstNotNullOfOrNull { route ->
                route.pattern.matchEntire(path)?.takeIf { route.method == exchange.requestMethod }?.let { route to it }
            } ?: throw HttpError(404, "没有这个接口：${exchange.requestMethod} $path")
            val result = synchronized(state) { match.first.handler(Call(exchange, match.second.groupValues.drop(1))) }
            if (result is Raw) send(exchange, result) else send(exchange, 200, gson.toJson(result))
        } catch (error: HttpError) {
            send(exchange, error.status, gson.toJson(mapOf("message" to error.message)))
        } catch (error: Exception) {
            send(exchange, 500, gson.toJson(mapOf("message" to (error.message ?: error.toString()))))
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, json: String) {
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        val bytes = json.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Honours "Range: bytes=N-" and "bytes=N-M" on downloads: 206 with Content-Range, 416 past the end. */
    private fun send(exchange: HttpExchange, raw: Raw) {
        exchange.responseHeaders.set("Content-Type", raw.type)
        val total = raw.bytes.size
        val range = exchange.requestHeaders.getFirst("Range")?.takeIf { raw.ranged }
            ?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        if (range == null) {
            exchange.responseHeaders.set("Accept-Ranges", "bytes")
            exchange.sendResponseHeaders(200, total.toLong())
            // A cut body ends short of its length; closing the exchange then drops the connection.
            exchange.responseBody.write(raw.bytes, 0, if (raw.cut) total / 2 else total)
            exchange.responseBody.flush()
            return
        }
        val start = range.groupValues[1].toLong()
        if (start >= total) {
            exchange.responseHeaders.set("Content-Range", "bytes */$total")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        val end = minOf(range.groupValues[2].toLongOrNull() ?: (total - 1L), total - 1L)
        exchange.responseHeaders.set("Content-Range", "bytes $start-$end/$total")
        exchange.sendResponseHeaders(206, end - start + 1)
        exchange.responseBody.write(raw.bytes, start.toInt(), (end - start + 1).toInt())
    }

    private fun ok(message: String) = mapOf("message" to message)

    private fun store(kind: String, bytes: ByteArray?): String {
        if (bytes == null || bytes.isEmpty()) throw HttpError(400, "请选择图片")
        val name = "$kind-${UUID.randomUUID()}.jpg"
        uploads[name] = bytes
        return "${baseUrl}uploads/$name"
    }

    private fun <T> load(name: String, type: TypeToken<T>): T =
        StubServer::class.java.getResourceAsStream("/stubserver/$name")!!.reader().use { gson.fromJson(it, type.type) }

    /**
     * The voice-model archive SenseVoiceManager downloads: a tar.bz2 with model.int8.onnx and
     * tokens.txt just past the sizes it requires. The model is zeros, so the archive is tiny; it is
     * built once per process, when first asked for.
     */
    private val modelArchive: ByteArray by lazy { buildModelArchive(withModel = true) }
    private val tokensArchive: ByteArray by lazy { buildModelArchive(withModel = false) }

    private fun buildModelArchive(withModel: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(BZip2CompressorOutputStream(out)).use { tar ->
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
            val tokens = (0 until 40_000).joinToString("\n") { "token$it $it" }.toByteArray()
            val entries = listOf("model.int8.onnx" to 230_686_720L + 4096, "tokens.txt" to tokens.size.toLong())
                .filter { (name) -> withModel || name == "tokens.txt" }
            for ((name, size) in entries) {
                tar.putArchiveEntry(TarArchiveEntry("sensevoice-small-int8/$name").apply { this.size = size })
                if (name == "tokens.txt") tar.write(tokens) else {
                    val zeros = ByteArray(1 shl 20)
                    var left = size
                    while (left > 0) {
                        val count = minOf(left, zeros.size.toLong()).toInt()
                        tar.write(zeros, 0, count)
                        left -= count
                    }
                }
                tar.closeArchiveEntry()
            }
        }
        return out.toByteArray()
    }

    companion object {
        /** `mvn -B -q compile exec:java [-Dstubserver.port=PORT]`: serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull() ?: System.getProperty("stubserver.port", "8080")
            val server = StubServer(port.toInt()).start()
            println("Fenbezo replacement server at ${server.baseUrl} (Ctrl+C stops it)")
        }
    }
}
