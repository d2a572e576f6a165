/*
 * Keeps the screen state in one MutableStateFlow that every action changes through copy, and
 * starts with boot, which restores a stored session. Actions check their input on the calling
 * thread, then run repository calls through launch. Failures go to fail, which either shows a
 * message or, after a 401 that left no session, resets the state to the sign-in screen. List loads
 * keep their Job so that a newer load cancels the older one. The open detail changes only through
 * updateDetail, which does nothing when no detail is open.
 */
package net.fenbezo.app.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fenbezo.app.BuildConfig
import net.fenbezo.app.data.AppRepository
import net.fenbezo.app.data.UpdateProfileRequest
import net.fenbezo.app.data.UpdateSettingsRequest
import net.fenbezo.app.data.UserDto
import net.fenbezo.app.data.WorkDto
import net.fenbezo.app.firebase.FirebaseBridge
import retrofit2.HttpException

/**
 * Holds the whole screen state as one AppUiState and runs every server call in viewModelScope.
 * The AppViewModel*.kt files add the tasks that take callbacks from the screen.
 */
class AppViewModel(internal val repository: AppRepository) : ViewModel() {
    /**
     * Seeded with the remembered email so the sign-in form is filled before boot ends; every other
     * field starts at its AppUiState default.
     */
    internal val _state = MutableStateFlow(AppUiState(rememberedEmail = repository.rememberedEmail().orEmpty()))
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    init {
        // The view model outlives configuration changes, so boot runs once for it and not on every
        // rotation.
        viewModelScope.launch { boot() }
    }

    /** booting stays true until a stored session is restored or found missing. */
    private suspend fun boot() {
        // With no stored session there is nothing to restore, so the sign-in screen shows at once.
        if (!repository.hasSession()) {
            _state.update { it.copy(booting = false) }
            return
        }
        try {
            val user = repository.restoreSession()
            // booting and user change in one update, so the screen never passes through a state
            // with booting false and no user before the user appears.
            _state.update { it.copy(booting = false, user = user) }
        } catch (error: Throwable) {
            // A refused session is dropped; any other failure keeps it for the next start.
            if (error is HttpException && error.code() == 401) repository.clearSession()
            // The failure is recorded whether or not the session was dropped, and the user sees
            // its message once booting ends.
            FirebaseBridge.recordException("restore_session", error)
            _state.update {
                it.copy(booting = false, message = AppRepository.userMessage(error))
            }
        }
    }

    fun signIn(email: String, password: String) {
        // return showMessage works because showMessage returns Unit; the password is checked with
        // isEmpty, not isBlank, so a password made of spaces still goes to the server.
        if (email.isBlank() || password.isEmpty()) return showMessage("请填写邮箱和密码")
        authenticate { repository.login(email, password) }
    }

    fun register(email: String, password: String, nickname: String) {
        // All three fields are required; email and nickname must hold more than whitespace.
        if (email.isBlank() || password.isEmpty() || nickname.isBlank()) return showMessage("请填写邮箱、密码和昵称")
        authenticate { repository.register(email, password, nickname) }
    }

