/*
 * Gathers one sync result: a status flag, plus lists of profile pictures, document pictures,
 * OfflineFarmer entries held as unsuccessful uploads, LandDetail parcha images and PLI images.
 */
package sk.gov.renrilio.entities.offline

import sk.gov.renrilio.entities.LandDetail
import sk.gov.renrilio.entities.PLI

data class SyncResponse(
    var status: Boolean,
    var profilePics: ArrayList<OfflineProfilePic>,
    var documentPic: ArrayList<OfflineDocumentPic>,
    var unsuccessfulUploads: ArrayList<OfflineFarmer>,
    var parchaImages :ArrayList<LandDetail>,
    var pliImages :ArrayList<PLI>
)
