/*
 * Wraps one backend behind two Retrofit clients: a public one with no credentials for sign-in,
 * registration, token refresh, poem lookups and shared works, and an authenticated one that
 * attaches the stored bearer token and refreshes it when a request gets a 401. tokenStore is the
 * single shared session state: login and register save into it, the interceptor and authenticator
 * read it on each request, and logout, clearSession, deleteAccount and a rejected refresh clear
 * it. Most methods are thin suspend wrappers. downloadUpdate resumes partial files with HTTP Range
 * and reports progress.
 */
package net.fenbezo.app.data

import android.os.Build
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.fenbezo.app.BuildConfig
import net.fenbezo.app.firebase.FirebaseBridge

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * deviceName is sent with login, register, refresh and logout requests.
 */
class AppRepository(
    private val tokenStore: SecureTokenStore,
    private val deviceName: String
) {
    /**
     * Refresh goes through this client, which has no authenticator, so a failed refresh comes back
     * as a plain response code here instead of starting another authentication round while the
     * lock is held.
     */
    private val publicApi: FenbezoApi

    /**
     * The token is read from the store on every request, so a token saved by a refresh or cleared
     * by logout applies to the next call. With no session, the request goes out unchanged.
     */
    private val authInterceptor = Interceptor { chain ->
        val accessToken = tokenStore.read()?.accessToken
        val request = if (accessToken == null) {
            chain.request()
        } else {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $accessToken")
                .build()
        }
        chain.proceed(request)
    }

    private val tokenAuthenticator = object : Authenticator {
        // Serializes refreshes. When several parallel requests get a 401, the first one refreshes.
        // The others then see a token mismatch at the check below and retry with the new token,
        // with no second refresh.
        private val lock = Any()

        override fun authenticate(route: Route?, response: Response): Request? {
            // The count includes the 401 being handled. The first 401 gives 1, so the request is
            // retried. A 401 on that retry gives 2, so null is returned and the caller receives
            // the 401.
            if (responseCount(response) >= 2) return null

            synchronized(lock) {
                // Once signed out, there is nothing to refresh with, so no retry is attempted.
                val currentSession = tokenStore.read() ?: return null
                val requestAuthorization = response.request.header("Authorization")
                    ?.removePrefix("Bearer ")
                // A mismatch means another thread already refreshed, or the request was sent with
                // no token. Either way, retry with the stored token and do not refresh.
                if (requestAuthorization != currentSession.accessToken) {
                    return response.request.newBuilder()
                        .header("Authorization", "Bearer ${currentSession.accessToken}")
                        .build()
                }

                // execute() blocks. This is allowed because authenticate runs on OkHttp's calling
                // thread, not in a coroutine.
                val refreshResponse = publicApi.refresh(
                    RefreshRequest(currentSession.refreshToken, deviceName)
                ).execute()
                val nextSession = refreshResponse.body()

                return when {
                    refreshResponse.isSuccessful && nextSession != null -> {
                        tokenStore.save(nextSession)
                        response.request.newBuilder()
                            .header("Authorization", "Bearer ${nextSession.accessToken}")
                            .build()
                    }

                    // A 400 or 401 means the refresh token was rejected, so the session is dropped
                    // and hasSession() turns false. Other failures keep the session for a later
                    // attempt.
                    refreshResponse.code() == 400 || refreshResponse.code() == 401 -> {
                        tokenStore.clearSession()
                        null
                    }

                    else -> null
                }
            }
        }
    }

    internal val api: FenbezoApi

    /**
     * publicApi must be assigned here before any request can reach the authenticator. Each client
     * starts from a fresh builder, so only the second one gets the interceptor and authenticator.
     */
    init {
        val publicClient = baseClientBuilder().build()
        publicApi = retrofit(publicClient).create(FenbezoApi::class.java)

        val authenticatedClient = baseClientBuilder()
            .addInterceptor(authInterceptor)
            .authenticator(tokenAuthenticator)
            .build()
        api = retrofit(authenticatedClient).create(FenbezoApi::class.java)
    }

    /**
     * Checks only that a session is stored locally. restoreSession is what validates it against
     * the server.
     */
    fun hasSession(): Boolean = tokenStore.read() != null

    fun rememberedEmail(): String? = tokenStore.rememberedEmail()

    /**
     * An expired access token is refreshed transparently by the authenticator. If the refresh is
     * rejected, the 401 surfaces here as an HttpException.
     */
    suspend fun restoreSession(): UserDto {
        val user = api.me()
        syncFirebaseSession(user)
        return user
    }

    /**
     * The email is trimmed both for the request and for the remembered value; the password is sent
     * as given. The session is saved before the Firebase sync, so a failure in that sync still
     * leaves the user signed in locally.
     */
    suspend fun login(email: String, password: String): UserDto {
        val cleanEmail = email.trim()
        val session = publicApi.login(LoginRequest(cleanEmail, password, deviceName))
        tokenStore.save(session)
        tokenStore.rememberEmail(cleanEmail)
        syncFirebaseSession(session.user)
        return session.user
    }

    suspend fun register(email: String, password: String, nickname: String): UserDto {
        val cleanEmail = email.trim()
        val session = publicApi.register(
            RegisterRequest(cleanEmail, password, nickname.trim(), deviceName)
        )
        tokenStore.save(session)
        tokenStore.rememberEmail(cleanEmail)
        syncFirebaseSession(session.user)
        return session.user
    }

    suspend fun logout() {
        try {
            // Goes through the authenticated client so the access token is attached. With no
            // stored session, no request is made.
            tokenStore.read()?.refreshToken?.let { token ->
                api.logout(RefreshRequest(token, deviceName))
            }
        } finally {
            // Local sign-out must complete even if backend revocation fails.
            tokenStore.clearSession()
            FirebaseBridge.signOut()
        }
    }
    suspend fun works(): List<WorkDto> = api.works()
    suspend fun deleteWork(id: Long) {
        api.deleteWork(id)
    }
    suspend fun createWork(
        title: String,
        text: String,
        fontType: String,
        renderMode: String,
        characterStyles: String
    ): WorkDto = api.createWork(
        CreateWorkRequest(title, text, fontType, renderMode, characterStyles)
    )

    suspend fun setPublished(id: Long, published: Boolean): WorkDto = if (published) {
        api.publishWork(id)
    } else {
        api.unpublishWork(id)
    }

    suspend fun gallery(hot: Boolean): List<GalleryWorkDto> = if (hot) {
        api.hotGallery()
    } else {
        api.latestGallery()
    }

    suspend fun membership(): MembershipDto = api.membership()
    suspend fun confirmGooglePlayPurchase(
        productId: String,
        purchaseToken: String
    ): PlayPurchaseResponse = api.confirmGooglePlayPurchase(
        PlayPurchaseRequest(productId, purchaseToken)
    )

    suspend fun settings(): UserSettingsDto = api.settings()
    suspend fun updateSettings(request: UpdateSettingsRequest): UserSettingsDto =
        api.updateSettings(request)

    /**
     * A blank requirement, including whitespace only, picks the random endpoint. The result
     * prefers text over poem and throws with the server's message, or a default, when both are
     * missing.
     */
    suspend fun randomPoem(requirement: String): String {
        val response = if (requirement.isBlank()) {
            publicApi.randomPoem()
        } else {
            publicApi.generatePoem(mapOf("requirement" to requirement))
        }
        return response.text
            ?: response.poem
            ?: throw IllegalStateException(response.message ?: "没有返回诗文")
    }

    suspend fun matchPoem(query: String): String {
        val response = publicApi.matchPoem(mapOf("query" to query))
        return response.text
            ?: response.poem
            ?: throw IllegalStateException(response.message ?: "没有找到匹配诗文")
    }

    /**
     * Only the analysis field is accepted as a result.
     */
    suspend fun analyzePoem(text: String): String {
        val response = publicApi.analyzePoem(mapOf("text" to text))
        return response.analysis
            ?: throw IllegalStateException(response.message ?: "没有返回赏析")
    }

    suspend fun favorites(): List<WorkDto> = api.favorites()
    /**
     * Uses the public client, so shared works load without a session.
     */
    suspend fun sharedWork(slug: String): WorkDto = publicApi.sharedWork(slug)
    suspend fun addFavorite(slug: String): FavoriteActionDto = api.addFavorite(slug)

    suspend fun removeFavorite(id: Long): FavoriteActionDto = api.removeFavorite(id)

    suspend fun favoriteStatus(slug: String): FavoriteStatusDto = api.favoriteStatus(slug)
    suspend fun profile(id: Long): ProfileStatsDto = api.profile(id)
    suspend fun setFollowing(id: Long, following: Boolean): FollowActionDto =
        if (following) {
            api.followProfile(id)
        } else {
            api.unfollowProfile(id)
        }

    suspend fun membershipWebUrl(plan: String = "MEMBER"): String = api.webSession(
        mapOf("plan" to plan)
    ).url
    suspend fun checkUpdate(currentVersionCode: Long, packageName: String): MobileUpdateDto =
        api.checkUpdate(currentVersionCode, packageName)

    /**
     * Runs on the IO dispatcher, so onProgress is called off the main thread. Callers updating UI
     * must switch threads.
     */
    suspend fun downloadUpdate(
        path: String,
        target: File,
        expectedSize: Long,
        onProgress: (Int) -> Unit
    ): File = withContext(Dispatchers.IO) {
        require(expectedSize > 0) { "更新文件大小无效" }
        target.parentFile?.mkdirs()
        // A file longer than expected cannot be a valid partial, so it is discarded and the
        // download restarts from zero.
        if (target.length() > expectedSize) target.delete()
        // A missing path, or one that is not a regular file, counts as 0 bytes.
        val existingBytes = target.takeIf { it.isFile }?.length() ?: 0L
        // A file of exactly the expected size is returned without any network call. Only the size
        // is checked.
        if (existingBytes == expectedSize) {
            onProgress(100)
            return@withContext target
        }
        var startByte = existingBytes
        // An open-ended range; for example, 3000000 bytes on disk gives "bytes=3000000-".
        val range = if (startByte > 0) "bytes=$startByte-" else null
        var response = api.downloadUpdate(path, range)
        // A 416 means the stored partial no longer fits the server file. It is deleted and the
        // whole file is requested without a range.
        if (response.code() == 416 && startByte > 0) {
            target.delete()
            startByte = 0
            response = api.downloadUpdate(path)
        }
        if (!response.isSuccessful) throw HttpException(response)
        val body = response.body() ?: throw IllegalArgumentException("更新服务器没有返回文件")
        // A server may ignore Range and answer 200 with the full body. In that case the file is
        // opened without append, so it is overwritten and counting restarts at 0.
        val resumed = startByte > 0 && response.code() == 206
        if (!resumed) startByte = 0
        var downloaded = startByte
        // For example, 2500000 of 10000000 bytes gives 25.
        var percent = (downloaded * 100 / expectedSize).toInt().coerceIn(0, 100)
        onProgress(percent)
        body.use { payload ->
            payload.byteStream().use { input ->
                FileOutputStream(target, resumed).buffered().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Long arithmetic keeps downloaded * 100 from overflowing. Progress is
                        // reported only when the percentage changes, so there are at most 101
                        // callbacks per download.
                        val nextPercent = (downloaded * 100 / expectedSize)
                            .toInt()
                            .coerceIn(0, 100)
                        if (nextPercent != percent) {
                            percent = nextPercent
                            onProgress(nextPercent)
                        }
                    }
                }
            }
        }
        // A stream that ended early leaves the partial file in place, so the next call resumes
        // from its length.
        if (target.length() != expectedSize) {
            throw IllegalArgumentException("下载未完成，已保留 $percent% 进度，请点击继续下载")
        }
        onProgress(100)
        target
    }

    /**
     * The bytes are labeled image/jpeg under the part name avatar, whatever their actual format.
     */
    suspend fun uploadAvatar(bytes: ByteArray): UserDto {
        val body = bytes.toRequestBody("image/jpeg".toMediaType())
        val part = MultipartBody.Part.createFormData("avatar", "avatar.jpg", body)
        return api.uploadAvatar(part)
    }

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        api.changePassword(ChangePasswordRequest(currentPassword, newPassword))
    }

    /**
     * Firebase user deletion runs first. If it or the backend call throws, the remaining steps are
     * skipped and the local session stays stored.
     */
    suspend fun deleteAccount(currentPassword: String) {
        FirebaseBridge.deleteCurrentUser()
        api.deleteAccount(DeleteAccountRequest(currentPassword))
        tokenStore.clearSession()
        FirebaseBridge.signOut()
    }

    /**
     * Returns the server's message text for display.
     */
    suspend fun reportContent(
        targetType: String,
        targetId: Long,
        reason: String = "不适当内容"
    ): String = api.reportContent(ContentReportRequest(targetType, targetId, reason)).message

    suspend fun blockUser(userId: Long): String = api.blockUser(userId).message

    suspend fun updateProfile(request: UpdateProfileRequest): UserDto = api.updateProfile(request)
    suspend fun notifications(): List<SystemNotificationDto> = api.notifications()
    suspend fun readNotification(id: Long) {
        api.readNotification(id)
    }
    suspend fun practiceSubmissions(slug: String): List<PracticeSubmissionDto> =
        api.practiceSubmissions(slug)

    /**
     * The image and caption go as separate multipart bodies; the caption is sent as plain text.
     */
    suspend fun uploadPracticeSubmission(
        slug: String,
        bytes: ByteArray,
        caption: String
    ): PracticeSubmissionDto {
        val body = bytes.toRequestBody("image/jpeg".toMediaType())
        val image = MultipartBody.Part.createFormData("image", "practice.jpg", body)
        val text = caption.toRequestBody("text/plain".toMediaType())
        return api.uploadPracticeSubmission(slug, image, text)
    }

    suspend fun addPracticeComment(id: Long, content: String): PracticeCommentDto =
        api.addPracticeComment(id, CreatePracticeCommentRequest(content))

    /**
     * Only the editable fields are sent; the id travels separately as the target.
     */
    suspend fun updateWork(work: WorkDto): WorkDto = api.updateWork(
        work.id,
        UpdateWorkRequest(
            title = work.title,
            inputText = work.inputText,
            fontType = work.fontType,
            renderMode = work.renderMode,
            characterStyles = work.characterStyles
        )
    )

    suspend fun export(
        id: Long,
        pdf: Boolean,
        favorite: Boolean,
        template: String,
        hd: Boolean,
        a4: Boolean,
        compact: Boolean
    ): ByteArray {
        if (BuildConfig.DEBUG) {
            Log.i(
                "AppExport",
                "start id=$id pdf=$pdf favorite=$favorite template=$template hd=$hd a4=$a4 compact=$compact"
            )
        }
        return try {
            // Favorite and pdf choose the endpoint. hd is passed only to the PNG variants.
            val body = when {
                favorite && pdf -> api.exportFavoritePdf(id, a4, compact, template)
                favorite -> api.exportFavoritePng(id, hd, a4, compact, template)
                pdf -> api.exportPdf(id, a4, compact, template)
                else -> api.exportPng(id, hd, a4, compact, template)
            }
            // The whole file is read into memory on the IO dispatcher.
            withContext(Dispatchers.IO) { body.bytes() }.also { bytes ->
                if (BuildConfig.DEBUG) Log.i("AppExport", "received ${bytes.size} bytes")
            }
        } catch (error: Throwable) {
            if (BuildConfig.DEBUG) Log.e("AppExport", "failed", error)
            throw error
        }
    }
    /**
     * Local only: unlike logout, no revocation request is sent to the backend.
     */
    fun clearSession() {
        tokenStore.clearSession()
        FirebaseBridge.signOut()
    }
    private suspend fun syncFirebaseSession(user: UserDto) {
        FirebaseBridge.setUserId(user.id)
    }

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * The call timeout of 150 seconds caps the whole call, including the 120-second read allowance
     * that long exports may need. Both clients share these settings and the custom DNS.
     */
    private fun baseClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .dns(FenbezoDns())
            .retryOnConnectionFailure(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .callTimeout(150, TimeUnit.SECONDS)
    }

    /**
     * Walks priorResponse links. A response with one earlier response returns 2.
     */
    private fun responseCount(response: Response): Int {
        var count = 1
        var current = response.priorResponse
        while (current != null) {
            count += 1
            current = current.priorResponse
        }
        return count
    }

    companion object {
        /**
         * trim removes the leading space when MANUFACTURER is blank, and the result is capped at
         * 128 characters.
         */
        fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
            .trim()
            .take(128)

        /**
         * Maps errors to user-facing text. HttpException is matched by status code, and network
         * failures by exception type. Any other error shows its message with a prefix, or a
         * default when the message is null or blank.
         */
        fun userMessage(error: Throwable): String = when (error) {
            is HttpException -> when (error.code()) {
                400 -> "提交内容有误，请检查后重试"
                401 -> "登录已失效，请重新登录"
                403 -> "当前会员等级暂不支持此操作"
                409 -> "数据状态发生变化，请刷新后重试"
                else -> "服务器暂时无法处理请求（${error.code()}）"
            }

            is UnknownHostException ->
                "网络域名解析失败，已尝试备用线路，请检查 Wi-Fi、移动数据或 Tailscale"
            is SocketTimeoutException ->
                "服务器生成导出文件超时，请检查网络后重试"

            else -> error.message?.takeIf { it.isNotBlank() }?.let { "操作失败：$it" }
                ?: "网络连接失败，请稍后重试"
        }
    }
}
