/*
 * Records one like on a comment: who gave it and when, as a string.
 */
package sk.gov.renrilio.entities.newsfeed

import sk.gov.renrilio.entities.User

data class CommentLike(
    val id: Int,
    val user: User,
    val createdAt: String
)
