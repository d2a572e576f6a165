/*
 * Links one comment to its submission and author; only avatarUrl may be null.
 */
package net.fenbezo.app.data

data class PracticeCommentDto(
    val id: Long,
    val submissionId: Long,
    val userId: Long,
    val nickname: String,
    val avatarUrl: String?,
    val membershipLevel: String,
    val content: String,
    val createdAt: String,
)
