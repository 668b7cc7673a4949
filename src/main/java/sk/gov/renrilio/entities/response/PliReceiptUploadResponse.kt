/*
 * Carries a non-null filePath and message, compared by value as a data class.
 */
package sk.gov.renrilio.entities.response

data class PliReceiptUploadResponse(
        var filePath: String,
        var message : String,
)
