/*
 * Holds a dealer's address, name and input category as mutable, non-null values.
 */
package sk.gov.renrilio.entities

data class InputDealer(
    var address: String,
    var name: String,
    var inputCategory: InputCategory
)
