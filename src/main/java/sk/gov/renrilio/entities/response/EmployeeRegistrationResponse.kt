/*
 * Reports an employee registration as a status flag, a message and an integer uid.
 */
package sk.gov.renrilio.entities.response

data class EmployeeRegistrationResponse(
    var status: Boolean,
    var message: String,
    var uid: Int
)
