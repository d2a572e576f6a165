/*
 * Lays out text as a grid of calligraphy character tiles. Each tile draws its glyph either as a
 * server GIF or as text in a font that loadTypeface finds in a memory cache, the font store, app
 * assets or a download cached on disk. displayCharacters turns the text into indexed characters
 * with row numbers and per-index styles. WorkPreview remembers that list and hands it to
 * CharacterGrid, which sizes and centres the tiles. A double tap opens a full-screen dialog where
 * the glyph can be pinch-zoomed. The background and the dialog draw the wallpaper path taken from
 * LocalAppWallpaper.
 */
package net.fenbezo.app.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.fenbezo.app.BuildConfig
import net.fenbezo.app.data.CharacterStyleDto
import net.fenbezo.app.data.LocalFontStore
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Names of the remote font files, keyed by fontType. These are used only at the download step: the
 * name is URL-encoded into the request path, while the local copy is always saved as
 * "<fontType>.ttf" whatever its real extension is.
 */
private val fontFiles = mapOf(
    "xuanzongti" to "XuanZongTi-v0.1.otf",
    "wangxizhi-kaijian" to "王羲之楷简.ttf",
    "wangxizhi-qianziwen" to "王羲之千字文.ttf",
    "wangxizhi-caoshu" to "王羲之草书体.ttf",
    "wangxizhi-xingshu" to "王羲之行书.TTF",
    "lanting" to "兰亭体.ttf",
    "anjingchen-xingshu" to "安景臣行书.TTF",
    "caoquanbei-lishu" to "曹全碑隶书.TTF",
    "shoujinshu-jian" to "瘦金书简.TTF",
    "jingxiaopeng-xingkai" to "荆霄鹏行楷.TTF",
    "xingkai-jianti" to "行楷简体.TTF",
    "zhaojiujiang-xingshu" to "赵九江行书.TTF",
    "guzhongan-xingshu" to "顾仲安行书.TTF",
    "beiwei-kaishu-traditional" to "北魏楷书繁体.TTF",
    "liu-kai-traditional" to "柳楷繁.TTF",
    "yan-kai-traditional" to "颜楷繁.ttf",
    "chu-kai-traditional" to "褚楷繁.TTF",
    "sushi-xingshu-traditional" to "苏轼行书简繁.TTF",
    "zhaomengfu-kaishu-traditional" to "赵孟頫楷书 简繁.TTF",
)

/**
 * Checked before fontFiles, so a key found here, such as "xuanzongti", always returns the asset
 * result (null included) and never reaches the download.
 */
private val bundledFontAssets = mapOf(
    "xuanzongti" to "fonts/XuanZongTi-v0.1.otf",
)

private val fontClient = OkHttpClient()
/**
 * Process-wide and keyed by fontType; it is a concurrent map because loadTypeface runs on IO
 * threads from many composables at once. Only non-null typefaces are stored, so a failed load is
 * tried again on the next call.
 */
private val typefaceCache = ConcurrentHashMap<String, Typeface>()
/**
 * Held for every download, so downloads of any font run one at a time; cache hits before the lock
 * never wait on it.
 */
private val fontDownloadLock = Any()
/**
 * Path of a wallpaper image file; the default null (or a blank path) means no wallpaper is drawn.
 */
val LocalAppWallpaper = staticCompositionLocalOf<String?> { null }

/**
 * Fills the theme background and, when a wallpaper is set, draws the image cropped to fill, then
 * covers it with the background colour at overlayAlpha, so a higher alpha hides more of the image.
 */
@Composable
fun AppWallpaperBackground(
    modifier: Modifier = Modifier,
    overlayAlpha: Float = 0.74f
) {
    val wallpaperPath = LocalAppWallpaper.current
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        if (!wallpaperPath.isNullOrBlank()) {
            AsyncImage(
                model = File(wallpaperPath),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Drawn after the image so it lies on top and mutes it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background.copy(alpha = overlayAlpha))
            )
        }
    }
}

/**
 * Reads a JSON object whose keys are character indexes. Asking Gson for Integer keys makes it
 * convert keys such as "3" to 3. Null, blank or malformed input yields an empty map.
 */
fun parseCharacterStyles(value: String?): Map<Int, CharacterStyleDto> {
    if (value.isNullOrBlank()) return emptyMap()
    return runCatching {
        val type = TypeToken.getParameterized(Map::class.java, Int::class.javaObjectType, CharacterStyleDto::class.java).type
        Gson().fromJson<Map<Int, CharacterStyleDto>>(value, type)
    }.getOrElse { emptyMap() }
}

