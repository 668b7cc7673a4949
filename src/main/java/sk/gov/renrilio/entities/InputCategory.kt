/*
 * An input category's id and name, both read-only, unlike the var fields of the other entities.
 */
package sk.gov.renrilio.entities

data class InputCategory(val id: Int, val name: String)
