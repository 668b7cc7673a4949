/*
 * Reports a zip upload outcome; syncFailedFarmers is nullable, so null differs from an empty list.
 */
package sk.gov.renrilio.entities.response

import sk.gov.renrilio.entities.offline.OfflineFarmer

data class ZipUploadResponse(
    var status: Boolean,
    var syncFailedFarmers: ArrayList<OfflineFarmer>?,
    var message : String
)
