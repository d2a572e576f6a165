/*
 * Gathers the user's ad consent through the User Messaging Platform and starts Google Mobile Ads
 * once consent allows ad requests. After each consent step the two observable flags are refreshed
 * from ConsentInformation, and startMobileAds may then run; its own guard means ads are set up
 * only once. Nothing runs for China builds or when ads are not configured.
 */
package net.fenbezo.app.ui

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.ads.AgeRestrictedTreatment
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import net.fenbezo.app.BuildConfig

object AdConsentManager {
    /**
     * Compose state, so UI that reads it recomposes when consent changes; only this object can set
     * it.
     */
    var canRequestAds by mutableStateOf(false)
        private set

    var privacyOptionsRequired by mutableStateOf(false)
        private set

    private var mobileAdsStarted = false

    fun initialize(activity: Activity) {
        if (BuildConfig.IS_CHINA_BUILD || !BuildConfig.isAdConfigured) return

        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        // Sets the flags from consent stored earlier, before the update request returns.
        updateConsentState(consentInformation)

        consentInformation.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(true)
                .build(),
            {
                // The form appears only when it is required; the callback runs after it closes or
                // when no form is needed.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    updateConsentState(consentInformation)
                    if (canRequestAds) startMobileAds(activity)
                }
            },
            {
                // When the update fails, the stored consent state is used instead.
                updateConsentState(consentInformation)
                if (canRequestAds) startMobileAds(activity)
            },
        )

        // Consent stored earlier can start ads at once; the later callbacks then hit the guard in
        // startMobileAds.
        if (consentInformation.canRequestAds()) startMobileAds(activity)
    }

    fun showPrivacyOptions(activity: Activity, onError: (String) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
            if (error != null) onError(error.message)
            val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
            updateConsentState(consentInformation)
        }
    }

    private fun updateConsentState(consentInformation: ConsentInformation) {
        canRequestAds = consentInformation.canRequestAds()
        privacyOptionsRequired = consentInformation.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    private fun startMobileAds(activity: Activity) {
        if (mobileAdsStarted) return
        // The flag is set before setup, so a second path in returns early.
        mobileAdsStarted = true

        val requestConfiguration = RequestConfiguration.Builder()
            .setAgeRestrictedTreatment(AgeRestrictedTreatment.TEEN)
            .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
            .build()

        // The configuration is applied before initialize, so the first ad requests already use it.
        MobileAds.setRequestConfiguration(requestConfiguration)
        MobileAds.initialize(activity.applicationContext) {}
    }
}
