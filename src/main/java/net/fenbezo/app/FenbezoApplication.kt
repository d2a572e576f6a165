/*
 * Prepares process-wide state at startup: onCreate initializes the Firebase bridge and builds the
 * repository that activities read, and newImageLoader gives Coil one shared loader that can play
 * animated images.
 */
package net.fenbezo.app

import android.app.Application
import android.os.Build
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import net.fenbezo.app.data.AppRepository
import net.fenbezo.app.data.SecureTokenStore
import net.fenbezo.app.firebase.FirebaseBridge

class FenbezoApplication : Application(), ImageLoaderFactory {
    /**
     * Assigned only in onCreate; reading it before then throws because a lateinit property is
     * still unset.
     */
    lateinit var repository: AppRepository
        private set

    override fun onCreate() {
        super.onCreate()
        FirebaseBridge.initialize(this)
        repository = AppRepository(SecureTokenStore(this), AppRepository.deviceName())
    }

    override fun newImageLoader(): ImageLoader {
        val components = ComponentRegistry.Builder().apply {
            // API 28 and above decode through the platform ImageDecoder; older versions fall back
            // to Coil's GIF decoder.
            if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }.build()
        return ImageLoader.Builder(this).components(components).crossfade(true).build()
    }
}
