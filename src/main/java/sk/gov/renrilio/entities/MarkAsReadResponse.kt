/*
 * Wraps a single nullable count, so callers must handle null.
 */
package sk.gov.renrilio.entities

data class MarkAsReadResponse(
    var count: Int?,
)
