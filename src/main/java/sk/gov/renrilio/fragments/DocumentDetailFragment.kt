/*
 * Lists one row per document type from DropDownUtil, shows any file already stored for that type,
 * and lets the user replace it. The stored list comes from the offline farmer record in offline
 * mode. Otherwise it comes from saved state after recreation, or else from the "documentDetails"
 * JSON argument. Tapping Change opens GeneralImageFetcherFragment, and the picked image is drawn
 * into that row and uploaded as multipart with progress. On success updateObject records the
 * returned file name, which onSaveInstanceState then persists. In offline mode the upload is
 * replaced by a call to the companion listener, which must be set first.
 */
package sk.gov.renrilio.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.DocumentDetail
import sk.gov.renrilio.entities.KeyValue
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.entities.response.DocumentUploadResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil
import sk.gov.renrilio.util.PathUtil
import sk.gov.renrilio.util.ProgressBarAlert
import sk.gov.renrilio.util.ProgressRequestBodyKt

class DocumentDetailFragment : Fragment() {
    /**
     * Container that receives one inflated row per document type.
     */
    lateinit var documentParent: LinearLayout
    /**
     * Stored files, matched to document types by document?.id; serialized to JSON in
     * onSaveInstanceState.
     */
    lateinit var documentDetails:ArrayList<DocumentDetail>
    var dropDownUtil: DropDownUtil?=null
    var farmerId:Int?=null
    /**
     * Set when a row's Change is tapped and read by displayAndUploadImage to choose the upload
     * target.
     */
    var selectedDocumentId:Int?=null
    var selectedDocumentPic:ImageView?=null
    lateinit var alertDialog: AlertDialog

