/*
 * Renders one list that the three chips switch between the user's own works, their favourites and
 * the exported files. The first two lists come from AppUiState and are picked through
 * viewModel.showFavorites, while whether exports are open lives only in this composable. Export
 * cards open, share or delete a file through ExportFiles. Work cards hand the work to
 * viewModel.openWork with the detail kind that matches the list shown.
 */
package net.fenbezo.app.ui

import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Own works or favourites, each with its preview, and the saved exports. */
@Composable
fun WorksTab(state: AppUiState, viewModel: AppViewModel) {
    val context = LocalContext.current
    // Held with remember rather than in the view model, so it falls back to false whenever the
    // composable leaves composition or the activity is recreated.
    var exportsOpen by remember { mutableStateOf(false) }
    // Keyed on exportsOpen, so the files are read again each time the exports chip is switched on
    // or off; apart from that, the list changes only after a delete below.
    var exports by remember(exportsOpen) { mutableStateOf(ExportFiles.list(context)) }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While exports are open neither of these two chips shows as selected, whatever
            // showFavorites holds; tapping either one also closes exports.
            FilterChip(!state.showFavorites && !exportsOpen, { viewModel.showFavorites(false); exportsOpen = false }, { Text("我的作品") })
            FilterChip(state.showFavorites && !exportsOpen, { viewModel.showFavorites(true); exportsOpen = false }, { Text("我的收藏") })
            FilterChip(exportsOpen, { exportsOpen = true }, { Text("导出文件") })
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (exportsOpen) {
                // Cards are keyed by file name, which Compose requires to be unique within the
                // list.
                items(exports, key = { it.name }) { item ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(item.name, style = MaterialTheme.typography.titleSmall)
                            // Any type other than application/pdf is labelled PNG. The size is in
                            // whole kilobytes by integer division, so 1500 bytes shows as 1 KB and
                            // anything under 1024 bytes as 0 KB.
                            Text("${if (item.mimeType == "application/pdf") "PDF" else "PNG"} · ${item.size / 1024} KB · ${DateFormat.format("yyyy-MM-dd HH:mm", item.modifiedAt)}")
                            Row {
                                TextButton(onClick = { ExportFiles.open(context, item) }) { Text("打开") }
                                TextButton(onClick = { ExportFiles.share(context, item) }) { Text("分享") }
                                // Deleting does not touch exports by itself; re-listing is what
                                // removes the card.
                                TextButton(onClick = { ExportFiles.delete(item); exports = ExportFiles.list(context) }) { Text("删除") }
                            }
                        }
                    }
                }
            } else {
                // The list and its detail kind come from the same flag, so a favourite is never
                // opened as an own work.
                val works = if (state.showFavorites) state.favorites else state.works
                val kind = if (state.showFavorites) DetailKind.FAVORITE else DetailKind.OWN
                items(works, key = { it.id }) { work ->
                    Card(Modifier.fillMaxWidth().clickable { viewModel.openWork(work, kind) }) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(work.title, style = MaterialTheme.typography.titleMedium)
                                // Only public works show a view count, and a missing count reads
                                // as 0.
                                Text(if (work.isPublic) "已公开 · 浏览 ${work.viewCount ?: 0}" else "未公开", style = MaterialTheme.typography.bodySmall)
                            }
                            // The title column and the preview each take half the row.
                            WorkPreview(work.inputText, work.fontType, work.renderMode, Modifier.weight(1f).height(64.dp), 8, 28.dp, parseCharacterStyles(work.characterStyles))
                        }
                    }
                }
            }
        }
    }
}
