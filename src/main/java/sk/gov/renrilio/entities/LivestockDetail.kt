/*
 * Holds one livestock entry for a farmer; every field is nullable.
 */
package sk.gov.renrilio.entities

data class LivestockDetail(
    var farmerId: Int?,
    var id: Int?,
    var number: Int?,
    var livestock: KeyValue?,
    var breed: String?,
)
