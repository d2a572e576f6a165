/*
 * Describes one submission with its author details, image, optional caption, and nested comments.
 */
package net.fenbezo.app.data

data class PracticeSubmissionDto(
    val id: Long,
    val workId: Long,
    val userId: Long,
    val nickname: String,
    val avatarUrl: String?,
    val membershipLevel: String,
    val imageUrl: String,
    val caption: String?,
    val createdAt: String,
    val comments: List<PracticeCommentDto> = emptyList(),
)
