/*
 * Holds one employee's personal, identity and contact details, a single place of posting, and
 * nullable lists of the wards, GPUs and blocks assigned to them.
 */
package sk.gov.renrilio.entities

import java.util.ArrayList

/**
 * As a data class, equals, hashCode and copy cover every constructor property, including these
 * mutable lists, so changing a var after using it as a map key breaks lookups.
 */
data class Employee(
    var id: Int?,
    var name: String,
    var permanentAddress: String,
    var guardianName: String,
    var designation: KeyValue,
    var dateOfBirth: String,
    var aadharNumber: String,
    var aadharHash: String?,
    var phoneNumber: String,
    var district: District?,
    var emailId: String,
    var qualification: KeyValue,
    var uniqueId: String,
    var professionalQualification: String,
    var modeOfAppointment: Int,
    var user: User?,
    var department: Int?,
    var block: Block?,
    var gpu: GPU?,
    var ward: Ward?,

    var placeOfPosting: Int?,

    var assignWards: ArrayList<Ward>?,
    var assignedGpus: ArrayList<GPU>?,
    var assignedBlocks: ArrayList<Block>?

)
