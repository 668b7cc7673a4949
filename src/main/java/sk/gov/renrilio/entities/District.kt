/*
 * Holds an id and name with a nullable, mutable ArrayList of Blocks.
 */
package sk.gov.renrilio.entities

import java.util.ArrayList

data class District(
    var id: Int,
    var name: String,
    var blocks: ArrayList<Block>?
)
