/*
 * Uploads farmer records that were queued while offline, and runs the whole exchange inside a
 * dialog. Tapping sync reads the queued list from SharedPref as JSON, asks for storage
 * permissions, then posts the list to the server. The reply decides which farmers stay queued and
 * which local image files must follow. Those files are zipped on a background thread into one
 * fixed archive, which is sent as a multipart request with the reply's JSON beside it. The fields
 * syncResponse, farmers and unsuccessfulUploads carry state between these callbacks, so each step
 * relies on the one before it having run.
 */
package sk.gov.renrilio.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.entities.offline.SyncResponse
import sk.gov.renrilio.entities.response.ParchaUploadResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiClient3
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.NetworkUtil

class SyncFragment3 : DialogFragment() {
    lateinit var sync: Button
    lateinit var progressBar: ProgressBar
    lateinit var description: TextView
    lateinit var syncImage: ImageView
    lateinit var close: ImageView
    /**
     * Starts empty. It is replaced from the first sync reply and read by the final status text
     * after the image upload succeeds.
     */
    var unsuccessfulUploads: ArrayList<OfflineFarmer>? = ArrayList()
    /**
     * Holds the last first-stage reply, even when its body was null. The Retry button reuses it to
     * rebuild and resend the archive without posting the farmers again.
     */
    var syncResponse: SyncResponse? = null
    /**
     * Set by createZipFile to the archive path, which is always directory/arms.zip.
     */
    var zipFileName: String? = null
    /**
     * Must be set in onViewCreated before createZipFile runs, because the archive path is built
     * from it.
     */
    lateinit var directory: String
    lateinit var farmers: ArrayList<OfflineFarmer>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if(!NetworkUtil.isInternetAvailable(requireContext()))
            dismiss()
        // The archive holds personal documents, so it is built in the app's own storage.
        directory = requireContext().filesDir.path + "/arms"

        progressBar = view.findViewById(R.id.progressBar)
        description = view.findViewById(R.id.description)
        syncImage = view.findViewById(R.id.syncSuccessful)
        close = view.findViewById(R.id.close)
        sync = view.findViewById(R.id.sync)
        sync.visibility = View.VISIBLE

        close.setOnClickListener {
            dismiss()
        }

