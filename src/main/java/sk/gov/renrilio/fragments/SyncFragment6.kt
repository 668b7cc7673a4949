/*
 * Uploads farmer records that were queued while offline, as one JSON file plus a zip of their
 * images, from a dialog. When the view is created, the dialog closes at once if there is no
 * network; otherwise it binds its views and creates a private "arms" folder. Tapping sync reads
 * the queued list from shared preferences, writes it to farmers_data.json, zips each farmer's
 * image files into arms.zip, and sends both as multipart parts along with the stored uid. An inner
 * callback drives the progress bar from the zip upload. The server's reply then replaces the
 * stored queue with the farmers it reports as failed, or clears the queue.
 */
package sk.gov.renrilio.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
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
import sk.gov.renrilio.entities.response.ZipUploadResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.NetworkUtil
import sk.gov.renrilio.util.ProgressRequestBody

class SyncFragment6 : DialogFragment() {

    /**
     * Holds the absolute path of arms/arms.zip, set by setupInternalStorage; createZipFile deletes
     * and rewrites this file on every run.
     */
    private lateinit var zipFileName: String
    private lateinit var progressBar: ProgressBar
    private lateinit var close: ImageView
    private lateinit var description: TextView
    private lateinit var progressParent: RelativeLayout
    private lateinit var progressNumber: TextView
    private lateinit var syncButton: Button
    private lateinit var uploadProgressBar: ProgressBar
    private lateinit var syncImage: ImageView
    private lateinit var directory: File

    /**
     * Replaced as a whole on each prepareUpload from the stored JSON, so it always mirrors the
     * queue as it was when that run started.
     */
    private var farmers: ArrayList<OfflineFarmer> = ArrayList()
    /**
     * Launches on the main thread so views can be touched directly; the Job lets onDestroy cancel
     * all launched work in one call.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * ProgressRequestBody reports progress for the zip part here; onError offers a retry that
     * repeats the whole prepare, zip and upload run.
     */
    inner class UploadProgressCallback : ProgressRequestBody.UploadCallbacks {
        override fun onProgressUpdate(percentage: Int) {
            uploadProgressBar.progress = percentage
            // A report of 42 shows "42 %" next to the bar.
            progressNumber.text = "$percentage %"
        }

        override fun onError() {
            showAlertWithRetry("Error occurred during upload. Would you like to retry?") { prepareUpload() }
        }

        override fun onFinish() {
            uploadProgressBar.progress = 100
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Checked before any view is bound; dismissing here returns early, so no other method runs
        // against the uninitialised lateinit views.
        if (!NetworkUtil.isInternetAvailable(requireContext())) {
            dismiss()
            return
        }
        initViews(view)
        setupListeners()
        setupInternalStorage()
    }

    private fun initViews(view: View) {
        progressParent = view.findViewById(R.id.progressParent)
        progressNumber = view.findViewById(R.id.progressNumber)
        syncButton = view.findViewById(R.id.sync)
        progressBar = view.findViewById(R.id.progressBar)
        description = view.findViewById(R.id.description)
        close = view.findViewById(R.id.close)
        uploadProgressBar = view.findViewById(R.id.uploadProgressBar)
        syncImage = view.findViewById(R.id.syncSuccessful)
        syncButton.visibility = View.VISIBLE
    }

    private fun setupListeners() {
        close.setOnClickListener { dismiss() }
        syncButton.setOnClickListener { prepareUpload() }
    }

    private fun setupInternalStorage() {
        // Files are kept under the app's private filesDir.
        directory = File(requireContext().filesDir, "arms")
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // Uses a fixed name, so each run overwrites the previous archive instead of adding
        // another.
        zipFileName = File(directory, "arms.zip").absolutePath
    }

    private fun prepareUpload() {
        // The "offlineFarmers" key holds a JSON array of queued farmers; a null here means nothing
        // is waiting to be synced.
        val offlineFarmersJson = SharedPref.getString(requireActivity(), "offlineFarmers")
        if (offlineFarmersJson != null) {
            description.visibility = View.VISIBLE
            // Hidden until this run fails, so a second tap cannot start another run beside it.
            syncButton.visibility = View.GONE
            val gson = Gson()
            // The TypeToken keeps the generic element type, so Gson builds OfflineFarmer objects
            // rather than plain maps.
            farmers = gson.fromJson(offlineFarmersJson, object : TypeToken<ArrayList<OfflineFarmer>>() {}.type)
            // The steps run in order: JSON file, zip, upload. An exception from the first two
            // lands in the catch, which brings back the sync button and offers a retry. Errors
            // from the upload itself arrive through the Retrofit callback instead.
            coroutineScope.launch {
                try {
                    val jsonFile = generateAndSaveJsonFile(farmers)
                    val zipFile = createZipFile(farmers)
                    uploadZipAndJsonFile(zipFile, jsonFile.absolutePath)
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        syncButton.visibility = View.VISIBLE
                        showAlertWithRetry("Error preparing upload: ${e.message}") {
                            prepareUpload()
                        }
                    }
                }
            }
        } else {
            showAlert("No data to sync")
        }
    }
    @Throws(IOException::class)
    private fun generateAndSaveJsonFile(farmers: ArrayList<OfflineFarmer>): File {
        val gson = Gson()
        val jsonArray = gson.toJson(farmers)  // JSON array of the farmers
        val jsonFile = File(directory, "farmers_data.json")

        try {
            jsonFile.writeText(jsonArray)
        } catch (e: IOException) {
            Log.e("SyncFragment", "Failed to write JSON file", e)
            throw IOException("Failed to write JSON file: ${e.message}")
        }

        return jsonFile
    }

