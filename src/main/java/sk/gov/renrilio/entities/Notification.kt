/*
 * Read-only record of one notification: id, text, read flag and date string.
 */
package sk.gov.renrilio.entities

data class Notification(
    val id: Int,
    val text: String,
    val hasRead: Boolean,
    val date: String
)
