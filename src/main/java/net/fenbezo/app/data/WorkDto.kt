/*
 * Gson model of one work as sent by the server; the fields that are nullable here may be absent or
 * null in the JSON.
 */
package net.fenbezo.app.data

import com.google.gson.annotations.SerializedName

data class WorkDto(
    val id: Long,
    val userId: Long,
    val title: String,
    val inputText: String,
    val fontType: String,
    val characterStyles: String?,
    val renderMode: String,
    @SerializedName("public") val isPublic: Boolean,
    val shareSlug: String,
    val coverImageUrl: String?,
    val viewCount: Long?,
    val authorNickname: String?,
    val authorMembershipLevel: String?,
    val createdAt: String,
    val updatedAt: String
)
