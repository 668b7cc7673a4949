/*
 * A named grower group linked to a crop and a district, each a KeyValue.
 */
package sk.gov.renrilio.entities

data class GrowerGroup(var id: Int, var crop: KeyValue, var groupName: String, var district: KeyValue)
