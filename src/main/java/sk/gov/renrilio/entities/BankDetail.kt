/*
 * Bank account record tied to a farmer; only id and farmerId can be null.
 */
package sk.gov.renrilio.entities

data class BankDetail(
    var id: Int?,
    var farmerId: Int?,
    var bankName : String,
    var ifscCode : String,
    var accountNo : String,
    var upiId : String,
    var accountHolderName : String,
)
