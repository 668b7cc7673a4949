/*
 * Carries the status flag and message from a TRN check.
 */
package sk.gov.renrilio.entities.response

data class CheckTrnResponse(
    var status: Boolean,
    var message: String
)
