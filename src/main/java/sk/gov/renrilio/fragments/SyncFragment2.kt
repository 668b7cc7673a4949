/*
 * Sends the farmers queued offline to the server, then tags each returned image with its item's
 * JSON and packs the images into one zip file. When the view is created, the farmer list is read
 * from SharedPref as JSON and posted. The response's leftover lists are written back under their
 * preference keys before anything else, so they persist even if the dialog has closed. A second
 * group of methods drains in-memory queues one item per request: parchas, then documents, then
 * profile pics, then receipts. Each step recurses from its own success callback and ends by
 * showing either the retry button or a completion message.
 */
package sk.gov.renrilio.fragments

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

import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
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
import sk.gov.renrilio.entities.LandDetail
import sk.gov.renrilio.entities.PLI
import sk.gov.renrilio.entities.offline.OfflineDocumentPic
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.entities.offline.OfflineProfilePic
import sk.gov.renrilio.entities.offline.SyncResponse
import sk.gov.renrilio.entities.response.DocumentUploadResponse
import sk.gov.renrilio.entities.response.ParchaUploadResponse
import sk.gov.renrilio.entities.response.PliReceiptUploadResponse
import sk.gov.renrilio.entities.response.ProfilePicUploadResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiClient3
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.NetworkUtil

/**
 * A dialog whose fields are shared by async Retrofit callbacks. Every callback checks isAdded
 * before touching views, because requireContext throws once the fragment is detached.
 */
class SyncFragment2 : DialogFragment() {
    lateinit var progressBar: ProgressBar
    lateinit var description: TextView
    lateinit var syncImage: ImageView
    lateinit var close: ImageView
    lateinit var sync: Button
    /**
     * Holds the farmers decoded from the "offlineFarmers" preference. It is replaced with an empty
     * list after a successful response, and the final steps read its size to choose between
     * showing the sync button and the completion message.
     */
    lateinit var farmers :ArrayList<OfflineFarmer>
    /**
     * These four queues are always consumed from index 0, and an item is removed only after its
     * upload succeeds. A failed item therefore stays at the head, along with everything behind it.
     */
    var offlineDocuments =  ArrayList<OfflineDocumentPic>()
    var offlineProfilePics =  ArrayList<OfflineProfilePic>()
    var offlinePis =  ArrayList<PLI>()
    var offlineParchas = ArrayList<LandDetail>()

