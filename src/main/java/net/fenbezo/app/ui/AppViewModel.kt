package net.fenbezo.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import kotlinx.coroutines.launch
import net.fenbezo.app.BuildConfig
import net.fenbezo.app.data.AppRepository
import net.fenbezo.app.data.UserDto
import net.fenbezo.app.firebase.FirebaseBridge
import retrofit2.HttpException

/**
 * Holds the whole screen state as one AppUiState and runs every server call in viewModelScope.
 * The AppViewModel*.kt files add the tasks that take callbacks from the screen.
 */
class AppViewModel(internal val repository: AppRepository) : ViewModel() {
    internal val _state = MutableStateFlow(AppUiState(rememberedEmail = repository.rememberedEmail().orEmpty()))
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch { boot() }
    }

    /** booting stays true until a stored session is restored or found missing. */
    private suspend fun boot() {
        if (!repository.hasSession()) {
            _state.update { it.copy(booting = false) }
            return
        }
        try {
            val user = repository.restoreSession()
            _state.update { it.copy(booting = false, user = user) }
        } catch (error: Throwable) {
            // A refused session is dropped; any other failure keeps it for the next start.
            if (error is HttpException && error.code() == 401) repository.clearSession()
            FirebaseBridge.recordException("restore_session", error)
            _state.update {
                it.copy(booting = false, message = AppRepository.userMessage(error))
            }
        }
    }

    fun signIn(email: String, password: String) {
        if (email.isBlank() || password.isEmpty()) return showMessage("请填写邮箱和密码")
        authenticate { repository.login(email, password) }
    }

    fun register(email: String, password: String, nickname: String) {
        if (email.isBlank() || password.isEmpty() || nickname.isBlank()) return showMessage("请填写邮箱、密码和昵称")
        authenticate { repository.register(email, password, nickname) }
    }

    /** busy blocks a second press until the first call has answered. */
    private fun authenticate(call: suspend () -> UserDto) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                val user = call()
                _state.update { it.copy(busy = false, user = user, rememberedEmail = repository.rememberedEmail().orEmpty()) }
            } catch (error: Throwable) {
                _state.update { it.copy(busy = false) }
                fail(error)
            }
        }
    }

    /** Revocation may fail; the local sign-out happens all the same. */
    fun signOut() {
        viewModelScope.launch {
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
        if (error is HttpException && error.code() == 401 && !repository.hasSession()) toSignIn(message) else showMessage(message)
    }

    /** Runs a server call, turning its failure into a message. */
    internal fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (error: Throwable) {
            fail(error)
        }
    }

    fun checkUpdate(packageName: String) {
        if (!BuildConfig.SELF_UPDATE_ENABLED) return
        launch {
            val offer = repository.checkUpdate(BuildConfig.VERSION_CODE.toLong(), packageName)
            _state.update { it.copy(updateOffer = offer.takeIf { it.available }) }
        }
    }

    fun downloadUpdate(target: File, onReady: (File) -> Unit) {
        val offer = _state.value.updateOffer ?: return
        if (_state.value.updateDownloadProgress != null) return
        viewModelScope.launch { downloadUpdateTask(target, offer.fileSize, offer.downloadPath, onReady) }
    }

    fun dismissUpdate() = _state.update { it.copy(updateOffer = null) }

    fun selectTab(tab: MainTab) = _state.update { it.copy(selectedTab = tab) }

    fun showMessage(text: String) = _state.update { it.copy(message = text) }

    /** Called once the screen has shown the message. */
    fun clearMessage() = _state.update { it.copy(message = null) }

    class Factory(private val repository: AppRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(repository) as T
    }
}
