/*
 * Pairs a product id with its purchase token as one immutable value.
 */
package net.fenbezo.app.data

data class PlayPurchaseRequest(val productId: String, val purchaseToken: String)
