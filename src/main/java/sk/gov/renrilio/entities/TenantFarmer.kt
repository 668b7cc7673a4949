package sk.gov.renrilio.entities

/**
 * The tenant who works a parcel on a share basis (man power "Share"); LandDetail carries it.
 */
data class TenantFarmer(
    var name: String? = null,
    var aadharNumber: String? = null,
    var phoneNumber: String? = null,
    var address: String? = null
)
