/*
 * Pairs a user with a designation string; both fields are non-null.
 */
package sk.gov.renrilio.entities

data class Officer(
    var user: User,
    var designation: String
)