    /**
     * Runs on the IO dispatcher. The use block closes the stream, which finishes the archive,
     * before the path is returned.
     */
    private suspend fun createZipFile(farmers: ArrayList<OfflineFarmer>): String {
        return withContext(Dispatchers.IO) {
            try {
                val zipFile = File(zipFileName)
                if (zipFile.exists()) {
                    zipFile.delete()
                }

                ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { out ->
                    for (farmer in farmers) {
                        zipFarmerFiles(farmer, out)
                    }
                }
                zipFileName
            } catch (e: IOException) {
                Log.e("SyncFragment", "Failed to create zip file", e)
                throw IOException("Failed to create zip file: ${e.message}")
            }
        }
    }

    /**
     * Paths come from four places on each farmer. Entries are named by file name only, so two
     * files with the same name in different folders make a duplicate entry; ZipOutputStream throws
     * a ZipException (an IOException) for it, and zipAddFile logs and skips that file.
     */
    private fun zipFarmerFiles(farmer: OfflineFarmer, out: ZipOutputStream) {
        farmer.documentDetails.forEach { zipAddFile(it.fileName, out) }
        farmer.landDetails.forEach { zipAddFile(it.parchaImage, out) }
        farmer.plis.forEach { zipAddFile(it.receiptImage, out) }
        zipAddFile(farmer.profilePicture, out)
    }

