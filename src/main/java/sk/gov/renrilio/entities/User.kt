/*
 * Holds a user's identity, contact details and role names.
 */
package sk.gov.renrilio.entities

/**
 * Only phone may be null.
 */
data class User(
    var id: Int,
    var firstName: String,
    var profilePicture: String,
    var phone: String?,
    var roles: ArrayList<String>
)
