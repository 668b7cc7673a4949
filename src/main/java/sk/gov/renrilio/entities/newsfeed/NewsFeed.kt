/*
 * Holds one feed post with its author, text, images, video, likes, approver and comments.
 */
package sk.gov.renrilio.entities.newsfeed

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import sk.gov.renrilio.entities.User

/**
 * Gson maps likes to the JSON key likee and comments to comment; approvedBy may be null.
 */
data class NewsFeed(var id:Int, var user: User, var post:String, var publishedDate:String, var postImage: ArrayList<PostImage>,var isActive: Boolean, var video:String,
                    @SerializedName("likee")
                    var likes: ArrayList<Like>,
                    @SerializedName("approvedBy")
                    var approvedBy: User?,
                    @SerializedName("comment")
                    var comments: ArrayList<Comment>)
