/*
 * Holds one record tying a farmer and crop detail to a quantity, amount, receipt and status, with
 * every field nullable.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the JSON keys receivedDate, referenceNo and supportingDocument onto date,
 * receiptNumber and receiptImage.
 */
data class PLI(
    val id: Int?,
    val farmer: Farmer?,
    var cropDetailId: Int?,
    var quantity: String?,
    var amount: String?,
    var received: Boolean?,
    var marketingCompany: Int?,
    var farmerId: Int?,
    var status: Int?,
    var remarks: String?,
    var createdBy: User?,
    var updatedBy: User?,
    @SerializedName("receivedDate")
    var date: String?,
    @SerializedName("referenceNo")
    var receiptNumber: String?,
    @SerializedName("supportingDocument")
    var receiptImage: String?
)