// With several lines the first one is a title kept on one row; everything else is split
// at punctuation and wrapped at seven characters per row.
fun displayCharacters(
    text: String,
    fontType: String,
    renderMode: String,
    overrides: Map<Int, CharacterStyleDto>,
    maxCharacters: Int
): List<DisplayCharacter> {
    // Splits at runs of the listed full- and half-width punctuation, then removes every character
    // that is not a letter or digit (spaces, quotes, other marks) and drops clauses left empty.
    // For example, "床前明月光，疑是地上霜。" gives two clauses of five characters each.
    fun splitClause(line: String): List<String> {
        return line
            .split(Regex("[，,。！？!?；;：:]+"))
            .map { clause -> clause.filter { char -> char.isLetterOrDigit() } }
            .filter { clause -> clause.isNotEmpty() }
    }

    // Lines are trimmed and blank lines dropped, so a single line wrapped in blank lines is still
    // treated as single and gets no title.
    val rawLines = text.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    // The title keeps only letters and digits but is not split at punctuation, so it stays one
    // logical line.
    val logicalLines = if (rawLines.size > 1) {
        buildList {
            add(rawLines.first().filter { it.isLetterOrDigit() })
            rawLines.drop(1).forEach { addAll(splitClause(it)) }
        }
    } else {
        rawLines.firstOrNull()?.let(::splitClause).orEmpty()
    }
    // index counts characters across the whole result and is the key looked up in overrides; row
    // counts visual rows. For "静夜思\n床前明月光，疑是地上霜。", row 0 holds indexes 0–2, row 1 holds 3–7 and
    // row 2 holds 8–12.
    val result = mutableListOf<DisplayCharacter>()
    var index = 0
    var row = 0
    logicalLines.forEachIndexed { lineIndex, logicalLine ->
        val visualRows = if (rawLines.size > 1 && lineIndex == 0) {
            listOf(logicalLine)
        } else {
            // A clause of ten characters becomes rows of 7 and 3; the title row is never chunked
            // and can be wider than 7.
            logicalLine.chunked(7)
        }
        // Stops once maxCharacters are collected and returns the partial list, so a limit of 0
        // gives an empty list.
        visualRows.forEach { visualRow ->
            visualRow.forEach { char ->
                if (result.size >= maxCharacters) return result
                // An override for this index replaces the whole default style built from fontType
                // and renderMode.
                result += DisplayCharacter(
                    index = index,
                    value = char.toString(),
                    style = overrides[index] ?: CharacterStyleDto(fontType, renderMode),
                    row = row
                )
                index += 1
            }
            row += 1
        }
    }
    return result
}

/**
 * Lays out the text, shows the grid, and opens the full-screen view for a tile that is
 * double-tapped; long presses go to onCharacterLongPress.
 */
@Composable
fun WorkPreview(
    text: String,
    fontType: String,
    renderMode: String,
    modifier: Modifier = Modifier,
    maxCharacters: Int = Int.MAX_VALUE,
    characterSize: Dp = 66.dp,
    characterStyles: Map<Int, CharacterStyleDto> = emptyMap(),
    onCharacterLongPress: ((Int, String) -> Unit)? = null
) {
    // Recomputed whenever any input changes by equality, so a new but equal styles map does not
    // rebuild the list.
    val characters = remember(text, fontType, renderMode, characterStyles, maxCharacters) {
        displayCharacters(text, fontType, renderMode, characterStyles, maxCharacters)
    }
    // Null means no dialog; the dialog's dismiss sets it back to null.
    var fullscreenCharacter by remember { mutableStateOf<DisplayCharacter?>(null) }

    CharacterGrid(
        characters = characters,
        modifier = modifier,
        preferredCharacterSize = characterSize,
        onLongPress = onCharacterLongPress,
        onDoubleClick = { fullscreenCharacter = it }
    )

    fullscreenCharacter?.let { selected ->
        FullscreenCharacterDialog(character = selected, onDismiss = { fullscreenCharacter = null })
    }
}

