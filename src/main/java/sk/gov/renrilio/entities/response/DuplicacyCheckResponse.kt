/*
 * Carries the status flag and message from a duplicacy check.
 */
package sk.gov.renrilio.entities.response

data class DuplicacyCheckResponse(
    var status: Boolean,
    var message: String
)
