/*
 * Pushes the offline farmer queue to a server and then uploads the pictures the server asks for.
 * Tapping sync reads the queued farmers as JSON, clears their ids, asks for storage permissions,
 * and only then posts the list together with the user's uid. The reply decides what happens next:
 * its failed records become the new queue, and its document, profile and parcha paths are zipped
 * on a worker thread into app-private storage. The archive is then sent as multipart with the
 * reply JSON beside it, and upload progress is shown. The views are bound in onViewCreated and
 * must exist before any callback runs; syncResponse and unsuccessfulUploads carry state from the
 * sync step to the upload and retry steps.
 */
package sk.gov.renrilio.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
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
import sk.gov.renrilio.util.ProgressRequestBody

/**
 * The lateinit views and paths are assigned only in onViewCreated, so every other method relies on
 * that having run first.
 */
class SyncFragment4 : DialogFragment() {

    lateinit var progressParent: RelativeLayout
    lateinit var progressBar: ProgressBar
    lateinit var progressNumber: TextView
    lateinit var description: TextView
    lateinit var syncImage: ImageView
    lateinit var close: ImageView
    lateinit var sync: Button
    lateinit var uploadProgressBar: ProgressBar
    /**
     * Filled from the queued JSON when sync is tapped, and replaced with an empty list once the
     * server returns a body.
     */
    lateinit var farmers: ArrayList<OfflineFarmer>
    /**
     * Holds the last reply body, even a null one, so that the retry button can rebuild and resend
     * the archive without repeating the farmer sync.
     */
    var syncResponse: SyncResponse? = null
    /**
     * Starts as an empty list and is overwritten with the server's list, which may be null; the
     * final success message treats both null and empty as full success.
     */
    var unsuccessfulUploads: ArrayList<OfflineFarmer>? = ArrayList()
    lateinit var directory: String
    lateinit var zipFileName: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    @SuppressLint("SetTextI18n")
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // dismiss() does not return from this method, so the views below are still bound even when
        // there is no connection.
        if (!NetworkUtil.isInternetAvailable(requireContext())) dismiss()
        // The archive holds personal documents, so it is built in the app's own storage.
        directory = requireContext().filesDir.path + "/arms"
        // Every sync writes the same fixed path, for example <filesDir>/arms/arms.zip, so a new
        // run replaces the previous archive.
        zipFileName = "$directory/arms.zip"
        progressNumber = view.findViewById(R.id.progressNumber)
        progressBar = view.findViewById(R.id.progressBar)
        description = view.findViewById(R.id.description)
        syncImage = view.findViewById(R.id.syncSuccessful)
        progressParent = view.findViewById(R.id.progressParent)
        uploadProgressBar = view.findViewById(R.id.uploadProgressBar)
        close = view.findViewById(R.id.close)
        sync = view.findViewById(R.id.sync)
        sync.visibility = View.VISIBLE

        close.setOnClickListener {
            dismiss()
        }

        sync.setOnClickListener {
            // The queue is a JSON string stored under "offlineFarmers"; when it is absent, the
            // alert is shown instead.
            val offlineFarmersJson = SharedPref.getString(requireActivity(), "offlineFarmers")
            if (null != offlineFarmersJson) {
                description.visibility = View.VISIBLE
                // The TypeToken keeps the generic element type, which erasure would otherwise hide
                // from Gson, so each element comes back as an OfflineFarmer.
                val itemType = object : TypeToken<ArrayList<OfflineFarmer>>() {}.type
                farmers = Gson().fromJson(
                    offlineFarmersJson,
                    itemType
                )
                for (farmer in farmers) {
                    farmer.id = null
                }
                // The upload does not start here; it starts only from the permission listener once
                // access is granted.
                checkPermission(farmers)
            } else showAlert()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    private fun checkPermission(offlineFarmers: ArrayList<OfflineFarmer>) {
        // On grant, PermissionList.onPermissionGranted starts the sync; on denial, a toast lists
        // the refused permissions and the button stays visible.
        TedPermission.create()
            .setPermissionListener(PermissionList(offlineFarmers))
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .check()
    }

    private fun showAlert() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage("No data to sync")
        // OK closes both the alert and this dialog.
        builder.setNeutralButton("OK") { dialogInterface: DialogInterface, i: Int ->
            dismiss()
        }
        builder.show()
    }

