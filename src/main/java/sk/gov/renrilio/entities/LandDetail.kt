/*
 * Holds one land parcel record: identifiers, location, soil health, tenant, area and
 * administrative codes, with every field nullable.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName

/**
 * When Gson maps this class, totalLandInAcre uses the JSON key farmSizeInAcres and parchaImage
 * uses parcha; other fields keep their property names.
 */
data class LandDetail(
    var id: Int?,
    var landDetailId: Int?,
    var parchaNo: String?,
    var khasraNo: String?,
    @SerializedName("farmSizeInAcres") var totalLandInAcre: Double?,
    var cultivationType: Int?,
    var latitude: Double?,
    var longitude: Double?,
    var landType: Int?,
    var manPower: Int?,
    var farmerId: Int?,
    var soilHealth: SoilHealth?,
    var tenantFarmer: TenantFarmer?,
    var netAreaCultivated: String?,
    var district: Int?,
    var block: Int?,
    var gpu: Int?,
    var ward: Int?,
    @SerializedName("parcha") var parchaImage: String?
)
