/*
 * Holds two integer totals, one registered and one verified.
 */
package sk.gov.renrilio.entities.response

data class CountResponse(
    var registeredCount: Int,
    var verifiedCount: Int
)
