package net.fenbezo.app.data

/**
 * The web page the app opens in the browser for a membership plan.
 */
data class WebSessionDto(val url: String)
