/*
 * Links a user id to the path of that user's profile picture.
 */
package sk.gov.renrilio.entities.offline

data class OfflineProfilePic(
    var userId: Int,
    var profilePicPath: String
)
