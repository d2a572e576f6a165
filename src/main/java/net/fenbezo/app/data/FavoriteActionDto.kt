package net.fenbezo.app.data

/**
 * favorite is the state after the action.
 */
data class FavoriteActionDto(val message: String, val favorite: Boolean)
