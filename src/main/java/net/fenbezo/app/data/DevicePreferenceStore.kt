/*
 * Reads and writes the left-handed flag and shake sound in one private shared-preferences file,
 * falling back to false and "EGG" when keys are missing.
 */
package net.fenbezo.app.data

import android.content.Context

object DevicePreferenceStore {
    fun load(context: Context): DeviceUiPreferences {
        val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // getString is typed nullable, so the elvis keeps shakeSound non-null.
        return DeviceUiPreferences(
            leftHanded = prefs.getBoolean("left_handed", false),
            shakeSound = prefs.getString("shake_sound", "EGG")
                ?: "EGG",
        )
    }

    fun save(context: Context, value: DeviceUiPreferences) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("left_handed", value.leftHanded)
            .putString("shake_sound", value.shakeSound)
            .apply()
    }

    private const val NAME = "device_ui_preferences"
}
