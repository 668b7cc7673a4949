/*
 * Holds a notification count, the district, block, GPU and ward, and employees, which Gson reads
 * from the JSON key officers.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName

data class FarmerConfiguration(
    var notificationCount: Int?,
    var district: District,
    var block: Block,
    var gpu: GPU,
    var ward: Ward,
    @SerializedName("officers") var employees: ArrayList<Employee>
)
