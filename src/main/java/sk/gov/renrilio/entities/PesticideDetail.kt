/*
 * Links an optional id to one pesticide given as a key-value entry.
 */
package sk.gov.renrilio.entities

data class PesticideDetail(
    var id: Int?,
    var pesticide: KeyValue,
)
