// Part of the app's replacement server (see StubServer.kt): every account, session, work and
// message, in memory, with the rules each endpoint answers by. Answers are the app's own DTOs.
package net.fenbezo.stubserver

import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import net.fenbezo.app.data.ActionMessageDto
import net.fenbezo.app.data.ContentReportRequest
import net.fenbezo.app.data.FavoriteActionDto
import net.fenbezo.app.data.FavoriteStatusDto
import net.fenbezo.app.data.FollowActionDto
import net.fenbezo.app.data.FontOptionDto
import net.fenbezo.app.data.GalleryWorkDto
import net.fenbezo.app.data.MembershipDto
import net.fenbezo.app.data.PracticeCommentDto
import net.fenbezo.app.data.PracticeSubmissionDto
import net.fenbezo.app.data.ProfileStatsDto
import net.fenbezo.app.data.SystemNotificationDto
import net.fenbezo.app.data.ThemeOptionDto
import net.fenbezo.app.data.TokenResponse
import net.fenbezo.app.data.UpdateProfileRequest
import net.fenbezo.app.data.UpdateSettingsRequest
import net.fenbezo.app.data.UserDto
import net.fenbezo.app.data.UserSettingsDto
import net.fenbezo.app.data.WorkDto

/** An answer other than 200, with the message the app may show. */
internal class HttpError(val status: Int, message: String) : Exception(message)

/**
 * Holds every account, work, submission, notification and report in memory, and one counter issues
 * all their ids, so works, submissions, comments and notifications share one rising sequence. An
 * endpoint resolves the caller with accountOf, then calls a method that checks its input. On
 * refusal that method throws HttpError with a status and a message; otherwise it changes state and
 * returns the app's DTO.
 */
