/*
 * Holds a single non-null farmer code string and no other data.
 */
package sk.gov.renrilio.entities

data class QRScan(
    var farmerCode: String,
)
