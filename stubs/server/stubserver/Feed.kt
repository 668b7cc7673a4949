// Part of the stand-in for the app's backend server (see StubServer.kt): the news feed and messages.
package stubserver

import com.google.gson.JsonObject
import stubserver.StubServer.Companion.now
import stubserver.StubServer.Companion.page
import stubserver.StubServer.Companion.status

/*
 * The news feed (posts with images and video, likes, approval and rejection) and messages
 * between users.
 */

internal fun StubServer.feedRoutes() {
    route("GET", "api/newsfeed") {
        posts.all().filter { it.bool("isActive") == true }.reversed().page(int("page")).map(::postJson)
    }
    route("POST", "api/newsfeed/place") {
        val scope = places.scope(json().takeIf { it.isJsonObject }?.asJsonObject)
        posts.all().filter { it.bool("rejected") != true && inScope(scope, listOfNotNull(places.of(it))) }
            .reversed().page(int("page")).map(::postJson)
    }
    route("POST", "api/newsfeed") {
        val body = obj()
        val text = body.str("post")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "post is required")
        val post = createPost(intOrNull("uid") ?: userId, text, places.of(body))
        json("message" to "Post submitted for approval", "postId" to post.int("id"), "status" to true)
    }
    route("POST", "api/newsfeed/{postId}/like") {
        val post = posts.need(int("postId"))
        val user = users.need(obj().int("uid") ?: userId).value("id")
        val likedBy = post.arr("likedBy")
        val liked = !likedBy.remove(user)
        if (liked) likedBy.add(user)
        status(if (liked) "Liked" else "Like removed", "liked" to liked, "likes" to likedBy.size())
    }
    route("PUT", "api/newsfeed/{postId}/status") {
        val post = posts.need(int("postId"))
        val approved = int("flag") == 1
        post.addProperty("isActive", approved)
        post.add("approvedBy", if (approved) userJson(users.need(int("userId")).int("id")) else null)
        post.addProperty("statusComment", arg("comment"))
        notify(post.int("userId"), if (approved) "Your post has been approved" else "Your post has been withdrawn: ${arg("comment")}")
        status(if (approved) "Post approved" else "Post disapproved")
    }
    route("PUT", "api/newsfeed/{postId}/reject") {
        val post = posts.need(int("postId"))
        post.addProperty("rejected", true)
        post.addProperty("isActive", false)
        post.addProperty("rejectedBy", users.need(int("userId")).int("id"))
        post.addProperty("statusComment", arg("comment"))
        notify(post.int("userId"), "Your post has been rejected: ${arg("comment")}")
        status("Post rejected")
    }
    route("POST", "api/newsfeed/{postId}/images") {
        val post = posts.need(int("postId"))
        post.arr("postImage").add(json("fileName" to upload("image", "posts")))
        status("Image uploaded")
    }
    route("POST", "api/newsfeed/{postId}/video") {
        val post = posts.need(int("postId"))
        post.addProperty("video", upload("video", "posts/videos"))
        status("Video uploaded")
    }

    route("GET", "api/messages/senders/{receiverId}") {
        val receiver = int("receiverId")
        messages.all().filter { it.int("receiverId") == receiver }.reversed().map { m ->
            json("message" to m.str("message"), "senderId" to userJson(m.int("senderId")), "receiverId" to userJson(receiver), "publishedDate" to m.str("dateTime"))
        }
    }
    route("GET", "api/messages") {
        val pair = setOf(int("senderId"), int("receiverId"))
        messages.all().filter { setOf(it.int("senderId"), it.int("receiverId")) == pair }.map(::chatJson)
    }
    route("POST", "api/messages") {
        val sender = users.need(int("senderId"))
        val receiver = users.need(int("receiverId"))
        val text = arg("message")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "message is required")
        val message = messages.save(json("senderId" to sender.int("id"), "receiverId" to receiver.int("id"), "message" to text, "dateTime" to now()))
        notify(receiver.int("id"), "New message from ${sender.str("firstName")}")
        chatJson(message)
    }
}

/** Saves a new post by the user at the place, waiting for approval. */
internal fun StubServer.createPost(userId: Int?, text: String, place: Place?): JsonObject {
    val post = json(
        "userId" to userId, "post" to text, "publishedDate" to now(), "postImage" to emptyList<Any>(),
        "isActive" to false, "likedBy" to emptyList<Any>(), "comment" to emptyList<Any>(),
    )
    places.put(post, place)
    return posts.save(post)
}

/** A post as NewsFeed: author, approver and likes ("likee") as users. */
private fun StubServer.postJson(p: JsonObject): JsonObject = p.copy().apply {
    add("user", userJson(p.int("userId")))
    add("likee", jsonArray(p.arr("likedBy").mapNotNull { id ->
        userJson(id.asInt)?.let { json("user" to it, "firstName" to it.str("firstName"), "profilePicture" to it.value("profilePicture")) }
    }))
}

private fun StubServer.chatJson(m: JsonObject) =
    json("message" to m.str("message"), "senderId" to userJson(m.int("senderId")), "dateTime" to m.str("dateTime"))
