/*
 * Pairs a per-unit amount, kept as text, with one crop key-value entry.
 */
package sk.gov.renrilio.entities

data class PLIRate(
    var amountPerUnit: String,
    var crop: KeyValue
)
