/*
 * Holds a scheme's id, name and benefit list, which Gson fills from the JSON key benefit.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName

data class Scheme(
    @SerializedName("benefit")
    var benefits: ArrayList<KeyValue>,
    var name: String,
    var id: Int
)
