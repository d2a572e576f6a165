package net.fenbezo.app.data

/**
 * One comment's text on a practice submission.
 */
data class CreatePracticeCommentRequest(val content: String)