internal class ServerState(
    private val fonts: List<FontEntry>,
    private val themes: List<ThemeOptionDto>,
    private val accessTokenMillis: Long,
) {
    class FontEntry(val id: String, val label: String, val file: String?, val membershipRequired: String, val gifMode: Boolean)

    class Account(val id: Long, var email: String, var passwordHash: String, var nickname: String) {
        val createdAt = now()
        var avatarUrl: String? = null
        var profile = UpdateProfileRequest(nickname, null, null, null, null, null)
        var ipRegion: String? = null
        var mutedUntil: Instant? = null
        var level = "FREE"
        var levelExpiresAt: String? = null
        var enabledFonts: List<String>? = null
        var defaultFont = "wangxizhi-kaijian"
        var theme = "classic-light"
        val following = mutableSetOf<Long>()
        val blocked = mutableSetOf<Long>()
        val favorites = linkedSetOf<Long>()
    }

    class Work(val id: Long, val userId: Long, var title: String, var inputText: String, var fontType: String,
               var characterStyles: String?, var renderMode: String) {
        var isPublic = false
        val shareSlug = UUID.randomUUID().toString().replace("-", "").take(12)
        var viewCount = 0L
        val createdAt = now()
        var updatedAt = createdAt
        var publishedOrder = 0L
    }

    class Submission(val id: Long, val workId: Long, val userId: Long, val imageUrl: String, val caption: String?) {
        val createdAt = now()
        val comments = mutableListOf<PracticeCommentDto>()
    }

    private val accounts = linkedMapOf<Long, Account>()
    private val works = linkedMapOf<Long, Work>()
    private val submissions = linkedMapOf<Long, Submission>()
    private val notifications = mutableListOf<Pair<Long, SystemNotificationDto>>()
    private val reports = mutableListOf<ContentReportRequest>()
    /** access token -> account id and expiry; refresh token -> account id, spent on use. */
    private val accessTokens = mutableMapOf<String, Pair<Long, Long>>()
    private val refreshTokens = mutableMapOf<String, Long>()
    private var nextId = 1L
    private fun id() = nextId++

    // --- auth ----------------------------------------------------------------------------------

    fun register(email: String, password: String, nickname: String, region: String): TokenResponse {
        val clean = email.trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(clean)) throw HttpError(400, "邮箱格式不正确")
        if (password.length < 6) throw HttpError(400, "密码至少 6 位")
        if (nickname.isBlank()) throw HttpError(400, "请填写昵称")
        if (accounts.values.any { it.email == clean }) throw HttpError(409, "该邮箱已注册")
        val account = Account(id(), clean, hash(password), nickname.trim().take(40))
        accounts[account.id] = account
        return session(account, region)
    }

    fun login(email: String, password: String, region: String): TokenResponse {
        val account = accounts.values.firstOrNull { it.email == email.trim().lowercase() }
        if (account == null || account.passwordHash != hash(password)) throw HttpError(401, "邮箱或密码错误")
        return session(account, region)
    }

    fun refresh(refreshToken: String): TokenResponse {
        // remove both reads and spends the token, so a second refresh with it gets 401, as does
        // one whose account was deleted.
        val account = refreshTokens.remove(refreshToken)?.let(accounts::get)
            ?: throw HttpError(401, "登录已失效")
        return session(account, account.ipRegion.orEmpty())
    }

    fun logout(account: Account, refreshToken: String, accessToken: String) {
        if (refreshTokens[refreshToken] == account.id) refreshTokens.remove(refreshToken)
        accessTokens.remove(accessToken)
    }

    /** The signed-in account of a bearer token, or null when it is unknown or expired. */
    fun accountOf(accessToken: String): Account? {
        val (accountId, expiresAt) = accessTokens[accessToken] ?: return null
        if (System.currentTimeMillis() >= expiresAt) {
            accessTokens.remove(accessToken)
            return null
        }
        return accounts[accountId]
    }

    fun expireAccessTokens(refresh: Boolean) {
        // Keeps each access token but sets its expiry to 0, so the next accountOf on it fails the
        // time check and removes it. With refresh true, refresh tokens go as well, and only a new
        // login restores a session.
        accessTokens.replaceAll { _, (accountId, _) -> accountId to 0L }
        if (refresh) refreshTokens.clear()
    }

    private fun session(account: Account, region: String): TokenResponse {
        account.ipRegion = region
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = account.id to System.currentTimeMillis() + accessTokenMillis
        refreshTokens[refresh] = account.id
        // The lifetime is sent in seconds, so 3600000 ms becomes 3600.
        return TokenResponse(access, refresh, "Bearer", accessTokenMillis / 1000, user(account))
    }

    // --- account ---------------------------------------------------------------------------------

    fun account(email: String) = accounts.values.first { it.email == email.trim().lowercase() }

    fun user(account: Account) = with(account.profile) {
        UserDto(
            account.id, "FB%06d".format(account.id), account.email, account.nickname, account.avatarUrl,
            gender, birthDate, location, school, grade, account.ipRegion, account.mutedUntil?.toString(),
            "USER", account.level, account.levelExpiresAt, "ACTIVE", account.createdAt,
        )
    }

    fun updateProfile(account: Account, request: UpdateProfileRequest): UserDto {
        if (request.nickname.isBlank()) throw HttpError(400, "昵称不能为空")
        fun clean(value: String?) = value?.trim()?.takeIf(String::isNotEmpty)
        account.nickname = request.nickname.trim().take(40)
        account.profile = UpdateProfileRequest(
            account.nickname, clean(request.gender), clean(request.birthDate), clean(request.location),
            clean(request.school), clean(request.grade),
        )
        return user(account)
    }

    fun changePassword(account: Account, current: String, next: String) {
        if (account.passwordHash != hash(current)) throw HttpError(400, "当前密码不正确")
        if (next.length < 6) throw HttpError(400, "新密码至少 6 位")
        account.passwordHash = hash(next)
    }

    fun deleteAccount(account: Account, password: String) {
        if (account.passwordHash != hash(password)) throw HttpError(400, "密码不正确")
        accounts.remove(account.id)
        // Works, tokens and others' follows of this account are removed, but its submissions and
        // comments stay; dto(submission) then shows 已注销用户 as their author.
        works.values.removeAll { it.userId == account.id }
        accessTokens.values.removeAll { it.first == account.id }
        refreshTokens.values.removeAll { it == account.id }
        accounts.values.forEach { it.following.remove(account.id) }
    }

    fun profile(viewer: Account, userId: Long): ProfileStatsDto {
        val account = accounts[userId] ?: throw HttpError(404, "用户不存在")
        val own = works.values.filter { it.userId == userId }
        return ProfileStatsDto(
            userId, account.nickname, own.size.toLong(), own.count { it.isPublic }.toLong(),
            accounts.values.count { userId in it.following }.toLong(), account.following.size.toLong(),
            userId in viewer.following,
        )
    }

    fun follow(account: Account, userId: Long, follow: Boolean): FollowActionDto {
        val target = accounts[userId] ?: throw HttpError(404, "用户不存在")
        if (userId == account.id) throw HttpError(400, "不能关注自己")
        if (follow && account.following.add(userId)) notify(target.id, "新的关注者", "${account.nickname} 关注了你")
        if (!follow) account.following.remove(userId)
        return FollowActionDto(if (follow) "已关注" else "已取消关注", profile(account, userId))
    }

    fun setLevel(account: Account, level: String, expiresAt: String?) {
        account.level = level
        account.levelExpiresAt = expiresAt
    }

    fun membership(account: Account) = MembershipDto(account.level, levelLabel(account.level), account.levelExpiresAt)

    // --- works -----------------------------------------------------------------------------------

    fun works(account: Account) = works.values.filter { it.userId == account.id }.reversed().map(::dto)

    fun saveWork(account: Account, id: Long?, title: String, text: String, fontType: String, mode: String, styles: String?): WorkDto {
        if (text.isBlank()) throw HttpError(400, "诗文不能为空")
        if (mode != "FONT" && mode != "GIF") throw HttpError(400, "未知的呈现方式")
        if (fontType.isBlank()) throw HttpError(400, "请选择字体")
        val cleanTitle = title.trim().ifEmpty { "无题" }.take(60)
        val work = if (id == null) {
            Work(id(), account.id, cleanTitle, text, fontType, styles, mode).also { works[it.id] = it }
        } else {
            own(account, id).apply {
                this.title = cleanTitle
                inputText = text
                this.fontType = fontType
                renderMode = mode
                characterStyles = styles
                updatedAt = now()
            }
        }
        return dto(work)
    }

    fun deleteWork(account: Account, id: Long) {
        own(account, id)
        works.remove(id)
        submissions.values.removeAll { it.workId == id }
        accounts.values.forEach { it.favorites.remove(id) }
    }

    fun publish(account: Account, id: Long, public: Boolean): WorkDto {
        val work = own(account, id)
        // Only a change from private to public draws a new id, so the newest gallery ranks works
        // by their latest publishing, while re-publishing a public work keeps its place.
        if (public && !work.isPublic) work.publishedOrder = id()
        work.isPublic = public
        return dto(work)
    }

    fun gallery(viewer: Account?, hot: Boolean): List<GalleryWorkDto> {
        val visible = works.values.filter { it.isPublic && it.userId !in viewer?.blocked.orEmpty() }
        // sortedByDescending is stable, so works with equal view counts keep insertion order,
        // oldest first.
        val ordered = if (hot) visible.sortedByDescending { it.viewCount } else visible.sortedByDescending { it.publishedOrder }
        return ordered.map { work ->
            val author = accounts.getValue(work.userId)
            GalleryWorkDto(
                work.id, work.title, work.inputText, work.fontType, work.characterStyles, work.renderMode,
                work.shareSlug, true, preview(work.inputText), work.viewCount, work.createdAt, author.id,
                author.nickname, author.avatarUrl, author.level,
            )
        }
    }

    fun shared(slug: String): WorkDto = dto(publicWork(slug).also { it.viewCount++ })

    /** A work to export: the caller's own, or one the caller keeps as a favourite. */
    fun exportable(account: Account, id: Long, favorite: Boolean): Work =
        if (!favorite) own(account, id)
        else works[id]?.takeIf { id in account.favorites } ?: throw HttpError(404, "收藏的作品不存在")

    // --- favourites ------------------------------------------------------------------------------

    fun favorites(account: Account) = account.favorites.mapNotNull(works::get).reversed().map(::dto)

    fun addFavorite(account: Account, slug: String): FavoriteActionDto {
        val work = publicWork(slug)
        if (work.userId == account.id) throw HttpError(400, "不能收藏自己的作品")
        if (account.favorites.add(work.id)) notify(work.userId, "作品被收藏", "${account.nickname} 收藏了《${work.title}》")
        return FavoriteActionDto("已收藏", true)
    }

    fun removeFavorite(account: Account, id: Long): FavoriteActionDto {
        if (!account.favorites.remove(id)) throw HttpError(404, "收藏不存在")
        return FavoriteActionDto("已取消收藏", false)
    }

    fun favoriteStatus(account: Account, slug: String): FavoriteStatusDto {
        val work = works.values.firstOrNull { it.shareSlug == slug }
        val own = work?.userId == account.id
        return FavoriteStatusDto(work?.isPublic == true && !own, work != null && work.id in account.favorites, own)
    }

    // --- practice and community -------------------------------------------------------------------

    fun submissions(viewer: Account?, slug: String): List<PracticeSubmissionDto> {
        val work = publicWork(slug)
        return submissions.values.filter { it.workId == work.id && it.userId !in viewer?.blocked.orEmpty() }
            .reversed().map(::dto)
    }

    /** The image is stored only once the upload is allowed. */
    fun submit(account: Account, slug: String, caption: String?, storeImage: () -> String): PracticeSubmissionDto {
        speak(account)
        val work = publicWork(slug)
        val submission = Submission(id(), work.id, account.id, storeImage(), caption?.trim()?.takeIf(String::isNotEmpty))
        submissions[submission.id] = submission
        return dto(submission)
    }

    fun comment(account: Account, submissionId: Long, content: String): PracticeCommentDto {
        speak(account)
        val submission = submissions[submissionId] ?: throw HttpError(404, "练习不存在")
        if (content.isBlank()) throw HttpError(400, "评论不能为空")
        val comment = PracticeCommentDto(
            id(), submissionId, account.id, account.nickname, account.avatarUrl, account.level, content.trim(), now(),
        )
        submission.comments += comment
        if (submission.userId != account.id) notify(submission.userId, "新的评论", "${account.nickname}：${comment.content}")
        return comment
    }

    fun mute(account: Account, until: Instant) {
        account.mutedUntil = until
    }

    fun block(account: Account, userId: Long): ActionMessageDto {
        if (userId == account.id) throw HttpError(400, "不能屏蔽自己")
        if (userId !in accounts) throw HttpError(404, "用户不存在")
        account.blocked += userId
        account.following -= userId
        return ActionMessageDto("已屏蔽该用户，你将不再看到其作品和练习")
    }

    fun report(request: ContentReportRequest): ActionMessageDto {
        val exists = when (request.targetType.uppercase()) {
            "WORK" -> request.targetId in works
            "SUBMISSION" -> request.targetId in submissions
            "USER" -> request.targetId in accounts
            "COMMENT" -> submissions.values.any { s -> s.comments.any { it.id == request.targetId } }
            else -> throw HttpError(400, "未知的举报类型")
        }
        if (!exists) throw HttpError(404, "举报的内容不存在")
        if (request.reason.isBlank()) throw HttpError(400, "请填写举报原因")
        reports += request
        return ActionMessageDto("举报已提交，我们会尽快处理")
    }

    // --- notifications -----------------------------------------------------------------------------

    fun notifications(account: Account) = notifications.filter { it.first == account.id }.map { it.second }.reversed()

    fun read(account: Account, id: Long) {
        val index = notifications.indexOfFirst { it.first == account.id && it.second.id == id }
        if (index < 0) throw HttpError(404, "通知不存在")
        notifications[index] = account.id to notifications[index].second.copy(read = true)
    }

    private fun notify(userId: Long, title: String, content: String) {
        notifications += userId to SystemNotificationDto(id(), title, content, false, now())
    }

    // --- settings -----------------------------------------------------------------------------------

    fun settings(account: Account): UserSettingsDto {
        val enabled = enabledFonts(account)
        return UserSettingsDto(
            account.id, account.nickname, account.avatarUrl, account.level, levelLabel(account.level),
            fonts.map { font ->
                FontOptionDto(
                    font.id, font.label, "font-${font.id}", font.membershipRequired, allowed(account, font),
                    font.id in enabled, font.id == account.defaultFont, font.gifMode,
                )
            },
            account.defaultFont, themes, account.theme, null, null,
        )
    }

    fun updateSettings(account: Account, request: UpdateSettingsRequest): UserSettingsDto {
        // Each id must name a known font, with duplicates dropped. Membership is checked before
        // the default font and the theme, so a forbidden font gives 403 even when those are wrong
        // too.
        val chosen = request.enabledFonts.distinct().map { id -> fonts.firstOrNull { it.id == id } ?: throw HttpError(400, "未知字体：$id") }
        if (chosen.any { !allowed(account, it) }) throw HttpError(403, "当前会员等级不能启用该字体")
        if (request.defaultFont !in request.enabledFonts) throw HttpError(400, "默认字体须在已启用的字体中")
        if (themes.none { it.id == request.selectedTheme }) throw HttpError(400, "未知主题")
        account.enabledFonts = chosen.map { it.id }
        account.defaultFont = request.defaultFont
        account.theme = request.selectedTheme
        return settings(account)
    }

    fun fontFile(name: String) = fonts.any { it.file == name }

    /** Until the user chooses, every font the membership allows is enabled. */
    private fun enabledFonts(account: Account) =
        (account.enabledFonts ?: fonts.map { it.id }).filter { id -> fonts.any { it.id == id && allowed(account, it) } }

    private fun allowed(account: Account, font: FontEntry) = rank(account.level) >= rank(font.membershipRequired)

    // --- helpers ------------------------------------------------------------------------------------

    private fun own(account: Account, id: Long): Work {
        val work = works[id] ?: throw HttpError(404, "作品不存在")
        if (work.userId != account.id) throw HttpError(403, "只能修改自己的作品")
        return work
    }

    private fun publicWork(slug: String) =
        works.values.firstOrNull { it.shareSlug == slug && it.isPublic } ?: throw HttpError(404, "作品不存在或未公开")

    private fun speak(account: Account) {
        if (account.mutedUntil?.isAfter(Instant.now()) == true) throw HttpError(403, "你已被禁言，暂不能发布练习或评论")
    }

    private fun dto(work: Work): WorkDto {
        val author = accounts[work.userId]
        return WorkDto(
            work.id, work.userId, work.title, work.inputText, work.fontType, work.characterStyles, work.renderMode,
            work.isPublic, work.shareSlug, null, work.viewCount, author?.nickname, author?.level, work.createdAt, work.updatedAt,
        )
    }

    private fun dto(submission: Submission): PracticeSubmissionDto {
        val author = accounts[submission.userId]
        return PracticeSubmissionDto(
            submission.id, submission.workId, submission.userId, author?.nickname ?: "已注销用户", author?.avatarUrl,
            author?.level ?: "FREE", submission.imageUrl, submission.caption, submission.createdAt, submission.comments.toList(),
        )
    }

    /**
     * Only text with more than two lines loses its first two, which are taken as title and author;
     * the rest keeps letters and digits, cut to 14.
     */
    private fun preview(text: String) = Poems.normalize(text.lines().drop(if (text.lines().size > 2) 2 else 0).joinToString("")).take(14)

    companion object {
        fun now(): String = Instant.now().toString()

        // Any unknown level ranks 0 like FREE, so a font requiring an unknown level is open to
        // every account.
        fun rank(level: String) = when (level.uppercase()) {
            "PRO" -> 2
            "MEMBER" -> 1
            else -> 0
        }

        fun levelLabel(level: String) = when (level.uppercase()) {
            "PRO" -> "高级会员"
            "MEMBER" -> "会员"
            else -> "免费用户"
        }

        private fun hash(password: String) =
            MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
