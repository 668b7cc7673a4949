/*
 * Runs an offline-data upload inside a dialog: farmers saved as JSON in SharedPref under
 * "offlineFarmers" are posted in one request, and the server's reply lists the parcha images,
 * documents, profile pictures and PLI receipts that still need their files. Those lists then go
 * through a chain of one-request-at-a-time uploads: parchas, then documents, then profile
 * pictures, then receipts. Each method calls itself after a success and calls the next method once
 * its list is empty. Progress text, a progress bar and a final image show the stage, and a failed
 * upload shows a toast and halts the chain with the item still at the head of its list. Every
 * callback checks isAdded before touching views, because the dialog may be closed while a request
 * is in flight.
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
import androidx.fragment.app.DialogFragment
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.ArrayList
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
 * Keeps all sync state in fields, so the four upload lists are shared between the chained methods
 * and last only as long as this dialog instance.
 */
class SyncFragment : DialogFragment(){
    lateinit var sync: Button
    lateinit var close: ImageView
    lateinit var progressBar: ProgressBar
    lateinit var description: TextView
    lateinit var syncImage: ImageView
    /**
     * Work queues for the upload chain; each is replaced from the sync response and drained from
     * index 0, one element per successful request.
     */
    var offlineDocuments = arrayListOf<OfflineDocumentPic>()
    var offlineProfilePics = arrayListOf<OfflineProfilePic>()
    var offlinePis = arrayListOf<PLI>()
    var offlineParchas = arrayListOf<LandDetail>()
    /**
     * Set in onViewCreated from stored JSON and replaced with an empty list once the server
     * answers, so later size checks see zero after a response.
     */
    lateinit var farmers: ArrayList<OfflineFarmer>
    /**
     * Farmers the server rejected; null when the response has no such list, which displayComplete
     * treats the same as an empty one.
     */
    var unsuccessfulUploads : ArrayList<sk.gov.renrilio.entities.offline.OfflineFarmer>? = arrayListOf()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    /**
     * Views are bound before any request, since sync and its callbacks write to them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!NetworkUtil.isInternetAvailable(requireContext())){
            dismiss()
        }
        progressBar = view.findViewById(R.id.progressBar)
        description = view.findViewById(R.id.description)
        syncImage = view.findViewById(R.id.syncSuccessful)
        close = view.findViewById(R.id.close)
        close.setOnClickListener {
            dismiss()
        }
        sync = view.findViewById(R.id.sync)
        // The button re-sends the current farmers list and hides itself until the chain ends;
        // setDismiss later gives it a different action.
        sync.setOnClickListener {
            sync(farmers)
            sync.visibility = View.GONE
        }

        // Only a missing key leads to the alert; a stored list, even an empty one, is sent to the
        // server.
        val jsonFarmer: String? =
            SharedPref.getString(requireActivity(), "offlineFarmers")
        if (jsonFarmer != null)  {
             farmers = Gson().fromJson(
                jsonFarmer,
                object : TypeToken<ArrayList<OfflineFarmer>?>() {}.type
            )
            // Locally assigned ids are cleared before the farmers are sent to the server
            for (offlineFarmer in farmers){
                offlineFarmer.id = null
            }
            // Sync starts as soon as the dialog opens, without waiting for the button.
            sync(farmers)
        }
        else{
            showAlert()
            dismiss()
        }
        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Shows a separate platform dialog; its OK button closes this fragment as well.
     */
    private fun showAlert() {
            val builder = AlertDialog.Builder(requireContext())
            builder.setMessage("No data to sync")
            builder.setNeutralButton("OK"){dialog,which ->
                dismiss()
            }
            builder.show();
    }

