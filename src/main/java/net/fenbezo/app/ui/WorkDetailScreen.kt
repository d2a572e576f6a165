package net.fenbezo.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import net.fenbezo.app.data.PracticeSubmissionDto
import net.fenbezo.app.data.WorkDto

/** One work: drawn with its saved styles, and what its kind allows (edit, favourite, export, practice, author). */
@Composable
fun WorkDetailScreen(detail: WorkDetailState, viewModel: AppViewModel) {
    val work = detail.work
    var testing by remember(work.id) { mutableStateOf(false) }
    var generation by remember { mutableIntStateOf(0) }
    var exporting by remember { mutableStateOf(false) }
    BackHandler(onBack = viewModel::closeDetail)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = viewModel::closeDetail) { Text("返回") }
            Text(work.title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        }
        work.authorNickname?.let { Text("作者：$it · ${work.authorMembershipLevel.orEmpty()} · 浏览 ${work.viewCount ?: 0}") }
        val styles = remember(work.characterStyles) { parseCharacterStyles(work.characterStyles) }
        WorkPreview(work.inputText, work.fontType, work.renderMode, Modifier.fillMaxWidth().height(360.dp), characterStyles = styles)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            when (detail.kind) {
                DetailKind.OWN -> {
                    OutlinedButton(onClick = { viewModel.editWork(work) }) { Text("编辑") }
                    OutlinedButton(onClick = { viewModel.setPublished(work, !work.isPublic) }) { Text(if (work.isPublic) "取消公开" else "公开") }
                    OutlinedButton(onClick = { testing = true; generation++ }) { Text("背诵测试") }
                    OutlinedButton(onClick = { exporting = true }) { Text("导出") }
                    OutlinedButton(onClick = { viewModel.deleteWork(work) }) { Text("删除") }
                }
                DetailKind.FAVORITE -> {
                    OutlinedButton(onClick = { viewModel.removeFavorite(work) }) { Text("取消收藏") }
                    OutlinedButton(onClick = { exporting = true }) { Text("导出") }
                }
                DetailKind.PUBLIC -> {
                    val status = detail.favoriteStatus
                    if (detail.isFavorite) Text("已收藏")
                    else if (status?.available == true && !status.ownWork) OutlinedButton(onClick = { viewModel.addFavorite(work.shareSlug) }) { Text("收藏") }
                    OutlinedButton(onClick = { viewModel.report("WORK", work.id) }) { Text("举报作品") }
                    if (status?.ownWork == false) OutlinedButton(onClick = { viewModel.blockUser(work.userId) }) { Text("屏蔽作者") }
                }
            }
        }
        if (testing) PoemTestPanel(work.inputText, work.fontType, work.renderMode, styles, generation) { testing = false }
        detail.authorProfile?.let { author ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(author.nickname, style = MaterialTheme.typography.titleMedium)
                        Text("作品 ${author.workCount} · 公开 ${author.publicWorkCount} · 粉丝 ${author.followerCount} · 关注 ${author.followingCount}")
                    }
                    if (detail.favoriteStatus?.ownWork == false) {
                        OutlinedButton(onClick = { viewModel.setFollowing(author.userId, !author.following) }) { Text(if (author.following) "取消关注" else "关注") }
                    }
                }
            }
        }
        if (detail.kind != DetailKind.OWN) PracticeSection(work, detail.submissions, viewModel)
    }
    if (exporting) ExportDialog(work, viewModel) { exporting = false }
}

@Composable
private fun PracticeSection(work: WorkDto, submissions: List<PracticeSubmissionDto>, viewModel: AppViewModel) {
    val context = LocalContext.current
    var caption by remember { mutableStateOf("") }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { input -> input.readBytes() } }
        if (bytes != null) viewModel.uploadPractice(work.shareSlug, bytes, caption).also { caption = "" }
    }
    Text("临摹练习", style = MaterialTheme.typography.titleMedium)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(caption, { caption = it }, Modifier.weight(1f), label = { Text("练习说明（可留空）") }, singleLine = true)
        TextButton(onClick = { pick.launch("image/*") }) { Text("上传练习") }
    }
    submissions.forEach { submission ->
        var comment by remember(submission.id) { mutableStateOf("") }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${submission.nickname} · ${submission.membershipLevel}", style = MaterialTheme.typography.titleSmall)
                AsyncImage(submission.imageUrl, submission.caption, Modifier.fillMaxWidth().height(180.dp))
                submission.caption?.let { Text(it) }
                submission.comments.forEach { Text("${it.nickname}：${it.content}", style = MaterialTheme.typography.bodySmall) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(comment, { comment = it }, Modifier.weight(1f), label = { Text("评论") }, singleLine = true)
                    TextButton(onClick = { viewModel.addComment(submission.id, comment); comment = "" }) { Text("发表") }
                }
                TextButton(onClick = { viewModel.report("SUBMISSION", submission.id) }) { Text("举报练习") }
            }
        }
    }
}

/** PNG or PDF, a template, and HD (PNG only), A4 and compact; the file is saved in app storage. */
@Composable
private fun ExportDialog(work: WorkDto, viewModel: AppViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    var pdf by remember { mutableStateOf(false) }
    var template by remember { mutableStateOf("classic") }
    var options by remember { mutableStateOf(setOf<String>()) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("导出《${work.title}》") },
        text = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(false to "PNG 图片", true to "PDF").forEach { (value, label) -> FilterChip(pdf == value, { pdf = value }, { Text(label) }) }
                listOf("classic" to "宣纸", "grid" to "米字格", "dark" to "墨底").forEach { (value, label) ->
                    FilterChip(template == value, { template = value }, { Text(label) })
                }
                listOf("hd" to "高清", "a4" to "A4", "compact" to "紧凑").filter { !pdf || it.first != "hd" }.forEach { (value, label) ->
                    FilterChip(value in options, { options = if (value in options) options - value else options + value }, { Text(label) })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.export(work, pdf, template, !pdf && "hd" in options, "a4" in options, "compact" in options) { bytes ->
                    ExportFiles.save(context, work.title, pdf, bytes)
                }
                onClose()
            }) { Text("导出") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("取消") } },
    )
}
