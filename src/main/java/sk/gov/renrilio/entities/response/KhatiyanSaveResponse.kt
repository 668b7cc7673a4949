/*
 * Mutable data holder pairing a saved landDetailId with status and message.
 */
package sk.gov.renrilio.entities.response

data class KhatiyanSaveResponse(
        var landDetailId: Int,
        var message : String,
        var status : Boolean,
)
