package net.fenbezo.app.data

/**
 * The server's own words about an action, shown as they are.
 */
data class ActionMessageDto(val message: String)
