/*
 * Pairs a farmer id with a nullable document id and file path, which Gson reads and writes under
 * the JSON key "fileName".
 */
package sk.gov.renrilio.entities.offline

import com.google.gson.annotations.SerializedName

data class OfflineDocumentPic(
    var farmerId: Int,
    var documentId: Int?,
    @SerializedName("fileName")
    var filePath: String?
)
