/*
 * Holds a post comment, its author and its likes; the like count and liked flag start at zero and
 * false.
 */
package sk.gov.renrilio.entities.newsfeed

import sk.gov.renrilio.entities.User

data class Comment(
    var id: Int,
    var commentText: String,
    var user: User,
    val likes: List<Like>,
    var likesCount: Int = 0,
    var isLikedByCurrentUser: Boolean = false
)
