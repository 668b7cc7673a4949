/*
 * Land details for a farmer and a khatiyanNo; Gson reads landDetails from the JSON key
 * farmDetails.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName

data class FarmDetail(@SerializedName("farmDetails") var landDetails: ArrayList<LandDetail>?, var id: Int?, var farmerId: Int?, var khatiyanNo: String)
