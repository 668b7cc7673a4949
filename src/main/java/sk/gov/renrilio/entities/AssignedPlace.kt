/*
 * Holds one assignment's head-office flag, district, block, GPU, selected ward and ward list.
 */
package sk.gov.renrilio.entities

data class AssignedPlace(
    var isHeadOffice: Boolean,
    var district: District,
    var selectedWard: Ward,
    var block: Block,
    var gpu: GPU,
    var wards: ArrayList<Ward>
)
