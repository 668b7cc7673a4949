/*
 * Pairs a ward's numeric id with its name.
 */
package sk.gov.renrilio.entities

/**
 * Equality compares both id and name.
 */
data class Ward(
    var id: Int,
    var name: String
)
