package net.fenbezo.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.fenbezo.app.data.AppRepository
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

    fun selectTab(tab: MainTab) = _state.update { it.copy(selectedTab = tab) }

    fun showMessage(text: String) = _state.update { it.copy(message = text) }

    /** Called once the screen has shown the message. */
    fun clearMessage() = _state.update { it.copy(message = null) }

    class Factory(private val repository: AppRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(repository) as T
    }
}
