/*
 * Mirrors the server's farmer record so that one JSON form works for both. The SerializedName
 * annotations give growerGroup, plis and insuranceDetail the server's names "organic",
 * "productionLinkedIncentives" and "insurance". All lists start empty rather than null, so screens
 * can add to them at once. The companion's offlineFarmer is the one farmer being edited offline,
 * shared by every screen of that flow.
 */
package sk.gov.renrilio.entities.offline

import com.google.gson.annotations.SerializedName
import sk.gov.renrilio.entities.BankDetail
import sk.gov.renrilio.entities.BenefitDetail
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.CropDetail
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.DocumentDetail
import sk.gov.renrilio.entities.FamilyDetail
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.GrowerGroup
import sk.gov.renrilio.entities.InsuranceDetail
import sk.gov.renrilio.entities.LandDetail
import sk.gov.renrilio.entities.LivestockDetail
import sk.gov.renrilio.entities.PLI
import sk.gov.renrilio.entities.User
import sk.gov.renrilio.entities.Ward

/**
 * A farmer kept on the device while offline. It has Farmer's fields and JSON names, so the same
 * JSON reads as a Farmer, plus the error a failed sync reports. The tab fragments edit the lists
 * of offlineFarmer in place; OfflineActivity saves it when FarmDetailActivity closes.
 */
class OfflineFarmer(
    var id: Int? = null,
    var address: String? = null,
    var guardianName: String? = null,
    var voterId: String? = null,
    var aadharId: String? = null,
    var aadharHash: String? = null,
    var coiId: String? = null,
    var firstName: String = "",
    var lastName: String = "",
    var dateOfBirth: String? = null,
    var phoneNumber: String = "",
    var qualification: Int = 0,
    var bankDetail: BankDetail? = null,
    var profilePicture: String? = null,
    var farmerCode: String? = null,
    var landDetails: ArrayList<LandDetail> = ArrayList(),
    var maritalStatus: Int = 0,
    var khatiyanNo: String? = null,
    var user: User? = null,
    var district: District? = null,
    var block: Block? = null,
    var ward: Ward? = null,
    var gpu: GPU? = null,
    var gender: Int = 0,
    @SerializedName("organic")
    var growerGroup: GrowerGroup? = null,
    var isVerified: Boolean = false,
    @SerializedName("productionLinkedIncentives")
    var plis: ArrayList<PLI> = ArrayList(),
    var documentDetails: ArrayList<DocumentDetail> = ArrayList(),
    var cropDetails: ArrayList<CropDetail> = ArrayList(),
    var livestockDetails: ArrayList<LivestockDetail> = ArrayList(),
    var benefitReceived: ArrayList<BenefitDetail> = ArrayList(),
    var isPrimaryOccupation: Boolean? = null,
    @SerializedName("insurance")
    var insuranceDetail: ArrayList<InsuranceDetail> = ArrayList(),
    private var familyMembers: ArrayList<FamilyDetail> = ArrayList(),
    var error: String? = null
) {
    // Returns the held list itself rather than a copy, so edits made through it change this
    // farmer.
    fun getFamilyMembers(): ArrayList<FamilyDetail>? = familyMembers

    // Replaces the whole list; later edits to the old list no longer reach this farmer.
    fun setFamilyMembers(members: ArrayList<FamilyDetail>) {
        familyMembers = members
    }

    companion object {
        /**
         * Reading it before its first assignment throws UninitializedPropertyAccessException. Each
         * new assignment replaces the previous farmer for every reader.
         */
        lateinit var offlineFarmer: OfflineFarmer
    }
}
