package sk.gov.renrilio.entities

/**
 * Every field is nullable, so callers must handle any of them being absent.
 */
data class AssignedPlace2(
    var employeeId:Int?,
    var isHeadOffice: Boolean?,
    var district: District?,
    var districts: List<District>? = null,
    var blocks: ArrayList<Block>?,
    var gpus: ArrayList<GPU>?,
    var wards: ArrayList<Ward>?,
    var notificationCount: Int? = null,
    var role: String?,
    // AssignedPlace's single places, kept so that the stored "assignedPlace" reads as AssignedPlace too.
    var block: Block? = null,
    var gpu: GPU? = null,
    var selectedWard: Ward? = null
)
