/*
 * The defaults match the fallbacks that DevicePreferenceStore.load uses.
 */
package net.fenbezo.app.data

data class DeviceUiPreferences(
    val leftHanded: Boolean = false,
    val shakeSound: String = "EGG",
)
