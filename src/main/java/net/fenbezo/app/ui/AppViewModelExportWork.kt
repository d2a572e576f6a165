/*
 * Exports a work as PDF or image bytes, passes the bytes to onReady, then sets a saved message.
 */
package net.fenbezo.app.ui

import kotlinx.coroutines.flow.update
import net.fenbezo.app.data.WorkDto

internal suspend fun AppViewModel.exportWorkTask(
    work: WorkDto,
    pdf: Boolean,
    favorite: Boolean,
    template: String,
    hd: Boolean,
    a4: Boolean,
    compact: Boolean,
    onReady: (ByteArray) -> Unit,
    onFinished: () -> Unit,
) {
    // With no catch, export errors reach the caller, but onFinished still runs.
    try {
        val bytes = repository.export(work.id, pdf, favorite, template, hd, a4, compact)
        onReady(bytes)
        _state.update {
            it.copy(
                message = if (pdf) "PDF 已保存" else "图片已保存",
            )
        }
    } finally {
        onFinished()
    }
}
