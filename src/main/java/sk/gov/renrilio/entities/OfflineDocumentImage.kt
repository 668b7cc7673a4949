/*
 * Ties an image path to document and farmer ids; key defaults to "file".
 */
package sk.gov.renrilio.entities

data class OfflineDocumentImage(
    var imagePath: String,
    var key: String = "file",
    var documentId: String,
    var farmerId: String
)
