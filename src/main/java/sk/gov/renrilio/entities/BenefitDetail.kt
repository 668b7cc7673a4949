/*
 * A benefit quantity recorded for a farmer; Gson fills date from the JSON key receivedOn, and
 * every field may be null.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName

data class BenefitDetail(
    var scheme: Scheme?,
    var id:Int?,
    var benefit:Benefit?,
    var quantity:String?,
    @SerializedName("receivedOn")
    var date:String?,
    var farmerId: Int?
)