    /**
     * Sends every offline farmer with the stored user id in one call, and the reply decides which
     * files the later stages upload. When the response or its body is null, only the progress bar
     * is hidden and nothing else changes.
     */
    private fun sync(offlineFarmers:  ArrayList<OfflineFarmer>?){
        val uid: Int  = SharedPref.getInt(requireContext(), "uid")
        progressBar.visibility = View.VISIBLE
        description.visibility = View.VISIBLE
        description.text = "(1/4) Synchronizing farmer data..."
        val apiService =
            ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        // The application context is captured because the SharedPref writes in the callback run
        // before the isAdded check, when requireContext would throw for a detached fragment.
        val appContext = requireContext().applicationContext
        val call = apiService.sync(offlineFarmers,uid.toString())
        call.enqueue(object : Callback<SyncResponse?> {
            override fun onResponse(
                call: Call<SyncResponse?>?, response: Response<SyncResponse?>?

            ) {
                progressBar.visibility = View.GONE
                if (response != null && response.body() != null) {
                    // Items the server could not process are stored again for a later run
                    SharedPref.putString(
                        appContext,
                        "offlineFarmers",
                        response.body()?.unsuccessfulUploads?.let { Gson().toJson(it) }
                    );

                    // These three lists are saved exactly as the server returned them, before
                    // entries without files are filtered out below; PLI receipts are not written
                    // to SharedPref, and later uploads do not update these stored copies.
                    SharedPref.putString(
                        appContext,
                        "documents",
                        Gson().toJson(response.body()?.documentPic)
                    );
                    SharedPref.putString(
                        appContext,
                        "profilePics",
                        Gson().toJson(response.body()?.profilePics)
                    );

                    SharedPref.putString(
                        appContext,
                        "parchaImages",
                        Gson().toJson(response.body()?.parchaImages)
                    );

                    // The server kept the farmers, so their queue and files are stored even though
                    // the dialog is closed.
                    if (!isAdded) return
                    // Clearing the farmers makes the end-of-chain checks take the displayComplete
                    // path instead of offering another sync.
                    farmers = arrayListOf()
                    // The !! is reached only after the null check above; a missing list becomes an
                    // empty queue, so its stage is skipped.
                    offlineDocuments = response.body()!!.documentPic ?: arrayListOf()
                    // Profile pictures keep every returned entry; unlike the other three lists
                    // they are not filtered below.
                    offlineProfilePics = response.body()!!.profilePics ?: arrayListOf()
                    offlinePis = response.body()!!.pliImages ?: arrayListOf()
                    offlineParchas = response.body()!!.parchaImages ?: arrayListOf()
                    // Entries without a file have nothing to upload.
                    offlineDocuments.removeAll { it.filePath == null }
                    offlinePis.removeAll { it.receiptImage == null }
                    offlineParchas.removeAll { it.parchaImage == null }
                    unsuccessfulUploads = (response?.body()?.unsuccessfulUploads);
                    // Starts the chain; each stage hands over to the next only when its own list
                    // is empty.
                    uploadParchas()
                }
            }

            // A network failure leaves the stored farmer queue untouched, so the same farmers are
            // read again on a later run.
            override fun onFailure(call: Call<SyncResponse?>?, t: Throwable?) {
                if (!isAdded) return
                progressBar.visibility = View.GONE
                farmers.isEmpty()
                }
        })
    }

    /**
     * Rebuilds the document queue from the JSON that sync stored under "documents", then does the
     * same for profile pictures.
     */
    private fun deserializeDocuments(){
        val jsonDocuments: String? =
            SharedPref.getString(requireContext(), "documents")
        offlineDocuments = Gson().fromJson(
            jsonDocuments,
            object : TypeToken<ArrayList<OfflineDocumentPic>?>() {}.type
        )
        deserializeProfilePics()
    }

