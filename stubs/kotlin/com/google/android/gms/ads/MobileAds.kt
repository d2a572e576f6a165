// STAND-IN for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves. Ad
// services are not rebuilt: these classes hold the members the app calls, load no ad and show
// nothing, so the app's ad code compiles and runs.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

enum class AgeRestrictedTreatment { TEEN }

class RequestConfiguration private constructor() {
    class Builder {
        /**
         * The setters ignore their value and build() keeps none; the real configuration carries
         * these settings.
         */
        fun setAgeRestrictedTreatment(treatment: AgeRestrictedTreatment) = this
        fun setMaxAdContentRating(rating: String) = this
        fun build() = RequestConfiguration()
    }

    companion object {
        const val MAX_AD_CONTENT_RATING_G = "G"
    }
}

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    var requestConfiguration: RequestConfiguration? = null
        private set

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    /** Nothing to start: the listener is told at once. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Height is fixed at 50, while the real method derives it from the screen.
         */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, 50)
    }
}

/** An empty view where the banner would be; loadAd requests nothing. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {}

    fun destroy() {}
}
