/*
 * Downloads an update package into a file while publishing percent progress in the view model
 * state, then hands the finished file to a callback. Failures are recorded and shown to the user
 * as a message.
 */
package net.fenbezo.app.ui

import java.io.File
import kotlinx.coroutines.flow.update
import net.fenbezo.app.data.AppRepository
import net.fenbezo.app.firebase.FirebaseBridge

internal suspend fun AppViewModel.downloadUpdateTask(
    target: File,
    expectedSize: Long,
    path: String,
    onReady: (File) -> Unit,
) {
    // Starts the progress from the bytes already in the target. For example, 512 of 1024 bytes
    // gives 50, clamped to 0..100.
    _state.update {
        it.copy(
            updateDownloadProgress = (target.length() * 100L / expectedSize).toInt().coerceIn(0, 100),
            message = null,
        )
    }
    try {
        val file = repository.downloadUpdate(path, target, expectedSize) { progress ->
            _state.update { it.copy(updateDownloadProgress = progress) }
        }
        onReady(file)
        _state.update {
            it.copy(
                message = "更新包已校验，正在打开系统安装器",
            )
        }
    } catch (error: Throwable) {
        // An exception thrown by onReady also lands here and is shown as a message.
        FirebaseBridge.recordException("app_action", error)
        showMessage(AppRepository.userMessage(error))
    } finally {
        // Runs after success or failure, so the progress (the downloading flag) never stays set.
        _state.update {
            it.copy(
                updateDownloadProgress = null,
            )
        }
    }
}
