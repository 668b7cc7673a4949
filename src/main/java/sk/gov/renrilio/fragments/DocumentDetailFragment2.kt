/*
 * Builds a list with one row per document type from DropDownUtil.documents and matches each row to
 * a stored DocumentDetail by document id, showing its picture or a default icon. onViewCreated
 * runs view lookup, helper setup, loading of the detail list and row building in that order,
 * because building the rows reads both the helpers and documentDetails. Tapping a row's change
 * label stores that row's id and ImageView in fields and opens the picker. The picker's callback
 * previews the image, then either uploads it and updates documentDetails or, in offline mode,
 * passes the local path to the static onDocumentSelected listener. The detail list survives
 * recreation as JSON in the saved state.
 */
package sk.gov.renrilio.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.DocumentDetail
import sk.gov.renrilio.entities.KeyValue
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.util.DropDownUtil
import sk.gov.renrilio.util.ImageUploader
import sk.gov.renrilio.util.UiHelper

/**
 * Lists one upload row per document type, shows any stored picture for each, and lets the user
 * replace it by uploading it or, offline, handing it to onDocumentSelected.
 */
class DocumentDetailFragment2 : Fragment() {

/**
 * Pictures currently stored per document type, matched by document id; filled in
 * loadDocumentDetails, changed by uploads and removals, and written back in onSaveInstanceState.
 */
private lateinit var documentDetails: ArrayList<DocumentDetail>
    private lateinit var documentParent: LinearLayout
    private var dropDownUtil: DropDownUtil? = null
    private var farmerId: Int? = null
    private var alertDialog: AlertDialog? = null
    private lateinit var imageUploader: ImageUploader
    private lateinit var uiHelper: UiHelper
    private var documentSelectionListener: DocumentSelectionListener? = null
    /**
     * Set by a change click and read when the picked image comes back, so the upload goes to the
     * row tapped most recently.
     */
    private var selectedDocumentId: Int? = null
    /**
     * Row image that previews the picked picture; showImagePicker requires it to be set already.
     */
    private var selectedDocumentPic: ImageView? = null

    interface DocumentSelectionListener {
        fun onDocumentSelected(documentDetail: DocumentDetail)
    }

    fun setDocumentSelectionListener(listener: DocumentSelectionListener) {
        this.documentSelectionListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_document_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews(view)
        setupDependencies()
        loadDocumentDetails(savedInstanceState)
        displayDocuments()
    }

    private fun initializeViews(view: View) {
        documentParent = view.findViewById(R.id.documentParent)
    }

    private fun setupDependencies() {
        dropDownUtil = DropDownUtil(activity)
        imageUploader = ImageUploader(requireContext())
        uiHelper = UiHelper(requireContext())
    }

    /**
     * Cached offline details, when present in offline mode, are used first. Otherwise a saved
     * state flagged "resume" beats the fragment arguments, so edits made before recreation are
     * kept rather than replaced by the JSON originally passed in.
     */
    private fun loadDocumentDetails(savedInstanceState: Bundle?) {
        val type = object : TypeToken<ArrayList<DocumentDetail>>() {}.type
        documentDetails = if (Constants.OFFLINE_MODE && OfflineFarmer.offlineFarmer.documentDetails != null) {
            OfflineFarmer.offlineFarmer.documentDetails
        } else {
            if (savedInstanceState != null && savedInstanceState.getBoolean("resume")) {
                Gson().fromJson(savedInstanceState.getString("documentDetails"), type)
            } else {
                Gson().fromJson(arguments?.getString("documentDetails"), type)
            }
        }
        // Bundle.getInt gives 0 for a missing key, so farmerId is null only when the fragment has
        // no arguments at all.
        farmerId = arguments?.getInt("farmerId")
    }

    private fun displayDocuments() {
        // Rows follow the order of dropDownUtil.documents; nothing is added when that list is
        // null.
        dropDownUtil?.documents?.forEach { doc ->
            val docView = createDocumentView(doc)
            documentParent.addView(docView)
        }
    }

