/*
 * Holds one gallery work with its text, font and render settings, share slug, view count and
 * author details; only characterStyles and authorAvatarUrl may be null.
 */
package net.fenbezo.app.data

import com.google.gson.annotations.SerializedName

data class GalleryWorkDto(
    val id: Long,
    val title: String,
    val inputText: String,
    val fontType: String,
    val characterStyles: String?,
    val renderMode: String,
    val shareSlug: String,
    @SerializedName("public") val isPublic: Boolean,
    val previewText: String,
    val viewCount: Long,
    val createdAt: String,
    val authorId: Long,
    val authorNickname: String,
    val authorAvatarUrl: String?,
    val authorMembershipLevel: String
)