    /**
     * Read only by displayComplete: null or empty gives the success message, and any other size
     * gives the error message with the count.
     */
    var unsuccessfulUploads: ArrayList<OfflineFarmer>? = ArrayList()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because DialogFragment adds the returned view to its own window.
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = requireContext()
        if(!NetworkUtil.isInternetAvailable(context))
            this.dismiss()
        progressBar = view.findViewById(R.id.progressBar)
        description = view.findViewById(R.id.description)
        syncImage = view.findViewById(R.id.syncSuccessful)
        close = view.findViewById(R.id.close)
        sync = view.findViewById(R.id.sync)
        close.setOnClickListener {
            this.dismiss()
        }
        // A retry resends whatever farmers currently holds. The button is hidden so one tap sends
        // one request, and the upload chain shows it again if farmers remain.
        sync.setOnClickListener {
            sync(farmers)
            sync.visibility = View.GONE
        }
        // The queue is stored as a single JSON array string; a missing key takes the alert branch
        // below.
        val offlineFarmers = SharedPref.getString(requireActivity(), "offlineFarmers")
        if(offlineFarmers != null) {
            // The anonymous TypeToken subclass keeps the ArrayList<OfflineFarmer> element type
            // that erasure would otherwise lose, so Gson builds OfflineFarmer objects instead of
            // maps.
            farmers = Gson().fromJson(offlineFarmers, object : TypeToken<ArrayList<OfflineFarmer>>() {}.type)
            // Local database ids are not sent to the server
            farmers.forEach {
                it.id = null
            }
            // Sync starts at once on open, without waiting for the button.
            sync(farmers)
        } else {
            showAlert()
            this.dismiss()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun showAlert() {
        val dialog = AlertDialog.Builder(requireContext())
        dialog.setMessage("No data to sync")
        dialog.setNeutralButton("OK") { dialogInterface, i ->
            this.dismiss()
        }
        dialog.show()
    }

    // Sends the farmers, then tags the returned files with metadata and packs them into a zip file
    private fun sync(offlineFarmers: ArrayList<OfflineFarmer>){
        // The user id is read from the "uid" preference and sent as a string next to the farmer
        // list.
        val armisId = SharedPref.getInt(requireContext(), "uid")
        progressBar.visibility = View.VISIBLE
        description.visibility = View.VISIBLE
        description.text = "(1/4) Synchronizing farmer data..."
        val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        // The application context is captured here, while the fragment is attached, so the
        // callback can write preferences even if the dialog has been dismissed by then.
        val appContext = requireContext().applicationContext
        val call = apiService.sync(offlineFarmers, armisId.toString())
        call.enqueue(object : Callback<SyncResponse> {
            override fun onResponse(call: Call<SyncResponse>?, response: Response<SyncResponse>?) {
                progressBar.visibility = View.GONE
                // A response with no body leaves every preference key untouched, so the same
                // farmers are sent again next time.
                if(response?.body() != null){
                    val context = appContext

                    // Preserve unsuccessful
                    // uploads but remove them from
                    // our queued farmers
                    val gson = Gson()
                    // The server's rejected farmers replace the whole queue. For example, if 5
                    // farmers are sent and 2 are rejected, the key then holds a JSON array of
                    // those 2 and the next sync sends only them. If the list is absent, null is
                    // passed as the value.
                    SharedPref.putString(
                            context,
                            "offlineFarmers",
                            response?.body()?.unsuccessfulUploads?.let { gson.toJson(it) }
                    )

                    // Store the remaining items
                    // documents, profile pics, parchas
                    SharedPref.putString(
                            context,
                            "documents",
                            gson.toJson(response?.body()?.documentPic)
                    )
                    // Gson serializes a null list as the string "null", so these keys are always
                    // overwritten, even when the response omits a list.
                    SharedPref.putString(
                            context,
                            "profilePics",
                            gson.toJson(response?.body()?.profilePics)
                    )
                    SharedPref.putString(
                            context,
                            "parchaImages",
                            gson.toJson(response?.body()?.parchaImages)
                    )
                    // The server kept the farmers, so their queue and files are stored even though
                    // the dialog is closed.
                    if (!isAdded) return

                    // Emptying the list makes the later farmers.size check fall through to
                    // displayComplete instead of offering another sync.
                    farmers = ArrayList()

                    try {
                        // The metadata is written before zipping, because the zip copies the bytes
                        // on disk and so takes in the edited files.
                        addMetaData(response?.body()!!)
                        // The archive always has the same name in filesDir. FileOutputStream
                        // truncates it, so each sync replaces the previous archive.
                        createZipFile(File(context.filesDir, "test.zip").path, response?.body())
                    } catch (e: IOException) {
                        Toast.makeText(context, "Unable to upload images", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Preferences are left as they were, so the queued farmers remain for the next open or
            // retry.
            override fun onFailure(call: Call<SyncResponse>?, t: Throwable?) {
                if (!isAdded) return
                progressBar.visibility = View.GONE
                farmers.isEmpty()
            }
        })
    }

    /**
     * Each item is serialized on its own and written into its own image. return@forEach skips only
     * an item whose path is null, and the loop moves on to the next one.
     */
    private fun addMetaData(syncResponse: SyncResponse?) {
        val gson = Gson()
        syncResponse?.documentPic?.forEach {
            val imgFile = File(it.filePath ?: return@forEach)
            val jsonPayload = gson.toJson(it)
            addCustomMetaData(imgFile, jsonPayload, "document")
        }
        syncResponse?.profilePics?.forEach {
            val imgFile = File(it.profilePicPath)
            val jsonPayload = gson.toJson(it)
            addCustomMetaData(imgFile, jsonPayload, "profilePic")
        }
        syncResponse?.parchaImages?.forEach {
            val imgFile = File(it.parchaImage ?: return@forEach)
            val jsonPayload = gson.toJson(it)
            addCustomMetaData(imgFile, jsonPayload, "parcha")
        }
    }

    // Writes the item as JSON into the image's EXIF data
    private fun addCustomMetaData(file: File, json: String, type: String) {
        // ExifInterface reads the existing tags from the file. saveAttributes then rewrites the
        // image in place and throws IOException for formats it cannot write, which is caught in
        // sync.
        val exif = ExifInterface(file)
        exif.setAttribute("payload", json)
        exif.setAttribute("type", type)
        exif.saveAttributes()
    }

    /**
     * use closes the ZipOutputStream, and with it the buffered and file streams, even when an
     * entry throws. Entries are written in this order: documents, profile pics, parchas.
     */
    private fun createZipFile(zipFileName: String, syncResponse: SyncResponse?) {
        val outputStream = ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFileName)))
        outputStream.use { out ->
            // Load all resources into a single
            // outputstream

            syncResponse?.documentPic?.forEach {
                it.filePath?.let { path ->
                    zipAddFile(path, out)
                }
            }

            syncResponse?.profilePics?.forEach {
                zipAddFile(it.profilePicPath, out)
            }

            syncResponse?.parchaImages?.forEach {
                it.parchaImage?.let { path ->
                    zipAddFile(path, out)
                }
            }
        }
    }

    @Throws(FileNotFoundException::class)
    private fun zipAddFile(file: String, out: ZipOutputStream) {
        FileInputStream(file).use { fi ->
            BufferedInputStream(fi).use { origin ->
                val entryName = file.substring(file.lastIndexOf("/"))
                val entry = ZipEntry(entryName)
                out.putNextEntry(entry)
                // The bytes are streamed in 1024-byte chunks, so a whole image is never held in
                // memory.
                origin.copyTo(out, 1024)
            }
        }
    }

    /**
     * Rebuilds the document queue from the JSON that sync stored under "documents", then chains
     * into deserializeProfilePics so both queues are filled together.
     */
    private fun deserializeDocuments() {
        val context = requireContext()
        val offlineDocs = SharedPref.getString(context, "documents")
        offlineDocuments = Gson().fromJson(offlineDocs, object : TypeToken<ArrayList<OfflineDocumentPic>>() {}.type)
        deserializeProfilePics()
    }

    /**
     * Uploads only the head parcha. On success it removes that item and calls itself, so exactly
     * one request is in flight and the queue drains in order. When the queue is empty, control
     * passes to uploadDocuments.
     */
    private fun uploadParchas() {
        if(offlineParchas.size > 0) {
            progressBar.visibility = View.VISIBLE
            description.visibility = View.VISIBLE
            description.text = "(2/4) Uploading Parcha Images..."
            val offlineparcha = offlineParchas[0]
            val context = requireContext()
            // Without a connection, no request is made and no callback follows, so the chain stops
            // at this item.
            if (NetworkUtil.isInternetAvailable(context)) {
                val apiService = ApiClient3.getClient().create(ApiService::class.java)
                // Create a File object using the file path
                val file = File(offlineparcha.parchaImage)

                // Create a request body from the file
                val fileReqBody = RequestBody.create(
                        MediaType.parse("multipart/form-data"),
                        file
                )

                // Create MultipartBody.Part using file request-body, file name and part name
                val part = MultipartBody.Part.createFormData(
                        "file",
                        file.name,
                        fileReqBody
                )
                val call = apiService.uploadParchaImage(part, offlineparcha.id.toString())
                call.enqueue(object : Callback<ParchaUploadResponse> {
                    override fun onResponse(call: Call<ParchaUploadResponse>, response: Response<ParchaUploadResponse>) {
                        if (!isAdded) return
                        // A non-2xx status is turned into an HttpException and routed to
                        // onFailure, so the item is kept, the same as on a network error.
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        offlineParchas.remove(offlineparcha)
                        uploadParchas()
                    }

                    override fun onFailure(call: Call<ParchaUploadResponse>, t: Throwable) {
                        if (!isAdded) return
                        // A failure stops the chain: nothing recurses, and the remaining parchas
                        // stay queued.
                        Toast.makeText(requireContext(), "Unable to upload images", Toast.LENGTH_SHORT)
                                .show()
                    }
                })

            }
        }
        else {
            uploadDocuments()
        }
    }


    /**
     * Works the same way as uploadParchas, but sends each document with its documentId and
     * farmerId. When the queue is empty, it hands off to uploadProfilePics.
     */
    private  fun uploadDocuments() {
        if(offlineDocuments.size > 0) {
            progressBar.visibility = View.VISIBLE
            description.visibility = View.VISIBLE
            description.text = "(3/4) Uploading documents..."
            val offlinedocument = offlineDocuments[0]
            val context = requireContext()
            if (NetworkUtil.isInternetAvailable(context)) {
                val apiService = ApiClient3.getClient().create(ApiService::class.java)
                // Create a File object using the file path
                val file = File(offlinedocument.filePath)

                // Create a request body from the file
                val fileReqBody = RequestBody.create(
                        MediaType.parse("multipart/form-data"),
                        file
                )

                // Create MultipartBody.Part using file request-body, file name and part name
                val part = MultipartBody.Part.createFormData(
                        "file",
                        file.name,
                        fileReqBody
                )
                val call = apiService.uploadDocument(part, offlinedocument.documentId.toString(), offlinedocument.farmerId.toString())
                call.enqueue(object : Callback<DocumentUploadResponse> {
                    override fun onResponse(call: Call<DocumentUploadResponse>, response: Response<DocumentUploadResponse>) {
                        if (!isAdded) return
                        // HTTP errors are treated like transport failures, so the document stays
                        // at the head of the queue.
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        offlineDocuments.remove(offlinedocument)
                        uploadDocuments()
                    }

                    override fun onFailure(call: Call<DocumentUploadResponse>, t: Throwable) {
                        if (!isAdded) return
                        Toast.makeText(requireContext(), "Unable to upload images", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        } else {
            uploadProfilePics()
        }
    }

    /**
     * Fills the profile-pic queue from the JSON that sync stored under "profilePics".
     */
    private fun deserializeProfilePics() {
        val context = requireContext()
        val offlineProfilePicsJson = SharedPref.getString(context, "profilePics")
        offlineProfilePics = Gson().fromJson(offlineProfilePicsJson,object : TypeToken<ArrayList<OfflineProfilePic>>() {}.type)
    }

    /**
     * Drains the profile-pic queue one request at a time, using the part name "photoFile" and each
     * pic's userId. When the queue is empty, it moves on to receipts and then to the end-of-sync
     * display.
     */
    private fun uploadProfilePics() {
        progressBar.visibility = View.VISIBLE
        if(offlineProfilePics.size > 0) {
            val offlineProfile = offlineProfilePics[0]
            description.visibility = View.VISIBLE
            description.text = "(4/4) Uploading Profile Pics..."
            val apiService = ApiClient3.getClient().create(ApiService::class.java)
            val file = File(offlineProfile.profilePicPath)
            val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            val fileToUpload = MultipartBody.Part.createFormData("photoFile", file.name, requestBody)
            // Exceptions thrown while building or enqueueing the call are printed and end the
            // chain, leaving the pic at the head of the queue.
            try {
                val call = apiService.uploadProfilePic(fileToUpload, offlineProfile.userId.toString())
                call.enqueue(object : Callback<ProfilePicUploadResponse> {
                    override fun onResponse(call: Call<ProfilePicUploadResponse>,response: Response<ProfilePicUploadResponse>) {
                        if (!isAdded) return
                        // A non-2xx reply goes through onFailure, so its stack trace is printed
                        // and a toast is shown.
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        offlineProfilePics.remove(offlineProfile)
                        uploadProfilePics()
                    }

                    override fun onFailure(call: Call<ProfilePicUploadResponse>, t: Throwable) {
                        if (!isAdded) return
                        t.printStackTrace()
                        Toast.makeText(requireContext(), "Unable to upload images", Toast.LENGTH_SHORT).show()
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // This is called first so that the receipt queue is drained, or its own completion
            // display runs, before the checks below.
            uploadPisDocuments()
            // While receipts are uploading, the last one's callback reports the end of the sync.
            if (offlinePis.isNotEmpty()) return
            // Remaining farmers bring the sync button back with a prompt; otherwise the final
            // result is shown.
            if(farmers.size > 0) {
                sync.visibility = View.VISIBLE
                description.text = "Click the button below to start synchronization"
            } else {
                displayComplete()
            }
        }
    }


    /**
     * Uploads receipts one at a time in the same head-then-recurse pattern, sending each receipt
     * image with its PLI id. When the queue is empty, it shows success, swaps the button to
     * dismiss and then picks the final message.
     */
    private  fun uploadPisDocuments() {
        progressBar.visibility = View.VISIBLE
        if(offlinePis.size > 0) {
            val offlinePi = offlinePis[0]
            description.visibility = View.VISIBLE
            description.text = "(3/3) Uploading PIS Receipts..."
            val apiService = ApiClient3.getClient().create(ApiService::class.java)
            val file = File(offlinePi.receiptImage)
            val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            val fileToUpload = MultipartBody.Part.createFormData("file", file.name, requestBody)
            // Any exception from creating or enqueueing the call is only printed; the receipt
            // stays queued and the chain stops.
            try {
                val call = apiService.uploadPliImage(fileToUpload, offlinePi.id.toString())
                call.enqueue(object : Callback<PliReceiptUploadResponse> {
                    override fun onResponse(call: Call<PliReceiptUploadResponse>, response: Response<PliReceiptUploadResponse>) {
                        if (!isAdded) return
                        // HTTP error statuses reuse the failure path, which keeps the receipt in
                        // the queue.
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        offlinePis.remove(offlinePi)
                        uploadPisDocuments()
                    }

                    override fun onFailure(call: Call<PliReceiptUploadResponse>, t: Throwable) {
                        if (!isAdded) return
                        t.printStackTrace()
                        Toast.makeText(requireContext(), "Unable to upload images", Toast.LENGTH_SHORT).show()
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // The success text and image are set first; the branch below may then replace the text
            // with the prompt or the completion message.
            progressBar.visibility = View.GONE
            description.text = "Synchronization successful..."
            syncImage.visibility = View.VISIBLE
            // After this, the button closes the dialog, even when the branch below shows it next
            // to the synchronization prompt.
            setDismiss()
            if(farmers.size > 0) {
                sync.visibility = View.VISIBLE
                description.text = "Click the button below to start synchronization"
            } else {
                displayComplete()
            }
        }
    }

    /**
     * This replaces the resync listener set in onViewCreated, so later taps close the dialog
     * instead of sending farmers again.
     */
    private fun setDismiss() {
        sync.text = "Dismiss"
        sync.setOnClickListener {
            dismiss()
        }
    }

    private fun displayComplete() {
        // Both branches hide the button and show the image; only the text differs, and the error
        // text includes the number of unsuccessful uploads.
        if(unsuccessfulUploads != null && unsuccessfulUploads?.size!! > 0){
            sync.visibility = View.GONE
            description.text = "Synchronization completed with ${unsuccessfulUploads?.size}errors\n Please open app with offline mode to edit and resync again.."
            syncImage.visibility = View.VISIBLE
        } else {
            sync.visibility = View.GONE
            description.text = "Synchronization successful..."
            syncImage.visibility = View.VISIBLE
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }
}
