/*
 * Holds a block's integer id, its name and a nullable list of GPU entries.
 */
package sk.gov.renrilio.entities

import java.util.ArrayList

data class Block(var id: Int, var name: String, var gpus: ArrayList<GPU>?)
