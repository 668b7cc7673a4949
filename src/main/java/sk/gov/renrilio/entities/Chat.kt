/*
 * One chat message; Gson fills sender from the JSON field senderId, read as a User object.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName

data class Chat(var message: String, @SerializedName("senderId") var sender: User, var dateTime: String)
