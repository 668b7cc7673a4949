/*
 * Carries a post-creation result: a message, a post id and a status flag.
 */
package sk.gov.renrilio.entities.response

data class CreatePostResponse(
    var message: String,
    var postId: Int,
    var status: Boolean
)
