package net.fenbezo.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import net.fenbezo.app.data.WallpaperStore
import net.fenbezo.app.ui.theme.FenbezoTheme

/** The label and icon each tab shows in the bottom bar. */
private val tabLabels = mapOf(
    MainTab.CREATE to "创作",
    MainTab.GALLERY to "广场",
    MainTab.WORKS to "作品",
    MainTab.PROFILE to "我的",
)
private val tabIcons = mapOf(
    MainTab.CREATE to Icons.Default.Create,
    MainTab.GALLERY to Icons.Default.Public,
    MainTab.WORKS to Icons.Default.Collections,
    MainTab.PROFILE to Icons.Default.Person,
)

@Composable
fun FenbezoApp(viewModel: AppViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val wallpaper = remember { mutableStateOf(WallpaperStore.path(context)) }
    val snackbar = remember { SnackbarHostState() }
    // Each message shows once: it is cleared as soon as the snackbar takes it, and a newer one
    // replaces the one on screen.
    LaunchedEffect(viewModel) {
        viewModel.state.map { it.message }.filterNotNull().collect { message ->
            viewModel.clearMessage()
            launch {
                snackbar.currentSnackbarData?.dismiss()
                snackbar.showSnackbar(message)
            }
        }
    }
    // After every sign-in or restore: settings, lists, and a newer version if there is one.
    LaunchedEffect(state.user?.id) {
        if (state.user != null) viewModel.loadAccount(context.packageName)
    }
    FenbezoTheme(state.settings?.selectedTheme ?: "classic-light") {
        CompositionLocalProvider(LocalAppWallpaper provides wallpaper.value) {
            Scaffold(
                containerColor = Color.Transparent,
                snackbarHost = { SnackbarHost(snackbar) },
                bottomBar = {
                    if (state.user != null) {
                        NavigationBar {
                            MainTab.entries.forEach { tab ->
                                NavigationBarItem(
                                    selected = state.selectedTab == tab,
                                    onClick = { viewModel.selectTab(tab) },
                                    icon = { Icon(tabIcons.getValue(tab), null) },
                                    label = { Text(tabLabels.getValue(tab)) },
                                )
                            }
                        }
                    }
                },
            ) { padding ->
                Box(Modifier.fillMaxSize()) {
                    AppWallpaperBackground(Modifier.fillMaxSize())
                    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                        when {
                            state.booting -> CircularProgressIndicator()
                            state.user == null -> SignInScreen(state, viewModel)
                            state.detail != null -> WorkDetailScreen(state.detail!!, viewModel)
                            state.selectedTab == MainTab.CREATE -> CreateTab(state, viewModel)
                            state.selectedTab == MainTab.GALLERY -> GalleryTab(state, viewModel)
                            state.selectedTab == MainTab.WORKS -> WorksTab(state, viewModel)
                            else -> ProfileTab(state, viewModel) { wallpaper.value = WallpaperStore.path(context) }
                        }
                    }
                }
            }
            state.updateOffer?.let { UpdateDialog(it, state.updateDownloadProgress, viewModel) }
        }
    }
}