    /**
     * Carries the parsed list through the permission request so the grant callback can send it.
     */
    inner class PermissionList(var offlineFarmers: ArrayList<OfflineFarmer>) : PermissionListener {
        override fun onPermissionGranted() {
            sync(offlineFarmers)
            // The button is hidden once the request is enqueued, so it cannot be tapped again
            // while the sync is in flight.
            sync.visibility = View.GONE
        }

        override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
            sync.visibility = View.VISIBLE
            Toast.makeText(
                requireContext(),
                "Permission Denied\n$deniedPermissions",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun sync(
        offlineFarmers: ArrayList<OfflineFarmer>
    ) {
        // The uid is read from SharedPref and sent as a string next to the farmer list.
        val uid = SharedPref.getInt(requireContext(), "uid")

        progressBar.visibility = View.VISIBLE
        description.visibility = View.VISIBLE
        description.text = "Synchronizing farmer data..."
        val apiService =
            ApiClient.getClient(requireActivity()).create(ApiService::class.java)

        // The application context is captured before enqueueing because requireContext() throws
        // once the fragment is detached, and the queue must still be written then.
        val appContext = requireContext().applicationContext
        val call: Call<SyncResponse> = apiService.sync(
            offlineFarmers, uid.toString()
        )
        call.enqueue(object : Callback<SyncResponse> {
            override fun onResponse(
                call: Call<SyncResponse>,
                response: retrofit2.Response<SyncResponse>
            ) {
                syncResponse = response.body()
                progressBar.visibility = View.GONE
                // A reply without a body goes through onFailure with an HttpException, so it gets
                // the same retry screen as a network error.
                if (response.body() != null) {
                    val failedUploads = response.body()?.unsuccessfulUploads
                    // Remembered so the final message can report the failed uploads
                    unsuccessfulUploads = failedUploads
                    val context = appContext
                    // A non-empty failed list becomes the new queue; for example, with 5 sent and
                    // 2 failed, the next sync resends only those 2. Otherwise null is stored under
                    // the key.
                    if (failedUploads != null && failedUploads.size > 0) {
                        val failedUploadJson = Gson().toJson(failedUploads)
                        SharedPref.putString(context, "offlineFarmers", failedUploadJson)
                    } else SharedPref.putString(context, "offlineFarmers", null)
                    // The server kept the farmers, so the queue is updated even though the dialog
                    // is closed.
                    if (!isAdded) return
                    farmers = arrayListOf()

                    prepareAndUploadImages(response.body()!!)
                } else onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<SyncResponse>, t: Throwable) {
                // The views belong to a dialog that may already be gone, so the UI is updated only
                // while the fragment is added; the queue is left unchanged, so a retry resends
                // everything.
                if (!isAdded) return
                progressBar.visibility = View.GONE
                farmers.isEmpty()
                description.text = "Unable to sync... retry again"
                sync.visibility = View.VISIBLE
            }
        })
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun prepareAndUploadImages(syncResponse: SyncResponse) {
        // Each picture list counts only when it is non-null and has at least one entry.
        val isParchaImages =syncResponse.parchaImages !=null && syncResponse.parchaImages.size > 0
        val isDocumentPics =syncResponse.documentPic !=null && syncResponse.documentPic.size > 0
        val isProfilePics = syncResponse.profilePics != null && syncResponse.profilePics.size > 0
        // When there is nothing to upload, the run ends here; the count comes from the reply and
        // prints as "null" when that list is absent.
        if (!isParchaImages && !isDocumentPics && !isProfilePics) {
            sync.visibility = View.GONE
            description.text =
                "Synchronization completed with ${syncResponse.unsuccessfulUploads?.size}" +
                        "errors\n Please open app with offline mode to edit and resync again.."
            syncImage.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.VISIBLE
            description.visibility = View.VISIBLE
            description.text = "Preparing images for upload..."
            // Reading every image and compressing it happens off the main thread, and the result
            // is posted back through runOnUiThread.
            Thread {
                val zipFile = try {
                    createZipFile(syncResponse)
                } catch (e: IOException) {
                    // Only IOException becomes null and then a toast; in that case no retry button
                    // is offered.
                    null
                }
                // If the activity is gone, the block is skipped; isAdded is checked again because
                // detaching can happen between posting and running.
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    progressBar.visibility = View.GONE
                    description.visibility = View.GONE
                    if (zipFile != null) uploadZipFile(zipFile, Gson().toJson(syncResponse))
                    else Toast.makeText(requireContext(), "Unable to upload images", Toast.LENGTH_SHORT).show()
                }
            }.start()
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun createZipFile(
        syncResponse: SyncResponse
    ): String {
        // mkdir creates only the last folder, which is enough because filesDir already exists.
        val directoryFile = File(directory)
        if (!directoryFile.exists()) directoryFile.mkdir()
        val file = File(zipFileName)
        // The old archive is removed so that entries from a previous run never carry over.
        if (file.exists()) file.delete()
        ZipOutputStream(
            BufferedOutputStream(
                FileOutputStream(zipFileName)
            )
        ).use { out ->
            syncResponse.documentPic?.forEach { offlineDocumentPic ->
                offlineDocumentPic.filePath?.let { zipAddFile(it, out) }
            }
            syncResponse.profilePics?.forEach { offlineProfilePic ->
                zipAddFile(offlineProfilePic.profilePicPath, out)
            }
            syncResponse.parchaImages?.forEach {
                it.parchaImage?.let { parchaImage -> zipAddFile(parchaImage, out) }
            }
        }
        return zipFileName
    }

    private fun zipAddFile(
        file: String,
        out: ZipOutputStream
    ) {
        FileInputStream(file).use { fi ->
            BufferedInputStream(fi).use { origin ->
                val entry = ZipEntry(file.substring(file.lastIndexOf("/")))
                out.putNextEntry(entry)
                // The entry is closed by the next putNextEntry call or by closing out.
                origin.copyTo(out, 1024)
            }
        }
    }


    /**
     * The parameter zipFileName shadows the field of the same name, but both hold the same path.
     */
    private fun uploadZipFile(zipFileName: String, syncResponseJson: String) {
        progressParent.visibility = View.VISIBLE
        description.visibility = View.VISIBLE
        description.text = "Uploading images..."
        val apiService =
            ApiClient3.getClient().create(ApiService::class.java)
        val file = File(zipFileName)
        // ProgressRequestBody reports to UploadProgressCallback as the file body is written.
        val requestBody = ProgressRequestBody(file, "application/zip", UploadProgressCallback())
        // The archive is sent in the multipart part named "zip" under its file name, arms.zip.
        val fileToUpload = MultipartBody.Part.createFormData("zip", file.name, requestBody)
        val call: Call<ParchaUploadResponse> = apiService.uploadZipFile(
            fileToUpload,
            RequestBody.create(MediaType.parse("text/plain"), syncResponseJson)
        )
        call.enqueue(object : Callback<ParchaUploadResponse> {
            override fun onResponse(
                call: Call<ParchaUploadResponse>,
                response: retrofit2.Response<ParchaUploadResponse>
            ) {
                // A non-2xx status takes the same path as a network failure.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                progressParent.visibility = View.GONE
                File(zipFileName).delete()
                sync.visibility = View.GONE
                // For example, with 2 failed records the text reads "Synchronization completed
                // with 2 failed uploads".
                if (null != unsuccessfulUploads) {
                    if (unsuccessfulUploads?.size!! > 0) {
                        description.text = "Synchronization completed with ${unsuccessfulUploads?.size}" +
                                " failed uploads\n... Please open app with offline mode to edit and resync again.."
                    } else description.text = "Synchronization successful. All farmers data saved successfully."
                } else description.text = "Synchronization successful. All farmers data saved successfully."
                syncImage.visibility = View.VISIBLE
            }

            override fun onFailure(call: Call<ParchaUploadResponse>, t: Throwable) {
                progressParent.visibility = View.GONE
                // Not left behind with the farmers' documents in it; a retry builds it again.
                File(zipFileName).delete()
                description.visibility = View.VISIBLE
                description.text = "Unable to sync... retry again"
                sync.visibility = View.VISIBLE
                sync.text = "Retry"
                // The retry listener replaces the original one, so a retry rebuilds the archive
                // from the stored reply and never resends the farmers; if that reply is null, only
                // the spinner and text change.
                sync.setOnClickListener {
                    progressBar.visibility = View.VISIBLE
                    description.text = "Uploading once again..."
                    syncResponse?.let { prepareAndUploadImages(it) }
                }

            }
        })
    }

    /**
     * A reported percentage of 42 moves the bar and shows "42 %".
     */
    inner class UploadProgressCallback : ProgressRequestBody.UploadCallbacks {
        override fun onProgressUpdate(percentage: Int) {
            uploadProgressBar.progress = percentage
            progressNumber.text = "$percentage %"
        }

        override fun onFinish() {
            // The bar is set to 100 on finish, whatever percentage was reported last.
            uploadProgressBar.progress = 100
        }

        override fun onError() {

        }
    }

    /**
     * Turns the action button into a plain close button.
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
