/*
 * Holds a required MembershipDto together with a non-null message string.
 */
package net.fenbezo.app.data

data class PlayPurchaseResponse(val membership: MembershipDto, val message: String)
