/*
 * Data holder returning an uploaded file's path with a message, both non-null.
 */
package sk.gov.renrilio.entities.response

data class ParchaUploadResponse(
        var filePath: String,
        var message : String,
)