    /**
     * Worked example: with parchas [A, B, C], A is uploaded and removed on success, and the call
     * repeats with [B, C]; if B then fails, the toast shows, B and C stay queued, the progress bar
     * stays visible and no later stage runs.
     */
    private fun uploadParchas(){
        if (offlineParchas.size > 0){
            progressBar.visibility = View.VISIBLE
            description.visibility = View.VISIBLE
            description.text = "(2/4) Uploading Parcha Images..."
            val parcha = offlineParchas.get(0)
            // Without a connection no request is made and the chain stops at this item.
            if(NetworkUtil.isInternetAvailable(requireContext())){
                val apiService =
                    ApiClient3.getClient().create(ApiService::class.java)
                val file = File(parcha.parchaImage)
                // The whole file is the part body, sent under the form field "file" with its own
                // file name.
                val fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                val multipartBody = MultipartBody.Part.createFormData(
                    "file", file.name,
                    fileBody
                )
                // The parcha's id ties the image to its server record.
                val call = apiService.uploadParchaImage(multipartBody,parcha.id.toString())
                call!!.enqueue(object : Callback<ParchaUploadResponse?> {
                    override fun onResponse(
                        call: Call<ParchaUploadResponse?>, response: Response<ParchaUploadResponse?>
                    ) {
                        if (!isAdded) return
                        // Retrofit calls onResponse for any HTTP status; an error status keeps the
                        // item and stops the chain, as a network failure does.
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        // Removal happens only after a success response, so the head of the list
                        // is the item still to send.
                        offlineParchas.remove(parcha)
                        uploadParchas()
                    }

                    override fun onFailure(call: Call<ParchaUploadResponse?>, t: Throwable) {
                        if (!isAdded) return
                        Toast.makeText(requireContext(), "Unable to upload images", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
        else{
            uploadDocuments()
        }
    }
    /**
     * Same pattern as uploadParchas: one request at a time, each document sent with its document
     * id and farmer id, then profile pictures once the list is empty.
     */
    private fun uploadDocuments(){
        if (offlineDocuments.size > 0){
            progressBar.visibility = View.VISIBLE
            description.visibility = View.VISIBLE
            description.text = "(3/4) Uploading documents..."
            val document = offlineDocuments.get(0)
            if(NetworkUtil.isInternetAvailable(requireContext())){
                val apiService =
                    ApiClient3.getClient().create(ApiService::class.java)
                val file = File(document.filePath)
                val fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                val multipartBody = MultipartBody.Part.createFormData(
                    "file", file.name,
                    fileBody
                )
                val call = apiService.uploadDocument(multipartBody,document.documentId.toString(),document.farmerId.toString())
                call!!.enqueue(object : Callback<DocumentUploadResponse?> {
                    override fun onResponse(
                        call: Call<DocumentUploadResponse?>, response: Response<DocumentUploadResponse?>
                    ) {
                        if (!isAdded) return
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        offlineDocuments.remove(document)
                        uploadDocuments()
                    }

                    override fun onFailure(call: Call<DocumentUploadResponse?>, t: Throwable) {
                        if (!isAdded) return
                        Toast.makeText(requireContext(), "Unable to upload images", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
        else{
            uploadProfilePics()
        }
    }

    /**
     * Replaces the profile-picture queue from the JSON stored under "profilePics".
     */
    private fun deserializeProfilePics(){
        val jsonProfilePics: String? =
            SharedPref.getString(requireContext(), "profilePics")
        offlineProfilePics= Gson().fromJson(
            jsonProfilePics,
            object : TypeToken<ArrayList<OfflineProfilePic>?>() {}.type
        )
    }

    /**
     * Unlike the two earlier stages, this one does not check connectivity first; each picture goes
     * under the form field "photoFile" with its user id.
     */
    private fun uploadProfilePics(){
        progressBar.visibility = View.VISIBLE
        if (offlineProfilePics.size > 0) {
            val profilePick = offlineProfilePics.get(0)
                description.visibility = View.VISIBLE
                description.text = "(4/4) Uploading Profile Pics..."

                val apiService =
                    ApiClient3.getClient().create(ApiService::class.java)
                val file = File(profilePick.profilePicPath)
                val fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                val multipartBody = MultipartBody.Part.createFormData(
                    "photoFile",
                    file.name,
                    fileBody
                )
                // An exception thrown while building or enqueueing the call is only printed, which
                // stops the chain without a toast.
                try {
                    val call= apiService.uploadProfilePic(
                        multipartBody, profilePick.userId.toString()
                    )
                    call!!.enqueue(object : Callback<ProfilePicUploadResponse?> {
                        override fun onResponse(
                            call:Call<ProfilePicUploadResponse?>,
                            response: Response<ProfilePicUploadResponse?>
                        ) {
                            if (!isAdded) return
                            if (!response.isSuccessful) return onFailure(call, HttpException(response))
                            offlineProfilePics.remove(profilePick)
                            uploadProfilePics()
                        }


                        override fun onFailure(call: Call<ProfilePicUploadResponse?>, t: Throwable) {
                            if (!isAdded) return
                            t.printStackTrace()
                            Toast.makeText(requireContext(), "Unable to upload images", Toast.LENGTH_SHORT).show()
                        }
                    })
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
        }

        else {
            // When receipts remain, uploadPisDocuments has only started the first request;
            // otherwise it has already run its own completion steps before returning here.
            uploadPisDocuments()
            // While receipts are uploading, the last one's callback reports the end of the sync.
            if (offlinePis.isNotEmpty()) return
            if (farmers.size > 0) {
                sync.visibility = View.VISIBLE
                description.text = "Click the button below to start synchronization"
            }
            else{
                displayComplete()
            }
        }

    }

    /**
     * Final stage: drains receipts by their PLI id; once the list is empty it marks success, turns
     * the button into Dismiss and then shows the final result.
     */
    private fun uploadPisDocuments(){
        progressBar.visibility = View.VISIBLE
        if (offlinePis.size > 0){
        val pliReceipt = offlinePis.get(0)
         description.visibility = View.VISIBLE
            description.text = "(3/3) Uploading PIS Receipts..."
            val apiService =
                ApiClient3.getClient().create(ApiService::class.java)
            val file = File(pliReceipt.receiptImage)
            val fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            val multipartBody = MultipartBody.Part.createFormData(
                "file",
                file.name,
                fileBody
            )
            try {

                val call =  apiService.uploadPliImage(
                    multipartBody,
                    pliReceipt.id.toString()
                )
                call!!.enqueue(object : Callback<PliReceiptUploadResponse?> {
                    override fun onResponse(
                        call:Call<PliReceiptUploadResponse?>,
                        response: Response<PliReceiptUploadResponse?>
                    ) {
                        if (!isAdded) return
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        offlinePis.remove(pliReceipt)
                        uploadPisDocuments()
                    }


                    override fun onFailure(call: Call<PliReceiptUploadResponse?>, t: Throwable) {
                        if (!isAdded) return
                        t.printStackTrace()
                        Toast.makeText(requireContext(), "Unable to upload images", Toast.LENGTH_SHORT).show()
                    }
                })
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
       }else {
            // The success text set here is overwritten just below, by either the prompt or
            // displayComplete.
            progressBar.visibility = View.GONE
            description.text = "Synchronization successful..."
            syncImage.visibility = View.VISIBLE
            setDismiss()
            if (farmers.size > 0) {
                sync.visibility = View.VISIBLE
                description.text = "Click the button below to start synchronization"
            }
            else{
                displayComplete()
            }
        }
    }

    /**
     * Replaces the sync action, so a later press only closes the dialog.
     */
    private fun setDismiss(){
        sync.text = "Dismiss"
        sync.setOnClickListener {
            dismiss()
        }
    }
    /**
     * Example: if the server returned two unsuccessful farmers, the message reports 2 and tells
     * the user to edit them in offline mode; with null or an empty list it reports success. Both
     * branches hide the button and show the image.
     */
    private fun displayComplete(){
        if (unsuccessfulUploads != null && unsuccessfulUploads?.size!! > 0){
            sync.visibility = View.GONE
            description.text = "Synchronization completed with " +  unsuccessfulUploads?.size  + "errors\n Please open app with offline mode to edit and resync again.."
            syncImage.visibility = View.VISIBLE

        }else {
            sync.visibility = View.GONE
            description.text = "Synchronization successful..."
            syncImage.visibility = View.VISIBLE
        }
    }
    /**
     * Adds nothing to the default dismissal; in-flight callbacks rely on their own isAdded checks
     * instead.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }
}
