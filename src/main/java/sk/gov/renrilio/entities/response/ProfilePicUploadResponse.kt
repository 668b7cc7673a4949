/*
 * Carries fileName rather than filePath, plus a message; both are non-null.
 */
package sk.gov.renrilio.entities.response

data class ProfilePicUploadResponse(
        var fileName: String,
        var message : String,
)
