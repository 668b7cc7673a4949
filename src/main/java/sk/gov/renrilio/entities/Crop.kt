/*
 * Describes a crop by id and name, plus an integer seedUnit value.
 */
package sk.gov.renrilio.entities

data class Crop(var id: Int, var name: String, var seedUnit: Int)
