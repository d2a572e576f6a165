package net.fenbezo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** Public works, newest or most viewed first; opening one loads it as a PUBLIC detail. */
@Composable
fun GalleryTab(state: AppUiState, viewModel: AppViewModel) {
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(!state.galleryHot, { viewModel.loadGallery(false) }, { Text("最新") })
            FilterChip(state.galleryHot, { viewModel.loadGallery(true) }, { Text("最热") })
        }
        if (state.gallery.isEmpty()) Text("还没有公开的作品")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(state.gallery, key = { it.id }) { work ->
                Card(Modifier.fillMaxWidth().clickable { viewModel.openShared(work.shareSlug) }) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(work.title, style = MaterialTheme.typography.titleMedium)
                        Text(work.previewText)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            val disc = ColorPainter(MaterialTheme.colorScheme.secondary)
                            AsyncImage(work.authorAvatarUrl, null, Modifier.size(24.dp).clip(CircleShape), placeholder = disc, error = disc, fallback = disc)
                            Text("${work.authorNickname} · ${work.authorMembershipLevel}", Modifier.weight(1f))
                            Text("浏览 ${work.viewCount}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