@Composable
private fun CharacterGrid(
    characters: List<DisplayCharacter>,
    modifier: Modifier,
    preferredCharacterSize: Dp,
    onLongPress: ((Int, String) -> Unit)?,
    onDoubleClick: (DisplayCharacter) -> Unit
) {
    BoxWithConstraints(modifier = modifier) {
        // With no characters, a prompt is centred in place of the grid, and the return skips the
        // row layout, whose maxOf would fail on an empty list.
        if (characters.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "请使用语音、拍照或摇一摇选择诗文",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            return@BoxWithConstraints
        }

        // groupBy keeps rows in first-seen order, which matches the ascending row numbers from
        // displayCharacters.
        val rows = characters.groupBy { it.row }.values.toList()
        val filledColumns = rows.maxOf { it.size }
        // Shrink tiles so the widest row still fits the available width.
        val responsiveSize = minOf(preferredCharacterSize, maxWidth / filledColumns.coerceAtLeast(1))
        // If every row fits, the column is centred vertically; otherwise it starts at the top and
        // scrolls. Example: 4 rows of 50dp give 200dp, which is centred in a 600dp box.
        val contentHeight = responsiveSize * rows.size
        val verticalArrangement = if (contentHeight < maxHeight) {
            Arrangement.Center
        } else {
            Arrangement.Top
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = verticalArrangement,
            horizontalAlignment = Alignment.Start
        ) {
            // Each row is centred on its own, so short rows sit in the middle under a wider row.
            rows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    row.forEach { character ->
                        CharacterTile(
                            character = character,
                            size = responsiveSize,
                            onLongPress = onLongPress,
                            onDoubleClick = onDoubleClick
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one square tile. The empty onClick is needed because combinedClickable requires one; a
 * long press reports the character's index and value.
 */
@Composable
private fun CharacterTile(
    character: DisplayCharacter,
    size: Dp,
    onLongPress: ((Int, String) -> Unit)?,
    onDoubleClick: (DisplayCharacter) -> Unit
) {
    Box(
        modifier = Modifier
            .size(size)
            .combinedClickable(
                onClick = {},
                onLongClick = { onLongPress?.invoke(character.index, character.value) },
                onDoubleClick = { onDoubleClick(character) }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The font size in sp is 0.68 of the tile's dp value with a floor of 24: a 50dp tile gives
        // 34sp, and a 30dp tile gives 20.4, which is raised to 24.
        CharacterGlyph(
            character = character.value,
            style = character.style,
            modifier = Modifier.fillMaxSize(),
            fontSizeSp = (size.value * 0.68f).coerceAtLeast(24f)
        )
    }
}

@Composable
private fun FullscreenCharacterDialog(
    character: DisplayCharacter,
    onDismiss: () -> Unit
) {
    val wallpaperPath = LocalAppWallpaper.current
    // Keyed by character, so opening another character starts again at scale 1.
    var scale by remember(character) { mutableFloatStateOf(1f) }
    // Only the zoom part of the gesture is used; pan and rotation are ignored. The product is
    // clamped to 1–5, so the glyph never shrinks below its laid-out size.
    val transformState = rememberTransformableState { zoomChange, _, _ ->
        scale = (scale * zoomChange).coerceIn(1f, 5f)
    }

    // usePlatformDefaultWidth = false lets the dialog fill the screen width, and
    // decorFitsSystemWindows = false lets it draw behind the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                if (!wallpaperPath.isNullOrBlank()) {
                    AsyncImage(
                        model = File(wallpaperPath),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // A lighter overlay than the default in AppWallpaperBackground, so more of the
                    // wallpaper shows behind the enlarged glyph.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.48f))
                    )
                }
                // The gesture area covers 78% of the screen, centred; graphicsLayer scales only
                // the drawing, so zooming does not change the layout.
                Box(
                    modifier = Modifier
                        .fillMaxSize(0.78f)
                        .align(Alignment.Center)
                        .transformable(state = transformState),
                    contentAlignment = Alignment.Center
                ) {
                    CharacterGlyph(
                        character = character.value,
                        style = character.style,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer(scaleX = scale, scaleY = scale),
                        fontSizeSp = 220f
                    )
                }
                // Placed top-right with top padding, which keeps it clear of the status bar since
                // the dialog draws behind the system bars.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 46.dp, end = 18.dp)
                        .size(48.dp),
                    contentAlignment = Alignment.Center
                ) {
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        Icon(Icons.Default.Close, "关闭")
                    }
                }
            }
        }
    }
}

@Composable
private fun CharacterGlyph(
    character: String,
    style: CharacterStyleDto,
    modifier: Modifier,
    fontSizeSp: Float
) {
    val textColor = MaterialTheme.colorScheme.onSurface
    // The "zhengkai" font type has no entry in fontFiles and is always drawn from a GIF, like any
    // style whose renderMode is "GIF".
    if (style.renderMode == "GIF" || style.fontType == "zhengkai") {
        AsyncImage(
            model = gifUrl(character),
            contentDescription = character,
            modifier = modifier
        )
    } else {
        RemoteFontText(
            text = character,
            fontType = style.fontType,
            modifier = modifier,
            fontSizeSp = fontSizeSp,
            color = textColor
        )
    }
}

