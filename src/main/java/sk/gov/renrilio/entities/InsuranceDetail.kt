/*
 * Holds one insurance policy record; every field is nullable, so any value may be absent.
 */
package sk.gov.renrilio.entities

data class InsuranceDetail(
    var id: Int?,
    var farmerId: Int?,
    var agencyName: String?,
    var policyNo: String?,
    var date: String?,
    var monthlyPremium: Int?,
    var maturityDate: String?,
    var policyHolderName: String?
)