    /** busy blocks a second press until the first call has answered. */
    private fun authenticate(call: suspend () -> UserDto) {
        // busy is checked and set before the coroutine starts, so a second press in the same frame
        // already sees it set.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                val user = call()
                // The remembered email is read back from the repository after the call, so the
                // form shows whatever email it now holds.
                _state.update { it.copy(busy = false, user = user, rememberedEmail = repository.rememberedEmail().orEmpty()) }
            } catch (error: Throwable) {
                // busy is cleared on failure too, so the sign-in buttons work again before fail
                // shows the message.
                _state.update { it.copy(busy = false) }
                fail(error)
            }
        }
    }

    /** Revocation may fail; the local sign-out happens all the same. */
    fun signOut() {
        viewModelScope.launch {
            // runCatching swallows any failure of logout, so toSignIn runs in every case.
            runCatching { repository.logout() }
            toSignIn(null)
        }
    }

    private fun toSignIn(message: String?) =
        _state.update { AppUiState(booting = false, rememberedEmail = repository.rememberedEmail().orEmpty(), message = message) }

    /**
     * Shows the error's message; a 401 after which the repository holds no session (its refresh
     * was refused) also returns to sign-in.
     */
    internal fun fail(error: Throwable) {
        FirebaseBridge.recordException("app_action", error)
        val message = AppRepository.userMessage(error)
        // Example: a 401 after a refused refresh leaves hasSession false, so the user lands on
        // sign-in with the message; a 401 while a session still exists only shows the message.
        if (error is HttpException && error.code() == 401 && !repository.hasSession()) toSignIn(message) else showMessage(message)
    }

    /** Runs a server call, turning its failure (not its cancellation) into a message. */
    internal fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            fail(error)
        }
    }

    fun checkUpdate(packageName: String) {
        // With self-update turned off in the build, no check is made and updateOffer stays as it
        // was.
        if (!BuildConfig.SELF_UPDATE_ENABLED) return
        launch {
            val offer = repository.checkUpdate(BuildConfig.VERSION_CODE.toLong(), packageName)
            // An answer with available false sets updateOffer to null, which also clears an older
            // offer.
            _state.update { it.copy(updateOffer = offer.takeIf { it.available }) }
        }
    }

    fun downloadUpdate(target: File, onReady: (File) -> Unit) {
        val offer = _state.value.updateOffer ?: return
        // A non-null progress means a download is already running, so a second tap does nothing.
        if (_state.value.updateDownloadProgress != null) return
        // Size and path are taken from the offer now, so a dismissUpdate during the download does
        // not change what is fetched.
        viewModelScope.launch { downloadUpdateTask(target, offer.fileSize, offer.downloadPath, onReady) }
    }

    fun dismissUpdate() = _state.update { it.copy(updateOffer = null) }

    /** A tab closes any open detail; Works and Gallery show fresh lists. */
    fun selectTab(tab: MainTab) {
        _state.update { it.copy(selectedTab = tab, detail = null) }
        if (tab == MainTab.WORKS) refreshWorks()
        // The gallery reloads with the hot or latest choice kept in galleryHot.
        if (tab == MainTab.GALLERY) loadGallery(_state.value.galleryHot)
        if (tab == MainTab.PROFILE) loadProfile()
    }

    /** What a signed-in user's screens show; called after every sign-in or restore. */
    fun loadAccount(packageName: String) {
        checkUpdate(packageName)
        launch {
            val settings = repository.settings()
            _state.update { it.copy(settings = settings) }
        }
        // refreshWorks, loadGallery and loadProfile each start their own coroutine, so the four
        // loads run side by side and one failure does not stop the others.
        refreshWorks()
        loadGallery(_state.value.galleryHot)
        loadProfile()
    }

    /** The Profile tab's stats, membership and notifications. */
    fun loadProfile() = launch {
        // The user is read when the coroutine runs; with no one signed in nothing loads.
        val user = _state.value.user ?: return@launch
        // The three calls run one after another and the update comes last, so if any of them
        // fails, none of the results is stored.
        val profile = fetchProfileStats(user)
        val membership = fetchMembership()
        val notifications = repository.notifications()
        _state.update { it.copy(profile = profile, membership = membership, notifications = notifications) }
    }

    fun updateProfile(request: UpdateProfileRequest) {
        // Only the nickname is checked here; the other fields go to the server as given.
        if (request.nickname.isBlank()) return showMessage("昵称不能为空")
        launch {
            val user = repository.updateProfile(request)
            _state.update { it.copy(user = user, message = "资料已保存") }
        }
    }

    fun uploadAvatar(image: ByteArray) = launch {
        val user = repository.uploadAvatar(image)
        _state.update { it.copy(user = user, message = "头像已更新") }
    }

    fun changePassword(current: String, next: String) {
        if (current.isEmpty() || next.isEmpty()) return showMessage("请填写当前密码和新密码")
        launch {
            repository.changePassword(current, next)
            showMessage("密码已修改")
        }
    }

    fun deleteAccount(password: String) {
        if (password.isEmpty()) return showMessage("请填写密码")
        launch {
            repository.deleteAccount(password)
            // After deleting the account the state resets as on sign-out, with a message for the
            // sign-in screen.
            toSignIn("账号已注销")
        }
    }

    fun readNotification(id: Long) = launch {
        repository.readNotification(id)
        // The list is fetched again after marking one notice read, so read flags match the server.
        val notifications = repository.notifications()
        _state.update { it.copy(notifications = notifications) }
    }

    fun openMembershipPlan(plan: String, onReady: (String) -> Unit) = launch { openMembership(plan, onReady) }

    fun openSettings(open: Boolean) = _state.update { it.copy(settingsOpen = open) }

    /** The saved settings come back at once, so the chosen theme recolours the app. */
    fun saveSettings(request: UpdateSettingsRequest) = launch {
        val settings = repository.updateSettings(request)
        // settingsOpen becomes false only after the server accepts the change; on failure the
        // panel stays open and the error shows.
        _state.update { it.copy(settings = settings, settingsOpen = false, message = "设置已保存") }
    }

    // A newer load of a list cancels the one before it, so an older answer never lands last.
    private var galleryJob: Job? = null
    private var worksJob: Job? = null

    fun loadGallery(hot: Boolean) {
        // Cancelling the previous Job makes its rethrown cancellation end it without a message.
        galleryJob?.cancel()
        galleryJob = launch {
            // galleryHot changes before the request, so the toggle shows the choice while the list
            // loads.
            _state.update { it.copy(galleryHot = hot) }
            val gallery = repository.gallery(hot)
            _state.update { it.copy(gallery = gallery) }
        }
    }

    fun refreshWorks() {
        worksJob?.cancel()
        worksJob = launch {
            // Works and favourites load in turn and land in one update, so both lists always come
            // from the same refresh.
            val works = repository.works()
            val favorites = repository.favorites()
            _state.update { it.copy(works = works, favorites = favorites) }
        }
    }

    fun showFavorites(show: Boolean) = _state.update { it.copy(showFavorites = show) }

    /** A gallery work, counted as a view: its favourite status, practice and author. */
    fun openShared(slug: String) = launch {
        val work = repository.sharedWork(slug)
        // Both calls must succeed before the detail opens; if either fails, the screen stays as it
        // was.
        val status = repository.favoriteStatus(slug)
        _state.update { it.copy(detail = WorkDetailState(work, DetailKind.PUBLIC, status.favorite, favoriteStatus = status)) }
        loadDetailExtras()
    }

    fun openWork(work: WorkDto, kind: DetailKind) {
        _state.update { it.copy(detail = WorkDetailState(work, kind)) }
        // An own work opens without extras; other kinds load practice and, for PUBLIC, the author
        // in a separate coroutine.
        if (kind != DetailKind.OWN) launch { loadDetailExtras() }
    }

    /** Practice of PUBLIC and FAVORITE works, and the author of a PUBLIC one. */
    private suspend fun loadDetailExtras() {
        // The detail is read when this runs, so if it was closed meanwhile nothing is fetched.
        val detail = _state.value.detail ?: return
        val submissions = fetchDetailSubmissions(detail.work.shareSlug)
        val author = if (detail.kind == DetailKind.PUBLIC) fetchDetailProfileStats(detail.work.userId) else null
        updateDetail { it.copy(submissions = submissions, authorProfile = author) }
    }

    private fun updateDetail(change: (WorkDetailState) -> WorkDetailState) =
        _state.update { s -> s.copy(detail = s.detail?.let(change)) }

    fun closeDetail() = _state.update { it.copy(detail = null) }

    /** Loads an own work into the Create tab, where saving updates it. */
    fun editWork(work: WorkDto) = _state.update {
        // creatorEditing holds the work so saveWork updates it instead of creating a new one;
        // poemAnalysis is cleared because it described the old text.
        it.copy(
            creatorTitle = work.title, creatorText = work.inputText, creatorFont = work.fontType, creatorMode = work.renderMode,
            creatorPublic = work.isPublic, creatorStyles = parseCharacterStyles(work.characterStyles), creatorEditing = work,
            poemAnalysis = null, detail = null, selectedTab = MainTab.CREATE,
        )
    }

    fun deleteWork(work: WorkDto) = launch {
        repository.deleteWork(work.id)
        _state.update { it.copy(detail = null, message = "作品已删除") }
        // The list is fetched again so the deleted work leaves the Works tab.
        refreshWorks()
    }

    fun setPublished(work: WorkDto, published: Boolean) = launch {
        val updated = repository.setPublished(work.id, published)
        // The server's updated work replaces the one in the open detail, so its public flag shows
        // the new value.
        updateDetail { it.copy(work = updated) }
        showMessage(if (published) "已公开到广场" else "已取消公开")
        refreshWorks()
    }

    fun addFavorite(slug: String) = launch {
        val result = repository.addFavorite(slug)
        // result.favorite is the state after the call, so the detail shows what the server now
        // holds.
        updateDetail { it.copy(isFavorite = result.favorite) }
        showMessage(result.message)
        refreshWorks()
    }

    fun removeFavorite(work: WorkDto) = launch {
        val result = repository.removeFavorite(work.id)
        updateDetail { it.copy(isFavorite = result.favorite) }
        showMessage(result.message)
        refreshWorks()
    }

    /** Export errors reach launch, which shows their userMessage. */
    fun export(work: WorkDto, pdf: Boolean, template: String, hd: Boolean, a4: Boolean, compact: Boolean, onReady: (ByteArray) -> Unit) =
        launch {
            // Read before busy is set and passed on, so the export knows whether the open detail
            // is a favourite.
            val favorite = _state.value.detail?.kind == DetailKind.FAVORITE
            _state.update { it.copy(busy = true) }
            // The last lambda, which clears busy, is handed to exportWorkTask as the step that
            // ends the busy state.
            exportWorkTask(work, pdf, favorite, template, hd, a4, compact, onReady) { _state.update { it.copy(busy = false) } }
        }

    fun uploadPractice(slug: String, image: ByteArray, caption: String) = launch {
        repository.uploadPracticeSubmission(slug, image, caption)
        showMessage("练习已上传")
        // Reloads the practice list so the new submission appears under the work.
        loadDetailExtras()
    }

    fun addComment(submissionId: Long, content: String) {
        if (content.isBlank()) return showMessage("评论不能为空")
        launch {
            // The comment is sent trimmed; a blank one was already stopped above.
            repository.addPracticeComment(submissionId, content.trim())
            loadDetailExtras()
        }
    }

    fun setFollowing(userId: Long, following: Boolean) = launch {
        val result = repository.setFollowing(userId, following)
        // The profile returned by setFollowing replaces the author's stats, so follower count and
        // follow state match the server.
        updateDetail { it.copy(authorProfile = result.profile) }
        showMessage(result.message)
    }

    /**
     * reportContent answers with the text to show, which becomes the message.
     */
    fun report(targetType: String, targetId: Long) = launch { showMessage(repository.reportContent(targetType, targetId)) }

    fun blockUser(userId: Long) = launch {
        showMessage(repository.blockUser(userId))
        // The detail closes and the gallery is fetched again with the current hot or latest
        // choice.
        closeDetail()
        loadGallery(_state.value.galleryHot)
    }

    /** Title, text, font, mode, styles and public flag of the Create tab, as the user edits them. */
    fun editCreator(change: AppUiState.() -> AppUiState) = _state.update(change)

    /** A blank requirement asks for a random poem, any other a generated one. */
    fun fillPoem(requirement: String) = launch { usePoem(repository.randomPoem(requirement)) }

    fun matchPoem(query: String) = launch { usePoem(repository.matchPoem(query)) }

    /** The poem's first line is its title; styles of the old text no longer fit. */
    private fun usePoem(text: String) = _state.update {
        // Example: "Title\nline one" gives the title "Title"; an empty text gives one empty line,
        // so first() does not throw and the title becomes empty.
        it.copy(creatorTitle = text.lines().first().trim(), creatorText = text, creatorStyles = emptyMap(), poemAnalysis = null)
    }

    /** OCR waits for the camera's file and runs tesseract, so it stays off the main thread. */
    fun recognizePhoto(context: Context, uri: Uri) = launch {
        val text = withContext(Dispatchers.IO) { PhotoOcrRecognizer.recognize(context.applicationContext, uri) }
        // A blank result only shows a message; any other text starts matchPoem as a coroutine of
        // its own.
        if (text.isBlank()) showMessage("照片中没有识别到文字，请换一张清晰的照片") else matchPoem(text)
    }

    fun analyzePoem() = launch {
        // The creator text is read when the coroutine runs and sent as it stands.
        val analysis = repository.analyzePoem(_state.value.creatorText)
        _state.update { it.copy(poemAnalysis = analysis) }
    }

    /** Saves a new work, or the one being edited, then publishes or hides it as creatorPublic says. */
    fun saveWork() {
        // The state is read once before launching, so edits made while the save runs are not part
        // of this save.
        val s = _state.value
        if (s.creatorText.isBlank()) return showMessage("请先输入诗文")
        launch {
            // Styles go to the server as JSON text, the same form editWork reads back through
            // parseCharacterStyles.
            val styles = Gson().toJson(s.creatorStyles)
            var work = s.creatorEditing?.let {
                // copy keeps the edited work's id and other fields, changing only what the Create
                // tab edits.
                repository.updateWork(it.copy(title = s.creatorTitle, inputText = s.creatorText, fontType = s.creatorFont,
                    renderMode = s.creatorMode, characterStyles = styles))
            } ?: repository.createWork(s.creatorTitle, s.creatorText, s.creatorFont, s.creatorMode, styles)
            // If the saved work's public flag differs from creatorPublic, a second call sets it
            // and its answer becomes the result.
            if (work.isPublic != s.creatorPublic) work = repository.setPublished(work.id, s.creatorPublic)
            // creatorEditing now holds the saved work, so the next save updates it instead of
            // creating a second one.
            _state.update { it.copy(creatorEditing = work, message = "作品已保存") }
            refreshWorks()
        }
    }

    fun showMessage(text: String) = _state.update { it.copy(message = text) }

    /** Called once the screen has shown the message. */
    fun clearMessage() = _state.update { it.copy(message = null) }

    class Factory(private val repository: AppRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(repository) as T
    }
}
