/*
 * Holds an id plus a nullable KeyValue document and nullable file name.
 */
package sk.gov.renrilio.entities

data class DocumentDetail(
        var id: Int,
        var document: KeyValue?,
        var fileName: String?
)
