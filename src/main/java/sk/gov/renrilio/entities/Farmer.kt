/*
 * Holds one farmer's record for JSON mapping with Gson, nesting bank, land, crop, livestock,
 * benefit, document, insurance and family entries. Three JSON keys differ from the property names:
 * "organic" fills growerGroup, "productionLinkedIncentives" fills plis and "insurance" fills
 * insuranceDetail.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * As a data class, equals, hashCode and copy use every constructor property, so two farmers are
 * equal only when every nested list also matches.
 */
data class Farmer(
    var id: Int?,
    var address: String,
    var guardianName: String,
    var voterId: String,
    var aadharId: String,
    var aadharHash: String,
    var coiId: String,
    var firstName: String,
    var lastName: String,
    var dateOfBirth: String,
    var phoneNumber: String,
    val qualification: Int,
    var bankDetail: BankDetail,
    var profilePicture: String,
    var farmerCode: String,
    var landDetails: ArrayList<LandDetail>,
    var maritalStatus: Int,
    var khatiyanNo: String,
    var user: User,
    var district: District?,
    var block: Block?,
    var ward: Ward?,
    var gpu: GPU?,
    var gender: Int,
    @SerializedName("organic")
    var growerGroup: GrowerGroup?,
    var isVerified :Boolean,
    @SerializedName("productionLinkedIncentives")
    var plis: ArrayList<PLI>?,
    var documentDetails: ArrayList<DocumentDetail>,
    val cropDetails: ArrayList<CropDetail>?,
    val livestockDetails: ArrayList<LivestockDetail>?,
    val benefitReceived: ArrayList<BenefitDetail>?,
    var isPrimaryOccupation: Boolean?,
    @SerializedName("insurance")
    var insuranceDetail: ArrayList<InsuranceDetail>,
    var familyMembers: ArrayList<FamilyDetail>
)
