/*
 * Pairs an integer id with a name, compared by value on both fields.
 */
package sk.gov.renrilio.entities

data class KeyValue(var id: Int, var name: String)
