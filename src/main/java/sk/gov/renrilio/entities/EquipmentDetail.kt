/*
 * Pairs an equipment key-value with its number and purchase source.
 */
package sk.gov.renrilio.entities

data class EquipmentDetail(
    var id: Int,
    var number: Int,
    var purchasedFrom: Int,
    var Equipment: KeyValue
)
