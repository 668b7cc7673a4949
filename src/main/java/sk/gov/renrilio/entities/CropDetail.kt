/*
 * Records one farmer's crop entry: seed quantity, inputs, labour, equipment, yield, money and
 * dates, linked to a Crop and a PLI.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Every property is nullable to match JSON that may omit fields; fertilizerDetails,
 * pesticideDetails and productionIncentiveScheme are the JSON names.
 */
data class CropDetail(
    var farmerId: Int?,
    var id: Int?,
    var crop: Crop?,
    var areaShown: String?,
    var seedQuantityInKg: Double?,
    @SerializedName("fertilizerDetails") var fertilizerDetail: ArrayList<FertilizerDetail>?,
    @SerializedName("pesticideDetails") var pesticideDetail: ArrayList<PesticideDetail>?,
    var numberOfLabour: Int?,
    var equipmentUsed: ArrayList<KeyValue>?,
    var yieldInKg: Int?,
    var expenditure: Int?,
    var income: Int?,
    var seedUnit: Int?,
    var showingDate: String?,
    @SerializedName("productionIncentiveScheme") var pli: PLI?,
    var harvestingDate: String?
)