/**
 * URLEncoder does form encoding, where a space becomes "+". Replacing it gives path encoding, so
 * "a b" becomes "a%20b.gif", while the "." is left as is.
 */
private fun gifUrl(character: String): String {
    return BuildConfig.API_BASE_URL + "gif/" + URLEncoder.encode("$character.gif", StandardCharsets.UTF_8.toString()).replace("+", "%20")
}

@Composable
fun RemoteFontText(
    text: String,
    fontType: String,
    modifier: Modifier = Modifier,
    fontSizeSp: Float = 28f,
    color: Color = Color(0xFF1F1E1B)
) {
    val context = LocalContext.current
    // Reset to null whenever fontType changes, so the old font is not shown while the new one
    // loads.
    var typeface by remember(fontType) { mutableStateOf<Typeface?>(null) }

    // Loads off the main thread; a null result leaves the view on the SERIF fallback.
    LaunchedEffect(fontType) {
        typeface = withContext(Dispatchers.IO) {
            loadTypeface(context, fontType)
        }
    }

    // The factory only sets the first values. update runs again whenever the state it reads
    // changes, which is how a typeface that loads later reaches the view.
    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            TextView(viewContext).apply {
                gravity = Gravity.CENTER
                // Removes the extra space above and below the glyph, so it centres tightly inside
                // the square tile.
                includeFontPadding = false
                setTextColor(color.toArgb())
                // The float overload of TextView.setTextSize takes sp units.
                setTextSize(fontSizeSp)
                setPadding(2, 2, 2, 2)
            }
        },
        update = { view ->
            view.text = text
            view.setTextSize(fontSizeSp)
            view.setTextColor(color.toArgb())
            view.typeface = typeface ?: Typeface.SERIF
        }
    )
}

/**
 * Shows only the first letter or digit of the text, since punctuation is stripped and the limit is
 * one, in a 76dp box with a preferred tile size of 72dp.
 */
@Composable
fun CharacterPreview(
    character: String,
    fontType: String,
    renderMode: String,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.size(76.dp), contentAlignment = Alignment.Center) {
        WorkPreview(
            text = character,
            fontType = fontType,
            renderMode = renderMode,
            modifier = Modifier
                .fillMaxWidth()
                .height(76.dp),
            maxCharacters = 1,
            characterSize = 72.dp
        )
    }
}

// Lookup order: memory cache, user-installed font, bundled asset, then a cached download.
internal fun loadTypeface(context: Context, fontType: String): Typeface? {
    // A hit here returns at once without taking the download lock.
    typefaceCache[fontType]?.let { return it }
    // A font found in the font store ends the search even if it fails to load, and then the result
    // is null.
    LocalFontStore.resolve(context, fontType)?.let { localFile ->
        val typeface = runCatching { Typeface.createFromFile(localFile) }.getOrNull()
        if (typeface != null) typefaceCache[fontType] = typeface
        return typeface
    }
    bundledFontAssets[fontType]?.let { assetPath ->
        val typeface = runCatching { Typeface.createFromAsset(context.assets, assetPath) }.getOrNull()
        if (typeface != null) typefaceCache[fontType] = typeface
        return typeface
    }
    // A fontType that is not local, bundled or listed gets null, and the text falls back to SERIF.
    val fileName = fontFiles[fontType] ?: return null

    synchronized(fontDownloadLock) {
        // Checked again because another thread may have finished this download while this one
        // waited for the lock.
        typefaceCache[fontType]?.let { return it }
        val fontDir = File(context.cacheDir, "fonts").apply { mkdirs() }
        val fontFile = File(fontDir, "$fontType.ttf")
        // A non-empty file already on disk is reused without any network call; a zero-length file
        // counts as missing.
        if (!fontFile.exists() || fontFile.length() == 0L) {
            val encodedName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString()).replace("+", "%20")
            val request = Request.Builder()
                .url(BuildConfig.API_BASE_URL + "fonts/$encodedName")
                .build()
            try {
                // A non-success status or a missing body returns null before the file is opened
                // for writing.
                fontClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return null
                    val body = response.body ?: return null
                    fontFile.outputStream().use { output -> body.byteStream().copyTo(output) }
                }
            } catch (e: IOException) {
                // Offline or cut short: the font stays unloaded, and a partial file is removed so
                // that the next load downloads it again.
                fontFile.delete()
                return null
            }
        }
        // A file that cannot be parsed yields null and is not cached, so the next call tries
        // again.
        return runCatching { Typeface.createFromFile(fontFile) }
            .getOrNull()
            ?.also { typeface -> typefaceCache[fontType] = typeface }
    }
}
