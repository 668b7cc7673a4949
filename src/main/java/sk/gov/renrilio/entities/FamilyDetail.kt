/*
 * One family member of a farmer, with the relation held as a KeyValue.
 */
package sk.gov.renrilio.entities

data class FamilyDetail(
    var farmerId: Int?,
    var id: Int?,
    var name: String?,
    var gender: Int?,
    var dateOfBirth: String?,
    var relation: KeyValue?
)
