/*
 * Reports a document upload as a file name plus a message.
 */
package sk.gov.renrilio.entities.response

data class DocumentUploadResponse(
    var fileName: String,
    var message: String
)
