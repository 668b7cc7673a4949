/*
 * Holds one like, keeping the liker's first name and picture beside the user.
 */
package sk.gov.renrilio.entities.newsfeed

import sk.gov.renrilio.entities.User

data class Like(var user: User, var firstName:String, var profilePicture:String)