    private fun createDocumentView(document: KeyValue): View {
        // The row is inflated without a parent, so its layout params are set here; the margins are
        // raw pixel values.
        val docView = layoutInflater.inflate(R.layout.listview_row_document_upload, null, false).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(10, 20, 10, 0)
            }
        }

        val documentPic: ImageView = docView.findViewById(R.id.documentPic)
        val title: TextView = docView.findViewById(R.id.title)
        val change: TextView = docView.findViewById(R.id.change)

        title.text = document.name
        setupDocumentImage(document.id, documentPic)
        setupChangeButton(document.id, documentPic, change)

        return docView
    }

    /**
     * A document type with no stored detail shows the default file icon and gets no full-screen
     * click handler.
     */
    private fun setupDocumentImage(documentId: Int, documentPic: ImageView) {
        val documentDetail = getDocumentDetail(documentId)
        if (documentDetail == null) {
            Glide.with(requireContext())
                .load(R.drawable.ic_default_file)
                .into(documentPic)
        } else {
            loadDocumentImage(documentDetail, documentPic)
        }
    }

    /**
     * Offline, fileName is read as a local file path; online, it is appended to the server's
     * upload folder address. The same location, as a string, is passed to the full-screen viewer
     * on click.
     */
    private fun loadDocumentImage(documentDetail: DocumentDetail, documentPic: ImageView) {
        val imagePath: Any = if (Constants.OFFLINE_MODE) {
            Uri.fromFile(File(documentDetail.fileName))
        } else {
            "https://agrms.sikkim.gov.in/uploads/document/${documentDetail.fileName}"
        }

        Glide.with(requireContext())
            .load(imagePath)
            .into(documentPic)

            documentPic.setOnClickListener {
                showFullScreenImage(imagePath.toString())
            }
    }

    private fun setupChangeButton(documentId: Int, documentPic: ImageView, change: TextView) {
        // For the organic-admin role the change label is hidden, which makes every row read-only.
        if (Constants.SELECTED_ROLE != "ROLE_ORGANIC_ADMIN") {
            change.setOnClickListener {
                selectedDocumentId = documentId
                selectedDocumentPic = documentPic
                showImagePicker()
            }
        } else {
            change.visibility = View.GONE
        }
    }

    /**
     * Finds the document type by display name, drops every detail with that type's id and rebuilds
     * the rows; an unknown name changes nothing.
     */
    private fun removeDocument(documentName: String) {
        val document = dropDownUtil?.documents?.find { it.name == documentName }
        document?.also {
            documentDetails.removeAll { detail -> detail.document?.id == it.id }
            refreshDocumentViews()
        }
    }

    private fun refreshDocumentViews() {
        // Old rows are cleared first, otherwise each rebuild would append a second copy of every
        // row.
        documentParent.removeAllViews()
        displayDocuments()
    }

    /**
     * The listener is registered statically on GeneralImageFetcherFragment after the dialog is
     * shown, and selectedDocumentPic is dereferenced with !!, so this must follow a change click.
     */
    private fun showImagePicker() {
        val fetcher = GeneralImageFetcherFragment(800, 800)
        fetcher.show(childFragmentManager, "")
        GeneralImageFetcherFragment.setOnOptionSelectedListener(OnImageSelected(selectedDocumentPic!!))
    }

    private fun showFullScreenImage(imagePath: String) {
        val fullScreenImageView = FullScreenImageView()
        val bundle = Bundle()
        bundle.putString("imagePath", imagePath)
        fullScreenImageView.arguments = bundle
        fullScreenImageView.show(childFragmentManager, "")
    }

    /**
     * Camera and gallery results take the same path into displayAndUploadImage.
     */
    inner class OnImageSelected(private val imageView: ImageView) : GeneralImageFetcherFragment.OnOptionSelectedListener {
        override fun onCamera(uri: Uri) {
            displayAndUploadImage(imageView, uri)
        }

        override fun onGallery(uri: Uri) {
            displayAndUploadImage(imageView, uri)
        }
    }

    /**
     * The preview appears at once, before any upload finishes; with no selected document id
     * nothing is uploaded.
     */
    private fun displayAndUploadImage(imageView: ImageView, uri: Uri?) {
        Glide.with(this).load(uri).centerCrop()
            .placeholder(R.drawable.farmer_avatar)
            .error(R.drawable.farmer_avatar)
            .into(imageView)

        selectedDocumentId?.let { uploadImage(uri, it, farmerId.toString()) }
    }

    /**
     * Online, the uploader's callback supplies the server file name, which updateObject stores
     * before rebuilding the rows. Offline, only the URI's path is passed on, and a URI without a
     * path is not saved.
     */
    private fun uploadImage(uri: Uri?, documentId: Int, farmerId: String) {
        if (!Constants.OFFLINE_MODE) {
            imageUploader.uploadImage(uri, documentId, farmerId) { fileName ->
                updateObject(documentId, fileName)
                uiHelper.showToast("Image uploaded successfully")
            }
        } else {
            uiHelper.showToast("Internet is not working... Saving it in local device")
            uri?.path?.let {
                saveOffline(
                    documentId,
                    it
                )
            }
        }
    }

    /**
     * An existing detail for the id gets the new file name. Otherwise a new detail is added, but
     * only for a known document type, with an empty name when none came back. For example, a first
     * upload for id 3 adds DocumentDetail(3, type 3, fileName).
     */
    private fun updateObject(documentId: Int, fileName: String?) {
        documentDetails.find { it.document?.id == documentId }?.also { detail ->
            detail.fileName = fileName
        } ?: run {
            val document = dropDownUtil?.documents?.find { it.id == documentId }
            document?.also {
                documentDetails.add(DocumentDetail(documentId, it, fileName ?: ""))
            }
        }
        refreshDocumentViews()
    }

    /**
     * The offline detail carries 0 as its first value, a KeyValue with the generic name Document,
     * and the local file path as its file name.
     */
    private fun saveOffline(documentId: Int, filePath: String) {
        val value = KeyValue(documentId, "Document")
        val documentDetail = DocumentDetail(0, value, filePath)
        // onDocumentSelected is lateinit, so calling this before setOnDocumentSelectedListener throws
        // UninitializedPropertyAccessException.
        onDocumentSelected.onSelected(documentDetail)
    }

    private fun getDocumentDetail(documentId: Int): DocumentDetail? {
        return documentDetails.find { it.document?.id == documentId }
    }

    /**
     * Interface notified with a document picture saved on the device.
     */
    interface OnDocumentSelectedListener {
        fun onSelected(documentDetail: DocumentDetail)
    }

    /**
     * The "resume" flag tells loadDocumentDetails to prefer this JSON over the fragment arguments
     * when the view is rebuilt.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("resume", true)
        outState.putString("documentDetails", Gson().toJson(documentDetails))
    }

    companion object {
        /**
         * Static reference notified with a document picture saved on the device.
         */
        lateinit var onDocumentSelected: OnDocumentSelectedListener

        /**
         * Sets the listener for document pictures saved on the device.
         *
         * @param listener Listener for document pictures saved on the device
         */
        fun setOnDocumentSelectedListener(listener: OnDocumentSelectedListener) {
            onDocumentSelected = listener
        }
    }
}
