/*
 * Mutable data holder for a registration result; only trn may be null.
 */
package sk.gov.renrilio.entities.response

data class FarmerRegistrationResponse(
        var status: Boolean,
        var message : String,
        var trn: String?,
        var farmerId : Int
)