    companion object {

        /**
         * Shared by every instance; being lateinit, reading it in saveOffline before the setter
         * runs throws UninitializedPropertyAccessException.
         */
        lateinit var onDocumentSelected:OnDocumentSelectedListener
        fun setOnDocumentSelectedListener(listener: OnDocumentSelectedListener){
            onDocumentSelected=listener
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_document_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        documentParent=view.findViewById(R.id.documentParent)
        dropDownUtil= DropDownUtil(activity as Context)
        initAlertDialog()
        // Null on first creation; true only after onSaveInstanceState has run.
        var resume=savedInstanceState?.getBoolean("resume")
        // The TypeToken keeps the element type, so Gson builds DocumentDetail objects rather than
        // generic maps.
        val type = object : TypeToken<ArrayList<DocumentDetail>>() {}.type
        if(Constants.OFFLINE_MODE){
            // The list is shared by reference with the offline record, so entries added here also
            // appear in that record.
            if(OfflineFarmer.offlineFarmer.documentDetails!=null){
                documentDetails=OfflineFarmer.offlineFarmer.documentDetails
            }else{
                documentDetails=ArrayList()
                OfflineFarmer.offlineFarmer.documentDetails=documentDetails
            }
        }else{
            // Saved state wins over the arguments, so file names recorded by uploads since
            // creation are kept.
            if(resume==true){
                val jsonRestore = savedInstanceState?.getString("documentDetails")
                documentDetails = Gson().fromJson<Any>(jsonRestore, type) as ArrayList<DocumentDetail>
            }else{
                val json=arguments?.getString("documentDetails")
                documentDetails=Gson().fromJson<Any>(json,type) as ArrayList<DocumentDetail>
            }
        }
        // getInt yields 0 when the key is absent; farmerId is null only when there is no arguments
        // bundle.
        farmerId=arguments?.getInt("farmerId")
        // A row is built for every document type, whether or not a stored file exists for it.
        dropDownUtil!!.documents.forEach { document ->
            val documentRow=layoutInflater.inflate(R.layout.listview_row_document_upload,null,false)
            val layoutParam=LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParam.setMargins(10, 20, 10, 0)
            documentRow.layoutParams=layoutParam
            val documentPic:ImageView=documentRow.findViewById(R.id.documentPic)
            val title:TextView=documentRow.findViewById(R.id.title)
            val change:TextView=documentRow.findViewById(R.id.change)
            val documentDetail=getDocumentDetail(document.id)
            // No stored entry for this type, so the default file icon is shown.
            if(documentDetail==null){
                Glide.with(documentRow).load(R.drawable.ic_default_file).into(documentPic)
            }else{
                if(Constants.OFFLINE_MODE){
                    // In offline mode fileName holds a local file path, so the image is loaded
                    // straight from disk.
                    val uri: Uri = Uri.fromFile(File(documentDetail.fileName))
                    documentPic.setImageURI(uri)
                    documentPic.setOnClickListener {
                        val fullScreenImageView = FullScreenImageView()
                        val bundle = Bundle()
                        bundle.putString("imagePath", documentDetail.fileName)
                        fullScreenImageView.arguments = bundle
                        fullScreenImageView.show(childFragmentManager, "")
                    }

                }else {
                    // Online, fileName is a server-side name appended to a fixed uploads base
                    // path.
                    val imagePath =
                        "https://portal.example/uploads/document/" + documentDetail.fileName
                    Glide.with(documentRow).load(imagePath)
                        .into(documentPic);
                    documentPic.setOnClickListener {
                        val fullScreenImageView = FullScreenImageView()
                        val bundle = Bundle()
                        bundle.putString("imagePath", imagePath)
                        fullScreenImageView.arguments = bundle
                        fullScreenImageView.show(childFragmentManager, "")
                    }
                }

            }
            title.text=document.name
            change.setOnClickListener {
                // Records this row's id and ImageView, so the picker result updates the row that
                // was tapped.
                selectedDocumentId = document.id
                selectedDocumentPic=documentPic
                val generalImageFetcherFragment=GeneralImageFetcherFragment(800,800)
                generalImageFetcherFragment.show(childFragmentManager,"")
                // The listener is registered on the class rather than the instance, so the most
                // recent tap decides which row is updated.
                GeneralImageFetcherFragment.setOnOptionSelectedListener(OnImageSelected(selectedDocumentPic!!))
            }
            documentParent.addView(documentRow)
            // For the ROLE_ORGANIC_ADMIN role the Change link is hidden, leaving the rows
            // view-only.
            if(Constants.SELECTED_ROLE=="ROLE_ORGANIC_ADMIN"){
                change.visibility=View.GONE
            }
        }



    }

  /**
   * Shows the picked image first, then uploads it; if no document was selected, nothing is
   * uploaded.
   */
  private  fun displayAndUploadImage(view: ImageView, imageUri: Uri){
        Glide.with(this).load(imageUri)
            .centerCrop()
            .placeholder(R.drawable.farmer_avatar)
            .error(R.drawable.farmer_avatar)
            .into(view)

        selectedDocumentId?.let {
            uploadImage(imageUri,it
                ,farmerId.toString())
        }

    }

    /**
     * Linear scan that returns the first match and skips entries whose document is null.
     */
    private  fun getDocumentDetail(id:Int):DocumentDetail?{
        for(documentDetail in documentDetails){
            documentDetail.document?.let {
                if(it.id==id){
                    return documentDetail
                }
            }
        }
        return null
    }

    /**
     * Camera and gallery results take the same display-and-upload path for the captured row.
     */
    inner class OnImageSelected(imageView:ImageView) : GeneralImageFetcherFragment.OnOptionSelectedListener {
        var iv:ImageView = imageView

        override fun onCamera(imageUri: Uri) {
            displayAndUploadImage(iv,imageUri)
        }

        override fun onGallery(imageUri: Uri) {
            displayAndUploadImage(iv,imageUri)
        }
    }
    private fun uploadImage(contentURI: Uri, documentId:Int,farmerId:String ) {
        // Resolves the content URI to a filesystem path so it can be opened as a File.
        val path = PathUtil.getPath(context, contentURI)

        if(!Constants.OFFLINE_MODE) {
            val progressBarAlert = ProgressBarAlert()
            // getCustom returns a nullable dialog; the !! throws if it is null.
            var alertD= progressBarAlert.getCustom(requireContext(),"Uploading Image","Please wait...")
            alertD!!.show()
            val apiService = ApiClient.getClient(this@DocumentDetailFragment.requireActivity())!!.create(
                ApiService::class.java
            )
            val file = File(path)
            val fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)

            // Request body that reports the upload progress
            val requestBody =
                ProgressRequestBodyKt(file, "multipart/form-data") { progress ->
                    // Update the progress bar on the UI thread, while the fragment is still attached
                    activity?.runOnUiThread {
                        progressBarAlert.updateProgress(progress)
                    }
                }

            // Sends the file under form field "file", with the document id and farmer id as
            // strings.
            var call = apiService.uploadDocument(
                MultipartBody.Part.createFormData("file", file.name, requestBody),
                documentId.toString(),  farmerId
            )
            call.enqueue(object : Callback<DocumentUploadResponse> {
                override fun onResponse(
                    call: Call<DocumentUploadResponse>,
                    response: Response<DocumentUploadResponse>
                ) {
                    alertD?.dismiss()
                    // An error status stores nothing, so it takes the failure path.
                    if (!response.isSuccessful) return onFailure(call, Exception(response.message()))
                    // A null body passes a null fileName, which updates no name and adds no new
                    // entry.
                    updateObject(documentId, response.body()?.fileName)
                    // The callback can arrive after the fragment is detached, when context is
                    // unusable.
                    if (activity != null && isAdded) {
                        Toast.makeText(
                            context, "Image uploaded successfully",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onFailure(call: Call<DocumentUploadResponse>, t: Throwable) {
                    alertD?.dismiss()
                    if (!isAdded) return
                    Toast.makeText(context, "Unable to upload images", Toast.LENGTH_SHORT).show()
                }
            })
        }else{
            Toast.makeText(
                context, "Internet is not working... Saving it in local device",
                Toast.LENGTH_SHORT
            ).show()
            // path!! throws if PathUtil could not resolve the URI.
            saveOffline(documentId,path!!)
        }
    }

    private fun  initAlertDialog(){
        // Builds a title-plus-spinner dialog and stores it in alertDialog without showing it.
        var builder=AlertDialog.Builder(requireContext())
        builder.setTitle("Uploading Image...")
        var pBar=ProgressBar(requireContext())
        pBar.layoutParams=LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        builder.setView(pBar)
        alertDialog=builder.create()
    }

    /**
     * Updates every entry whose document id equals docId; a null fileName still marks it found
     * but keeps the old name.
     */
    fun updateObject(docId:Int, fileName:String?){
        // Example: for docId 3 with an entry for document 3, its name is replaced; with no entry,
        // the dropdown type with id 3 is appended as a new DocumentDetail.
        var found=false

        documentDetails.forEach {
            if(docId==it.document?.id){
                found=true
                if(fileName!=null) {
                    it.fileName = fileName
                }
            }
        }

        // Only a non-null fileName creates a new entry, built from the matching dropdown document
        // type.
        if(!found){
            var documentDetail:DocumentDetail?=null
            dropDownUtil!!.documents.forEach {
                if(it.id==docId){
                    if(fileName!=null) {
                        documentDetail = DocumentDetail(docId, it, fileName!!)
                        documentDetails.add(documentDetail!!)
                    }
                }
            }
        }
    }


    private fun saveOffline(docId:Int,filePath:String){
        val keyValue=KeyValue(docId,"Document")
        // Uses id 0 and a KeyValue labelled "Document" that carries docId, with the local path
        // placed in fileName.
        val documentDetail=DocumentDetail(0,keyValue,filePath)
        onDocumentSelected!!.onSelected(documentDetail!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The resume flag tells onViewCreated to read the list back from this bundle instead of
        // the arguments.
        outState.putBoolean("resume", true)
        outState.putString("documentDetails",Gson().toJson(documentDetails))

    }
    /**
     * Receives the DocumentDetail that saveOffline builds for an image picked in offline mode.
     */
    public  interface OnDocumentSelectedListener{
        fun onSelected(documentDetail:DocumentDetail)

    }

}
