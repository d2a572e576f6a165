package net.fenbezo.app.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

@Composable
fun FreeMemberBannerAd(
    visible: Boolean,
    modifier: Modifier = Modifier
) {
    // Hiding drops this composition, so the remembered AdView is destroyed and a later show builds
    // and loads a fresh one.
    if (!visible) return

    val context = LocalContext.current
    BoxWithConstraints(modifier = modifier) {
        // Adaptive banners need at least 320dp of width
        val adWidthDp = maxWidth.value.toInt().coerceAtLeast(320)
        // An ad view takes its size once, so a resize builds a new view with a matching adaptive
        // size and a new ad; the old view leaves composition and is destroyed.
        key(adWidthDp) {
            val adView = remember {
                AdView(context).apply {
                    adUnitId = "ca-app-pub-3940256099942544/9214589741"
                }
            }
            LaunchedEffect(adWidthDp) {
                adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidthDp))
                adView.loadAd(AdRequest.Builder().build())
            }
            // Frees the view when this composable leaves composition.
            DisposableEffect(adView) {
                onDispose { adView.destroy() }
            }
            AndroidView(factory = { adView }, modifier = Modifier.fillMaxWidth())
        }
    }
}
