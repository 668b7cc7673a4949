/*
 * Holds a single non-null boolean status flag and no other data.
 */
package sk.gov.renrilio.entities

data class ServerResponse(
    var status: Boolean
)