        sync.setOnClickListener {
            // Reads the offline queue. A missing key shows the "No data to sync" alert, which
            // dismisses the dialog when OK is tapped.
            var offlineFarmers = SharedPref.getString(requireActivity(), "offlineFarmers")
            if(offlineFarmers != null) {
                description.visibility = View.VISIBLE
                var gson = Gson()
                farmers = gson.fromJson(offlineFarmers, object : TypeToken<ArrayList<OfflineFarmer>>() {}.type)

                for (farmer in farmers) {
                    // Clears ids only on the in-memory copy that is about to be sent. The stored
                    // JSON string in SharedPref is left unchanged.
                    farmer.id = null
                }

                checkPermission(farmers)
            } else {
                showAlert()
            }

        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun checkPermission(offlineFarmers: ArrayList<OfflineFarmer>) {
        // Sync only starts from onPermissionGranted in PermissionList. A denial leaves the queue
        // untouched and the sync button visible, so the user can try again.
        TedPermission.create().setPermissionListener(PermissionList(offlineFarmers))
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .check()
    }

    private fun showAlert() {
        val alert = AlertDialog.Builder(requireContext())
        alert.setMessage("No data to sync")
        alert.setNeutralButton("OK") { dialog, which ->
            dismiss()
        }
        alert.show()
    }

    inner class PermissionList(var offlineFarmers: ArrayList<OfflineFarmer>) : PermissionListener {
        override fun onPermissionGranted() {
            // Sync starts first and the button is then hidden, so the user cannot tap it again
            // while the request is in flight.
            sync(offlineFarmers)
            sync.visibility = View.GONE
        }

        override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
            // Keeps the button visible so the permission request can be repeated.
            sync.visibility = View.VISIBLE
            Toast.makeText(
                requireContext(),
                "Permission Denied\n" + deniedPermissions.toString(),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun sync(offlineFarmers: ArrayList<OfflineFarmer>) {
        // The stored uid is sent as a string alongside the farmer list.
        val uid: Int = SharedPref.getInt(requireContext(), "uid")
        progressBar.visibility = View.VISIBLE
        description.visibility = View.VISIBLE
        description.text = "Synchronizing farmer data..."
        val service = ApiClient.getClient(this.requireActivity()).create(ApiService::class.java)
        val appContext = requireContext().applicationContext
        val call =  service.sync(offlineFarmers, uid.toString())

        call.enqueue(object: Callback<SyncResponse> {
            override fun onFailure(call: Call<SyncResponse>, t: Throwable) {
                // Callbacks can arrive after the dialog is closed. Touching views or
                // requireContext then would fail, so the handler returns early.
                if (!isAdded) return
                progressBar.visibility = View.GONE
                farmers.isEmpty()
                description.text = "Unable to sync... retry again"
                sync.visibility = View.VISIBLE
            }

            override fun onResponse(call: Call<SyncResponse>, response: Response<SyncResponse>) {
                syncResponse = response.body()
                progressBar.visibility = View.GONE
                // A null body also covers non-2xx replies, which are routed to onFailure as an
                // HttpException. The queue is then left as it was.
                if(response.body() != null) {
                    // Only the farmers the server reports as failed are written back as the new
                    // queue. For example, sending 5 and getting 2 back leaves a queue of 2, while
                    // a null or empty list removes the queue.
                    if(response.body()?.unsuccessfulUploads != null && response.body()?.unsuccessfulUploads!!.size > 0) {
                        SharedPref.putString(appContext, "offlineFarmers",
                            Gson().toJson(response.body()?.unsuccessfulUploads))
                    } else {
                        SharedPref.putString(appContext, "offlineFarmers", null)
                    }
                    // The server kept the farmers, so the queue is updated even though the dialog
                    // is closed.
                    if (!isAdded) return

                    farmers = ArrayList()
                    // Kept for the final status text, with a null list replaced by an empty one.
                    unsuccessfulUploads = response.body()?.unsuccessfulUploads ?: ArrayList()
                    prepareAndUploadImages(response.body()!!)
                } else {
                    onFailure(call, HttpException(response))
                }
            }
        })
    }


    private fun prepareAndUploadImages(syncResponse: SyncResponse) {
        // Each image list counts only when it is non-null and non-empty.
        val hasParchaImages = syncResponse.parchaImages != null && syncResponse.parchaImages.size > 0
        val hasDocumentPics = syncResponse.documentPic != null && syncResponse.documentPic.size > 0
        val hasProfilePics = syncResponse.profilePics != null && syncResponse.profilePics.size > 0

        // With no images to send, synchronization ends here, and the text shows how many farmers
        // the server rejected.
        if (!hasParchaImages && !hasDocumentPics && !hasProfilePics) {
            sync.visibility = View.GONE
            description.text = "Synchronization completed with ${syncResponse.unsuccessfulUploads?.size}errors\n Please open app with offline mode to edit and resync again.."
            syncImage.visibility = View.VISIBLE
            return
        }

        progressBar.visibility = View.VISIBLE
        description.visibility = View.VISIBLE
        description.text = "Preparing images for upload..."

        // Zipping reads and writes files, so it runs off the main thread. The result is posted
        // back through activity, and nothing is shown if the fragment has detached.
        Thread {
            val zipFileName = try {
                createZipFile(syncResponse)
            } catch (e: IOException) {
                null
            }
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                progressBar.visibility = View.GONE
                description.visibility = View.GONE
                if (zipFileName != null) uploadZipFile(zipFileName, Gson().toJson(syncResponse))
                else Toast.makeText(requireContext(), "Unable to upload images", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }


    private fun createZipFile(syncResponse: SyncResponse): String {
        val folderName = directory
        val folder = File(folderName)
        if (!folder.exists()) {
            // mkdir creates only the last folder, which is enough because filesDir already exists.
            folder.mkdir()
        }

        zipFileName =  "$folderName/arms.zip"
        val zipFile = File(zipFileName!!)

        // Any earlier archive is removed first, so its entries never mix with those of this sync.
        if (zipFile.exists()) {
            zipFile.delete()
        }

        // Entries are written as document pictures, then profile pictures, then parcha images.
        // Null document and parcha paths are skipped, and use closes the stream even when an entry
        // throws.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFileName!!))).use { out ->
            syncResponse.documentPic?.forEach { docPic ->
                docPic.filePath?.let { filePath ->
                    zipAddFile(filePath, out)
                }
            }

            syncResponse.profilePics?.forEach { profilePic ->
                zipAddFile(profilePic.profilePicPath, out)
            }

            syncResponse.parchaImages?.forEach { parchaDetail ->
                parchaDetail.parchaImage?.let { parchaImage ->
                    zipAddFile(parchaImage, out)
                }
            }
        }
        return zipFileName!!
    }

    /**
     * Copies one file into the open archive in 1024-byte chunks.
     */
    private fun zipAddFile(file: String, out: ZipOutputStream) {
        FileInputStream(file).use { fis ->
            BufferedInputStream(fis).use { bis ->
                val zipEntry = ZipEntry(file.substring(file.lastIndexOf("/")))
                out.putNextEntry(zipEntry)
                bis.copyTo(out, 1024)
            }
        }
    }

    private fun uploadZipFile(zipFileName: String, syncResponse: String) {
        progressBar.visibility = View.VISIBLE
        description.visibility = View.VISIBLE
        description.text = "Uploading images..."
        // Built with ApiClient3, unlike the first stage, which uses ApiClient bound to the
        // activity.
        val service = ApiClient3.getClient().create(ApiService::class.java)
        val file = File(zipFileName)
        val reqFile: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        // The archive goes in the form field "zip", and the first-stage reply follows as a
        // plain-text JSON part.
        val fileUpload = MultipartBody.Part.createFormData("zip", file.name, reqFile)
        val call = service.uploadZipFile(fileUpload, RequestBody.create(MediaType.parse("text/plain"), syncResponse))
        call.enqueue(object: Callback<ParchaUploadResponse> {
            override fun onResponse(
                call: Call<ParchaUploadResponse>,
                response: Response<ParchaUploadResponse>
            ) {
                // Non-2xx replies take the same path as network errors, so the archive is deleted
                // and Retry is offered.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                progressBar.visibility = View.GONE
                // The archive is removed once the server has accepted it.
                File(zipFileName).delete()
                sync.visibility = View.GONE
                description.text = "Synchronization completed with ${unsuccessfulUploads?.size} errors\n Please open app with offline mode to edit and resync again.."
                syncImage.visibility = View.VISIBLE
            }

            override fun onFailure(call: Call<ParchaUploadResponse>, t: Throwable) {
                progressBar.visibility = View.GONE
                // Not left behind with the farmers' documents in it; a retry builds it again.
                File(zipFileName).delete()
                description.visibility = View.VISIBLE
                description.text = "Unable to sync... retry again"
                sync.visibility = View.VISIBLE
                sync.text = "Retry"
                // Replaces the original sync action. Retry only rebuilds and resends the archive
                // from the saved reply, because the farmers were already accepted in the first
                // stage.
                sync.setOnClickListener {
                    progressBar.visibility = View.VISIBLE
                    description.text = "Uploading once again..."
                    this@SyncFragment3.syncResponse?.let { prepareAndUploadImages(it) }
                }
            }
        })
    }

    /**
     * Turns the button into a plain close action.
     */
    private fun setDismiss() {
        sync.text = "Dismiss"
        sync.setOnClickListener {
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }
}
