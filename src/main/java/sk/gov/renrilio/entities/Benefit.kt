/*
 * A named benefit with its id, always linked to a non-null Scheme.
 */
package sk.gov.renrilio.entities

data class Benefit(
    var id: Int,
    var name: String,
    var scheme: Scheme
)
