// Part of the stand-in for the app's backend server (see StubServer.kt): comments on posts and notifications.
package stubserver

import com.google.gson.JsonObject
import stubserver.StubServer.Companion.now
import stubserver.StubServer.Companion.status

/*
 * Comments on news-feed posts (kept on the post as its "comment" list, in the app's Comment shape,
 * with likes as Like objects) and the signed-in user's notifications.
 */

internal fun StubServer.socialRoutes() {
    fun Req.comment(): JsonObject = posts.need(int("postId")).arr("comment").objects().find { it.int("id") == int("commentId") }
        ?: throw HttpError(404, "Comment ${arg("commentId")} not found")

    route("POST", "api/newsfeed/{postId}/comments") {
        val post = posts.need(int("postId"))
        val user = users.need(intOrNull("uid") ?: userId)
        val text = obj().str("commentText")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "commentText is required")
        val comment = json("id" to nestedIds.incrementAndGet(), "commentText" to text, "user" to userJson(user.int("id")), "likes" to emptyList<Any>())
        post.arr("comment").add(comment)
        comment
    }
    route("POST", "api/newsfeed/{postId}/comments/{commentId}/like") {
        val likes = comment().arr("likes")
        val user = userJson(users.need(intOrNull("uid") ?: userId).int("id"))!!
        if (likes.objects().none { it.obj("user")?.int("id") == user.int("id") }) {
            likes.add(json("user" to user, "firstName" to user.str("firstName"), "profilePicture" to user.value("profilePicture")))
        }
        json("id" to nestedIds.incrementAndGet(), "user" to user, "createdAt" to now())
    }
    route("DELETE", "api/newsfeed/{postId}/comments/{commentId}/like") {
        val likes = comment().arr("likes")
        val uid = users.need(intOrNull("uid") ?: userId).int("id")
        likes.objects().filter { it.obj("user")?.int("id") == uid }.forEach { likes.remove(it) }
        status("Like removed")
    }

    route("GET", "api/users/{userId}/notifications") {
        if (int("userId") != userId) throw HttpError(403, "Not your notifications")
        notifications.where("userId", userId).reversed()
    }
    route("PUT", "api/notifications/{id}/read") {
        val notification = notifications.need(int("id"))
        if (notification.int("userId") != userId) throw HttpError(403, "Not your notification")
        notification.addProperty("hasRead", true)
        json("count" to notificationCount(userId))
    }
}
