/*
 * Pairs an optional id with a fertilizer given as a KeyValue.
 */
package sk.gov.renrilio.entities

data class FertilizerDetail(var id: Int?, var fertilizer: KeyValue)