    /**
     * Null or missing paths are skipped, and an I/O error on one file is only logged, so the
     * archive is still built from the files that remain.
     */
    private fun zipAddFile(filePath: String?, out: ZipOutputStream) {
        if (filePath == null) return
        try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.w("SyncFragment", "File not found: $filePath")
                return
            }
            FileInputStream(file).use { fis ->
                BufferedInputStream(fis).use { bis ->
                    val entry = ZipEntry(file.name)
                    out.putNextEntry(entry)
                    // Copies in 1024-byte chunks; the next putNextEntry closes this entry.
                    bis.copyTo(out, 1024)
                }
            }
        } catch (e: IOException) {
            Log.e("SyncFragment", "Error adding file to zip: $filePath", e)
        }
    }

    private fun uploadZipAndJsonFile(zipFile: String?, jsonFilePath: String?) {
        val uid = SharedPref.getInt(requireContext(), "uid")

        if (zipFile != null && jsonFilePath != null) {
            val zipFileObj = File(zipFile)
            val jsonFileObj = File(jsonFilePath)

            if (zipFileObj.exists() && jsonFileObj.exists()) {
                showUploadProgress()

                val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
                // The application context is captured so the callback can still write preferences
                // after the dialog has detached, when requireContext would throw.
                val appContext = requireContext().applicationContext

                // Only the zip part reports progress; the JSON part is sent as a plain body.
                val zipRequestBody = ProgressRequestBody(zipFileObj, "application/zip", UploadProgressCallback())
                val zipMultipartBody = MultipartBody.Part.createFormData("zip", zipFileObj.name, zipRequestBody)

                val jsonRequestBody = RequestBody.create(MediaType.parse("application/json"), jsonFileObj)
                val jsonMultipartBody = MultipartBody.Part.createFormData("json", jsonFileObj.name, jsonRequestBody)

                // The call runs asynchronously, and Retrofit on Android delivers its callbacks on
                // the main thread; the isAdded checks keep them from touching the views of a
                // detached dialog.
                apiService.uploadZipAndJsonFile(uid, zipMultipartBody, jsonMultipartBody).enqueue(object : Callback<ZipUploadResponse> {
                    override fun onResponse(call: Call<ZipUploadResponse>, response: Response<ZipUploadResponse>) {
                        if (!isAdded) {
                            // The server kept the farmers, so the queue is updated even though the
                            // dialog is closed.
                            if (response.isSuccessful) updateOfflineFarmers(response.body()?.syncFailedFarmers, appContext)
                            return
                        }
                        // A successful HTTP status counts as a sync even if the body is null; a
                        // non-2xx reply takes the failure path and offers a retry.
                        if (response.isSuccessful) {
                            handleUploadSuccess(zipFile, response.body()?.syncFailedFarmers)
                        } else {
                            handleUploadFailure()
                        }
                    }

                    override fun onFailure(call: Call<ZipUploadResponse>, t: Throwable) {
                        // When the dialog is already gone, a network failure is ignored and the
                        // stored queue stays as it was, so the same farmers are sent on the next
                        // sync.
                        if (!isAdded) return
                        handleUploadFailure()
                    }
                })
            } else {
                // Each early exit brings back the sync button that prepareUpload hid, so the user
                // can start again.
                syncButton.visibility = View.VISIBLE
                showAlertWithRetry("Zip or JSON file not found") { prepareUpload() }
            }
        } else {
            syncButton.visibility = View.VISIBLE
            showAlertWithRetry("Failed to create necessary files") { prepareUpload() }
        }
    }

    private fun showUploadProgress() {
        progressParent.visibility = View.VISIBLE
        description.visibility = View.VISIBLE
        description.text = "Uploading images..."
    }

    private fun handleUploadSuccess(zipFile: String?, syncFailedFarmers: ArrayList<OfflineFarmer>?) {
        progressParent.visibility = View.GONE
        syncButton.visibility = View.GONE

        // Replaces the stored queue with the failed list, or clears it when that list is null or
        // empty.
        updateOfflineFarmers(syncFailedFarmers)
        showSyncCompletionMessage(syncFailedFarmers?.size)
        syncImage.visibility = View.VISIBLE
    }

    private fun handleUploadFailure() {
        progressParent.visibility = View.GONE
        description.visibility = View.VISIBLE
        description.text = "Unable to sync... "
        syncButton.visibility = View.VISIBLE
        showAlertWithRetry("Upload failed. Would you like to retry?") { prepareUpload() }
    }

    private fun updateOfflineFarmers(unsuccessfulUploads: List<OfflineFarmer>?, context: Context = requireContext()) {
        // If the server returns two failed farmers, a JSON array of those two is stored. An empty
        // list or null stores null, which prepareUpload then reads as "No data to sync".
        val updatedOfflineFarmers = if (unsuccessfulUploads.isNullOrEmpty().not()) {
            val gson = Gson()
            gson.toJson(unsuccessfulUploads)
        } else {
            null
        }
        SharedPref.putString(context, "offlineFarmers", updatedOfflineFarmers)
    }

    private fun showSyncCompletionMessage(unsuccessfulUploadsCount: Int?) {
        // A null count shows the first message, 0 shows the last, and 3 shows "completed with 3
        // failed uploads".
        description.text = when {
            unsuccessfulUploadsCount == null-> "Synchronization successful."
            unsuccessfulUploadsCount > 0 -> "Synchronization completed with $unsuccessfulUploadsCount failed uploads. Please open app in offline mode to edit and resync."
            else -> "Synchronization successful. All farmers data saved successfully."
        }
    }

    private fun showAlert(message: String) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setNeutralButton("OK") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * The alert is dismissed before retryAction runs, so a retry that fails can show a fresh
     * alert.
     */
    private fun showAlertWithRetry(message: String, retryAction: () -> Unit) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("Retry") { dialog, _ ->
                dialog.dismiss()
                retryAction()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any preparation still running; the enqueued Retrofit call is not tied to this
        // scope and can still complete, which is why its callbacks check isAdded.
        coroutineScope.cancel()
    }

}
