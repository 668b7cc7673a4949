/*
 * A GPU with an id, a name and an optional list of its Ward entries.
 */
package sk.gov.renrilio.entities

data class GPU(var id: Int, var name: String, var wards: ArrayList<Ward>?)
