/*
 * Holds a message with its date; Gson fills sender and receiver from the senderId and receiverId
 * keys.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName

data class MessageSender(
    var message: String,
    @SerializedName("senderId")
    var sender: User,
    @SerializedName("receiverId")
    var receiver: User,
    var publishedDate: String
)
