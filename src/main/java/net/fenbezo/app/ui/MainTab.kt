/*
 * Defines four tab values: CREATE, GALLERY, WORKS and PROFILE.
 */
package net.fenbezo.app.ui

enum class MainTab {
    CREATE,
    GALLERY,
    WORKS,
    PROFILE
}
