/*
 * Declares the app's HTTP endpoints as a Retrofit interface, and Retrofit generates an
 * implementation that turns each call into a request against its base URL. Paths have no leading
 * slash, so they resolve beneath any path already in that base URL. Most methods are suspend
 * functions that return the decoded body and throw on a non-2xx status; refresh and downloadUpdate
 * are the exceptions, since they return a Call and a raw Response. Request and response types are
 * serialized by whichever converter the Retrofit instance is built with.
 */
package net.fenbezo.app.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface FenbezoApi {
    @POST("api/mobile/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): TokenResponse

    @POST("api/mobile/v1/auth/register")
    suspend fun register(@Body request: RegisterRequest): TokenResponse

    @POST("api/mobile/v1/auth/firebase-token")
    suspend fun firebaseCustomToken(): FirebaseCustomTokenDto

    /**
     * Returns a Call instead of suspending, so code that is not in a coroutine can execute it
     * synchronously; the caller must execute or enqueue it and inspect the Response itself.
     */
    @POST("api/mobile/v1/auth/refresh")
    fun refresh(@Body request: RefreshRequest): Call<TokenResponse>

    @POST("api/mobile/v1/auth/logout")
    suspend fun logout(@Body request: RefreshRequest)

    @POST("api/mobile/v1/web-session")
    suspend fun webSession(@Body request: Map<String, String>): WebSessionDto

    @GET("api/mobile/v1/auth/me")
    suspend fun me(): UserDto

    @GET("api/mobile/v1/update")
    suspend fun checkUpdate(
        @Query("currentVersionCode") currentVersionCode: Long,
        @Query("packageName") packageName: String,
    ): MobileUpdateDto

    @Streaming
    @GET
    suspend fun downloadUpdate(
        @Url path: String,
        @Header("Range") range: String? = null,
    ): Response<ResponseBody>

    @GET("api/poem/random")
    suspend fun randomPoem(): PoemResponse

    /**
     * Shares its path with randomPoem, so only the HTTP method and the map body tell the two
     * requests apart.
     */
    @POST("api/poem/random")
    suspend fun generatePoem(@Body request: Map<String, String>): PoemResponse

    @POST("api/poem/match")
    suspend fun matchPoem(@Body request: Map<String, String>): PoemResponse

    @POST("api/poem/analyze")
    suspend fun analyzePoem(@Body request: Map<String, String>): PoemResponse

    @GET("api/notifications")
    suspend fun notifications(): List<SystemNotificationDto>

    @POST("api/notifications/{id}/read")
    suspend fun readNotification(@Path("id") id: Long)

    @GET("api/works")
    suspend fun works(): List<WorkDto>

    @POST("api/works")
    suspend fun createWork(@Body request: CreateWorkRequest): WorkDto

    @PUT("api/works/{id}")
    suspend fun updateWork(@Path("id") id: Long, @Body request: UpdateWorkRequest): WorkDto

    @DELETE("api/works/{id}")
    suspend fun deleteWork(@Path("id") id: Long)

    @POST("api/works/{id}/publish")
    suspend fun publishWork(@Path("id") id: Long): WorkDto

    @POST("api/works/{id}/unpublish")
    suspend fun unpublishWork(@Path("id") id: Long): WorkDto

    @GET("api/gallery/latest")
    suspend fun latestGallery(): List<GalleryWorkDto>

    @GET("api/gallery/hot")
    suspend fun hotGallery(): List<GalleryWorkDto>

    @GET("api/share/{slug}")
    suspend fun sharedWork(@Path("slug") slug: String): WorkDto

    /**
     * The single part is added to the multipart body as it stands, so it must already carry its
     * own form name and filename.
     */
    @POST("api/users/avatar")
    @Multipart
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): UserDto

    @PUT("api/users/profile")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): UserDto

    @GET("api/profile/{id}")
    suspend fun profile(@Path("id") id: Long): ProfileStatsDto

    @POST("api/profile/{id}/follow")
    suspend fun followProfile(@Path("id") id: Long): FollowActionDto

    @POST("api/profile/{id}/unfollow")
    suspend fun unfollowProfile(@Path("id") id: Long): FollowActionDto

    @PUT("api/users/password")
    suspend fun changePassword(@Body request: ChangePasswordRequest)

    @HTTP(method = "DELETE", path = "api/users/me", hasBody = true)
    suspend fun deleteAccount(@Body request: DeleteAccountRequest)

    @GET("api/favorites")
    suspend fun favorites(): List<WorkDto>

    @POST("api/favorites/share/{slug}")
    suspend fun addFavorite(@Path("slug") slug: String): FavoriteActionDto

    @DELETE("api/favorites/{id}")
    suspend fun removeFavorite(@Path("id") id: Long): FavoriteActionDto

    @GET("api/favorites/share/{slug}/status")
    suspend fun favoriteStatus(@Path("slug") slug: String): FavoriteStatusDto

    @Streaming
    @GET("api/works/{id}/export/png")
    suspend fun exportPng(
        @Path("id") id: Long,
        @Query("hd") hd: Boolean,
        @Query("a4") a4: Boolean,
        @Query("compact") compact: Boolean,
        @Query("template") template: String,
    ): ResponseBody

    @Streaming
    @GET("api/works/{id}/export/pdf")
    suspend fun exportPdf(
        @Path("id") id: Long,
        @Query("a4") a4: Boolean,
        @Query("compact") compact: Boolean,
        @Query("template") template: String,
    ): ResponseBody

    /**
     * Takes the same query parameters as exportPng, but is addressed by a favorite id instead of a
     * work id.
     */
    @Streaming
    @GET("api/favorites/{id}/export/png")
    suspend fun exportFavoritePng(
        @Path("id") id: Long,
        @Query("hd") hd: Boolean,
        @Query("a4") a4: Boolean,
        @Query("compact") compact: Boolean,
        @Query("template") template: String,
    ): ResponseBody

    @Streaming
    @GET("api/favorites/{id}/export/pdf")
    suspend fun exportFavoritePdf(
        @Path("id") id: Long,
        @Query("a4") a4: Boolean,
        @Query("compact") compact: Boolean,
        @Query("template") template: String,
    ): ResponseBody

    @GET("api/practice/share/{slug}/submissions")
    suspend fun practiceSubmissions(@Path("slug") slug: String): List<PracticeSubmissionDto>

    /**
     * Retrofit skips a null caption, so the request then holds only the image part.
     */
    @POST("api/practice/share/{slug}/submissions")
    @Multipart
    suspend fun uploadPracticeSubmission(
        @Path("slug") slug: String,
        @Part image: MultipartBody.Part,
        @Part("caption") caption: RequestBody?,
    ): PracticeSubmissionDto

    @POST("api/practice/submissions/{id}/comments")
    suspend fun addPracticeComment(
        @Path("id") id: Long,
        @Body request: CreatePracticeCommentRequest,
    ): PracticeCommentDto

    @POST("api/community/blocks/{id}")
    suspend fun blockUser(@Path("id") id: Long): ActionMessageDto

    @POST("api/community/reports")
    suspend fun reportContent(@Body request: ContentReportRequest): ActionMessageDto

    @GET("api/settings/me")
    suspend fun settings(): UserSettingsDto

    @PUT("api/settings/me")
    suspend fun updateSettings(@Body request: UpdateSettingsRequest): UserSettingsDto

    @GET("api/membership/me")
    suspend fun membership(): MembershipDto

    @POST("api/mobile/v1/membership/google-play/confirm")
    suspend fun confirmGooglePlayPurchase(@Body request: PlayPurchaseRequest): PlayPurchaseResponse
}
