/*
 * Runs a dialog that sends the farmer records queued on the device to the server, then uploads
 * their images as one zip archive. Tapping sync reads the queue from SharedPref as JSON, asks for
 * storage permission and posts the list. The reply names the farmers that failed, which are
 * written back as the new queue, and lists the images to send. If any image list is non-empty, the
 * files are zipped on an IO thread inside a coroutine scope and posted as a multipart request with
 * the reply re-encoded as JSON, while UploadProgressCallback shows progress. The syncResponse and
 * unsuccessfulUploads fields keep the last reply for retries and the final message, and network
 * callbacks check isAdded before touching the views.
 */
package sk.gov.renrilio.fragments

import android.Manifest
import android.content.Context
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
import androidx.appcompat.app.AlertDialog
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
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

class SyncFragment5 : DialogFragment() {

    private lateinit var progressBar: ProgressBar
    private lateinit var description: TextView
    private lateinit var syncImage: ImageView
    private lateinit var uploadProgressBar: ProgressBar
    private lateinit var progressNumber: TextView
    private lateinit var progressParent: RelativeLayout
    private lateinit var close: ImageView
    private lateinit var sync: Button

    /**
     * Last server reply, set in handleSyncResponse; every upload retry rebuilds the archive from
     * it and does nothing while it is null.
     */
    var syncResponse: SyncResponse? = null
    private var farmers = ArrayList<OfflineFarmer>()
    /**
     * Farmers the server rejected in the last reply; its size is the count shown once the upload
     * succeeds.
     */
    private var unsuccessfulUploads = ArrayList<OfflineFarmer>()
    /**
     * Its own Job is cancelled in onDestroy, so after that a running zip step does not go on to
     * uploadZipFile.
     */
    private val coroutineScope =
        CoroutineScope(Dispatchers.Main + Job())  // Coroutine scope for UI tasks

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The check comes before the views and paths are set, so without internet none of them are
        // initialised.
        if (!NetworkUtil.isInternetAvailable(requireContext())) {
            dismiss() // Dismiss the fragment if there is no internet
            return
        }
        // The archive path is the same for every sync, so each new archive takes the place of the
        // last one.
        directory = requireContext().filesDir.path + "/arms"
        zipFileName = "$directory/arms.zip"
        initViews(view)
        setupListeners()
    }

    private fun initViews(view: View) {
        progressNumber = view.findViewById(R.id.progressNumber)
        progressBar = view.findViewById(R.id.progressBar)
        description = view.findViewById(R.id.description)
        syncImage = view.findViewById(R.id.syncSuccessful)
        progressParent = view.findViewById(R.id.progressParent)
        uploadProgressBar = view.findViewById(R.id.uploadProgressBar)
        close = view.findViewById(R.id.close)
        sync = view.findViewById(R.id.sync)
        sync.visibility = View.VISIBLE
    }

    private fun setupListeners() {
        close.setOnClickListener { dismiss() }
        sync.setOnClickListener { initializeSync() }
    }

    private fun initializeSync() {
        // The queue is a JSON array of farmers stored under offlineFarmers; a null value means
        // nothing is waiting.
        val offlineFarmersJson = SharedPref.getString(requireActivity(), "offlineFarmers")
        if (offlineFarmersJson != null) {
            description.visibility = View.VISIBLE
            val type = object : TypeToken<ArrayList<OfflineFarmer>>() {}.type
            farmers = Gson().fromJson(offlineFarmersJson, type)
            // Each farmer's id is cleared before sending, so the server receives the records
            // without their local ids.
            farmers.forEach { it.id = null }
            checkPermission(farmers)
        }else{
            showAlert("No data to sync")
        }
    }

    /**
     * Storage access is asked for before the sync call because the images are later read from the
     * device's storage and zipped.
     */
    private fun checkPermission(offlineFarmers: ArrayList<OfflineFarmer>) {
        TedPermission.create().setPermissionListener(object : PermissionListener {
            override fun onPermissionGranted() {
                sync(offlineFarmers)
            }

            override fun onPermissionDenied(deniedPermissions: List<String?>?) {
                // The button is shown again so the user can start over after refusing.
                sync.visibility = View.VISIBLE
                Toast.makeText(
                    requireContext(),
                    "Permission Denied\n$deniedPermissions",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }).setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).check()
    }

    private fun sync(offlineFarmers: ArrayList<OfflineFarmer>) {
        progressBar.visibility = View.VISIBLE
        description.visibility = View.VISIBLE
        description.text = "Synchronizing farmer data..."
        sync.visibility = View.GONE
        val uid = SharedPref.getInt(requireContext(), "uid")
        // The application context stays usable after the dialog is detached, when requireContext
        // would throw, so the reply handler can still save the queue.
        val appContext = requireContext().applicationContext
        val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        val syncCall = apiService.sync(offlineFarmers, uid.toString())

        syncCall.enqueue(object : Callback<SyncResponse?> {
            override fun onResponse(
                call: Call<SyncResponse?>,
                response: Response<SyncResponse?>
            ) {
                if (!isAdded) {
                    // The server kept the farmers, so the queue is updated even though the dialog
                    // is closed.
                    response.body()?.let { updateOfflineFarmers(it.unsuccessfulUploads, appContext) }
                    return
                }
                handleSyncResponse(response)
            }

            override fun onFailure(call: Call<SyncResponse?>, t: Throwable) {
                // A failure after the dialog is gone leaves the stored queue untouched, so the
                // same farmers are sent on the next sync.
                if (!isAdded) return
                handleSyncFailure(t)
            }
        })
    }

    private fun handleSyncResponse(response: Response<SyncResponse?>) {
        progressBar.visibility = View.GONE
        val responseData = response.body()
        this.syncResponse = responseData

        responseData?.let {
            // A null list from the server counts as no failures, so the final message reports
            // zero.
            unsuccessfulUploads = it.unsuccessfulUploads ?: ArrayList()
            // Written before any image work, so the queue already holds only the rejected farmers
            // even if the image upload later fails.
            updateOfflineFarmers(it.unsuccessfulUploads)
            prepareAndUploadImages(it)
        } ?: showAlertWithRetry("Sync response is null") { initializeSync() }
    }

    private fun handleSyncFailure(t: Throwable) {
        progressBar.visibility = View.GONE
        showAlertWithRetry("Sync failed: ${t.message}") { initializeSync() }
    }

    private fun updateOfflineFarmers(unsuccessfulUploads: List<OfflineFarmer>?, context: Context = requireContext()) {
        // An empty or null list is stored as null rather than as an empty JSON array; two rejected
        // farmers become a two-element JSON array.
        val unsyncedDataJson =
            if (unsuccessfulUploads.isNullOrEmpty()) null else Gson().toJson(unsuccessfulUploads)
        SharedPref.putString(context, "offlineFarmers", unsyncedDataJson)
    }

    fun prepareAndUploadImages(syncResponse: SyncResponse) {
        // Any one non-empty list is enough: two profile pictures with no parcha or document images
        // still build an archive.
        if (!syncResponse.parchaImages.isNullOrEmpty() ||
            !syncResponse.documentPic.isNullOrEmpty() ||
            !syncResponse.profilePics.isNullOrEmpty()
        ) {
            showPreparingImagesMessage()
            coroutineScope.launch {
                val zipFilePath = withContext(Dispatchers.IO) {
                    createZipFile(syncResponse)
                }
                // Runs back on the main thread; a null path from a failed zip step leads to the
                // alert branch of uploadZipFile.
                uploadZipFile(zipFilePath, Gson().toJson(syncResponse))
            }
        } else {
            // With no images the sync ends here; the count is the number of farmers the server
            // rejected, 0 when it sent no list.
            showSyncCompletionMessage(syncResponse.unsuccessfulUploads?.size ?: 0)
        }
    }

    private fun showPreparingImagesMessage() {
        progressBar.visibility = View.VISIBLE
        description.visibility = View.VISIBLE
        description.text = "Preparing images for upload..."
    }

    suspend fun createZipFile(syncResponse: SyncResponse): String? = withContext(Dispatchers.IO) {
        try {
            // The folder is created if missing, since FileOutputStream does not create parent
            // directories.
            File(directory).mkdirs()
            File(zipFileName).delete()

            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFileName))).use { out ->
                // Add document images
                syncResponse.documentPic?.forEach {
                    it.filePath?.let { filePath -> zipAddFile(filePath, out) }
                }
                // Add profile pictures
                syncResponse.profilePics?.forEach { zipAddFile(it.profilePicPath, out) }
                // Add parcha images
                syncResponse.parchaImages?.forEach {
                    it.parchaImage?.let { parchaImage -> zipAddFile(parchaImage, out) }
                }
            }
            zipFileName
        } catch (e: IOException) {
            withContext(Dispatchers.Main) {
                showAlertWithRetry("Failed to create zip file: ${e.message}") {
                    prepareAndUploadImages(
                        syncResponse
                    )
                }
            }
            null
        }
    }

    private fun zipAddFile(file: String, out: ZipOutputStream) {
        FileInputStream(file).use { fis ->
            BufferedInputStream(fis).use { bis ->
                val zipEntry = ZipEntry(file.substringAfterLast("/"))
                out.putNextEntry(zipEntry)
                // Copies in 1 KB chunks; the entry is closed by the next putNextEntry or by
                // closing the stream.
                bis.copyTo(out, bufferSize = 1024)
            }
        }
    }

    /**
     * Folder under the app's files directory, set in onViewCreated before any sync can start.
     */
    private lateinit var directory: String
    /**
     * A fixed path in the app's own storage, as the archive holds personal documents; it is
     * removed when its upload fails and built again for a retry.
     */
    lateinit var zipFileName: String

    fun uploadZipFile(zipFilePath: String?, syncResponseJson: String?) {
        // Both values must be present to upload; createZipFile returns null after an IOException,
        // which ends in the alert below.
        if (zipFilePath != null && syncResponseJson != null) {
            progressParent.visibility = View.VISIBLE
            description.visibility = View.VISIBLE
            description.text = "Uploading images..."
            val apiService = ApiClient3.getClient().create(ApiService::class.java)
            val file = File(zipFilePath)
            val requestBody = ProgressRequestBody(file, "application/zip", UploadProgressCallback())
            // The archive goes in the form field zip and the reply JSON as a plain-text part of
            // the same request.
            val zipPart = MultipartBody.Part.createFormData("zip", file.name, requestBody)
            val jsonPart = RequestBody.create(MediaType.parse("text/plain"), syncResponseJson)

            val call = apiService.uploadZipFile(zipPart, jsonPart)
            call.enqueue(object : Callback<ParchaUploadResponse?> {
                override fun onResponse(
                    call: Call<ParchaUploadResponse?>,
                    response: Response<ParchaUploadResponse?>
                ) {
                    // If the dialog is gone the result is dropped and the archive stays on disk
                    // until the next zip step deletes it.
                    if (!isAdded) return
                    // Retrofit calls onResponse for every HTTP status, so an error status takes
                    // the failure path.
                    if (response.isSuccessful) handleUploadSuccess(zipFilePath) else handleUploadFailure()
                }

                override fun onFailure(call: Call<ParchaUploadResponse?>, t: Throwable) {
                    if (!isAdded) return
                    handleUploadFailure()
                }
            })
            return
        }
        showAlertWithRetry("Failed to create zip file") {
            // The retry reads the syncResponse field, not this call's arguments, so it rebuilds
            // the archive from the last stored reply.
            syncResponse?.let { prepareAndUploadImages(it) }
        }
    }

    private fun handleUploadSuccess(zipFilePath: String?) {
        progressParent.visibility = View.GONE
        // The archive is removed once it was accepted; a failed upload removes it too.
        File(zipFilePath!!).delete()
        sync.visibility = View.GONE
        // The count comes from the field set in handleSyncResponse, not from the upload result.
        showSyncCompletionMessage(unsuccessfulUploads.size)
        syncImage.visibility = View.VISIBLE
    }

    private fun handleUploadFailure() {
        progressParent.visibility = View.GONE
        // Not left behind with the farmers' documents in it; a retry builds it again.
        File(zipFileName).delete()
        description.visibility = View.VISIBLE
        description.text = "Unable to sync... retry again"
        showAlertWithRetry("Upload failed. Would you like to try again?") {
            progressBar.visibility = View.VISIBLE
            description.text = "Uploading once again..."
            // The archive is rebuilt from the images and sent again.
            syncResponse?.let { prepareAndUploadImages(it) }
        }
    }

    /**
     * An inner class, so it can reach the dialog's views and its syncResponse field; on error it
     * offers the same rebuild-and-upload retry as a failed request.
     */
    inner class UploadProgressCallback : ProgressRequestBody.UploadCallbacks {
        override fun onProgressUpdate(percentage: Int) {
            uploadProgressBar.progress = percentage
            // A report of 42 sets the bar to 42 and the label to "42 %".
            progressNumber.text = "$percentage %"
        }

        override fun onError() {
            showAlertWithRetry("Error occurred during upload. Would you like to try again?") {
                syncResponse?.let { prepareAndUploadImages(it) }
            }
        }

        override fun onFinish() {
            // The bar is set to full whatever percentage was last reported.
            uploadProgressBar.progress = 100
        }
    }

    private fun showSyncCompletionMessage(unsuccessfulUploadsCount: Int) {
        // Three rejected farmers give the "completed with 3 failed uploads" text; zero gives the
        // success text.
        description.text = if (unsuccessfulUploadsCount > 0) {
            "Synchronization completed with $unsuccessfulUploadsCount failed uploads\n... Please open app with offline mode to edit and resync again.."
        } else {
            "Synchronization successful. All farmers data saved successfully."
        }
    }

    private fun showAlert(message: String) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setNeutralButton("OK") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Retry closes the alert before running the action, so the action can open a new alert; Cancel
     * only closes it and leaves the dialog as it is.
     */
    fun showAlertWithRetry(message: String, retryAction: () -> Unit) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("Retry") { dialog, _ ->
                dialog.dismiss()
                retryAction.invoke()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineScope.cancel()  // Cancel coroutines when the fragment is destroyed
    }
}
