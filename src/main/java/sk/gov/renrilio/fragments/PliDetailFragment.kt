/*
 * Shows one PLI record in a dialog, where it can be viewed, created, edited, verified, approved or
 * rejected, and sends changes to the server through Retrofit or, in offline mode, straight to a
 * listener. onViewCreated binds the views and reads the optional "pli" JSON and "farmerId"
 * arguments. It then opens either an editable add form or a read-only view with status buttons
 * chosen by role. Form choices are held in the selected* fields, copied into pli by
 * setPliDetailValue and sent by savePLI, while status buttons go through showRemarks to updatePli.
 * A picked receipt image sets imageUploadRequired and receiptUri, so the save and update callbacks
 * follow up with uploadImage. Results reach the host through the static onPliUpdate listener,
 * which must be set before any save, because reading an unset lateinit property throws.
 */
package sk.gov.renrilio.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.io.File
import java.util.Calendar

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Crop
import sk.gov.renrilio.entities.PLI
import sk.gov.renrilio.entities.response.PliReceiptUploadResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.DropDownUtil
import sk.gov.renrilio.util.PathUtil

/**
 * Dialog fragment whose layout is inflated in onCreateView and wired up in onViewCreated.
 */
class PliDetailFragment : DialogFragment() {
    lateinit var addReceipt: Button
    lateinit var progressBar: ProgressBar
    lateinit var marketingCompany: TextView
    lateinit var remarks: TextView
    lateinit var remarksParent: View
    lateinit var cropName: TextView
    lateinit var quantity: EditText
    lateinit var receiptImage: ImageView
    lateinit var receiptNo: EditText
    lateinit var receivedStatus: TextView
    lateinit var amount: TextView
    lateinit var date: TextView
    lateinit var submit: Button
    lateinit var edit: FloatingActionButton
    lateinit var statusParent: LinearLayout
    lateinit var approve: Button
    lateinit var verify: Button

    /**
     * Tracks only the edit-button toggle; add mode calls enableEdit directly and leaves this
     * false.
     */
    var editMode = false

    /**
     * Day-month-year string written by the date picker, or the existing pli's date as received.
     */
    var selectedDate: String? = null
    var selectedCrop: Crop? = null
    var selectedMarketingCompany: Int? = null
    var selectedReceived: Boolean? = null
    var farmerId: Int? = null

    /**
     * Receipt picked through GeneralImageFetcherFragment; it is resolved to a file path only when
     * saving or uploading.
     */
    var receiptUri : Uri? = null

    var pli: PLI? = null
    /**
     * Becomes true once an image is picked, which makes the save and update callbacks run
     * uploadImage instead of reporting at once.
     */
    var imageUploadRequired = false

    /**
     * These members live in the companion, so every instance of this dialog shares them and they
     * outlive it; the last registered listener wins.
     */
    companion object{
        lateinit var onPliUpdate: OnPliUpdateListener

        /**
         * setPliDetailValue rewrites this on each save: false when a new PLI was created, true
         * when an existing one was changed.
         */
        var isEdit = true

        fun setOnPliUpdateListener(onPliUpdateListener: OnPliUpdateListener){
            this.onPliUpdate = onPliUpdateListener
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pli, container, false)
    }

    var dropDownUtil : DropDownUtil? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.progressBar = view.findViewById(R.id.progressBar)
        this.addReceipt = view.findViewById(R.id.addReceipt)

        dropDownUtil = DropDownUtil(activity)
        marketingCompany = view.findViewById(R.id.marketing)
        cropName = view.findViewById(R.id.cropName)
        quantity = view.findViewById(R.id.qty)
        receivedStatus = view.findViewById(R.id.receiveStatus)
        date = view.findViewById(R.id.date)
        submit = view.findViewById(R.id.submit)
        edit = view.findViewById(R.id.edit)
        receiptNo = view.findViewById(R.id.receiptNo)
        receiptImage = view.findViewById(R.id.receiptImage)
        statusParent = view.findViewById(R.id.statusParent)
        approve = view.findViewById(R.id.approve)
        verify = view.findViewById(R.id.verify)
        remarks = view.findViewById(R.id.remarks)
        remarksParent = view.findViewById(R.id.remarksParent)
        amount = view.findViewById(R.id.amount)

        // When pli is null we will open edit mode
        val pliJson = arguments?.getString("pli")
        // Bundle.getInt returns 0 for a missing key, so farmerId is non-null whenever arguments
        // exist.
        farmerId = arguments?.getInt("farmerId")
        // No pli argument means a new record, so the form opens editable, shows the remarks row
        // and hides the edit toggle.
        if (pliJson == null) {
            //if we are adding
            enableEdit()
            this.remarksParent.visibility = View.VISIBLE
            edit.visibility = View.GONE
        } else {
            this.remarksParent.visibility = View.GONE
            // The parsed record takes the farmerId from the arguments, replacing whatever the JSON
            // held.
            this.pli = Gson().fromJson(pliJson, PLI::class.java)
            this.pli?.farmerId = farmerId
            this.selectedDate = pli?.date
            disableEdit()
            displayData()
        }

        // The fetcher's listener is set statically after show(); a picked image reaches
        // OnImageSelected, which stores the Uri and previews it.
        this.addReceipt.setOnClickListener{
            val optionDialog = GeneralImageFetcherFragment(700,700)
            optionDialog.show(childFragmentManager, "")
            GeneralImageFetcherFragment.setOnOptionSelectedListener(OnImageSelected())
        }

        // These status codes match displayData: 2 is Verified and 3 is Approved.
        this.verify.setOnClickListener {
            showRemarks(2)
        }

        this.approve.setOnClickListener {
            showRemarks(3)
        }

        // Switches between the read-only and the editable form; enableEdit also reattaches the
        // dropdown and submit handlers.
        edit.setOnClickListener {
            if (editMode) {
                disableEdit()
                editMode = false
            } else {
                enableEdit()
                editMode = true
            }
        }

        configureDatePicker(date)

        quantity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Recomputes the amount from the typed quantity, and with no crop chosen the previous
            // amount stays. Example: quantity 4 at a rate of 12.5 shows 50.0.
            override fun afterTextChanged(s: Editable) {
                if (s.toString() == ""){
                    amount.text = ""
                }else
                if (selectedCrop != null) {
                    amount.text = calculateAmount(s.toString().toInt()).toString()
                }
            }
        })

        // These roles never see the edit button, so they cannot make an existing record editable.
        if (Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN" || Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY") {
            edit.hide()
        }

    }

    /**
     * Collects optional remarks. The positive button applies the given status (2 to verify, 3 to
     * approve) and the negative button sets status 0 (rejected). Both paths store the remarks on
     * pli and send them through updatePli, and the !! calls require pli to be non-null.
     */
    fun showRemarks(status: Int){
        val editText = EditText(activity)
        val positiveText = if (status == 3) " Approve" else "Verify"
        var dialog = AlertDialog.Builder(activity)
            .setTitle("Remarks(Optional)")
            .setView(editText)
            .setPositiveButton(positiveText, DialogInterface.OnClickListener { dialog, which ->
                pli?.remarks = editText.text.toString()
                // An empty remark is replaced by "-", so the remark sent is never empty.
                if (pli?.remarks == ""){
                    pli?.remarks = "-"
                }

                // Any status other than 2 or 3 leaves pli unchanged and sends nothing.
                when(status) {
                    3 -> {
                        pli?.status = 3
                        updatePli(pli!!.remarks!!)
                    }

                    2 -> {
                        pli?.status = 2
                        updatePli(pli!!.remarks!!)
                    }
                }

            })
            .setNegativeButton("Reject", DialogInterface.OnClickListener { dialog, which ->
                pli?.remarks = editText.text.toString()
                if (pli?.remarks == ""){
                    pli?.remarks = "-"
                }
                // Rejection uses status 0 whichever action opened the dialog.
                pli?.status = 0
                updatePli(pli!!.remarks!!)
            })
            .create()
        dialog.show()
    }

    /**
     * Searches the rate list for the selected crop's id and multiplies the first match's
     * amountPerUnit by quantity. When no rate matches or no crop is selected, the result is 0.0.
     * Example: rate 12.5 and quantity 4 give 50.0.
     */
    private fun calculateAmount(quantity: Int): Float {
        var total = 0.0F
        for (pliRate in dropDownUtil?.pliRates!!){
            if (selectedCrop != null) {
                if (pliRate.crop.id == selectedCrop?.id) {
                    total = pliRate.amountPerUnit.toFloat() * quantity
                    break
                }
            }
        }
        return total
    }


    /**
     * Fills the read-only view from pli and seeds selectedMarketingCompany, selectedDate and
     * selectedReceived, so a later edit-and-save keeps those values. selectedCrop stays null, so
     * saving after an edit needs a crop picked from the dropdown first.
     */
    private fun displayData() {
        this.selectedMarketingCompany = pli?.marketingCompany
        this.selectedDate = pli?.date
        this.selectedReceived =  pli?.received

        // The company id is shown by name; a null or unknown id shows an empty string.
        this.marketingCompany.text = findMarketingCompanyName(pli?.marketingCompany)
        this.quantity.setText(pli?.quantity)
        this.amount.setText(pli?.amount)
        this.date.text = DatetimeUtil.getPrettyDate(pli?.date)

        statusParent.visibility = View.VISIBLE

        // Maps status codes to labels; any other value leaves the layout's text in place.
        when (pli?.status) {
            1 -> {
                this.receivedStatus.text = "Applied"
            }
            3 -> {
                this.receivedStatus.text = "Approved"
            }
            2 -> {
                this.receivedStatus.text = "Verified"
            }
            0 -> {
                this.receivedStatus.text = "Rejected"
            }
        }

        this.remarks.text = pli?.remarks

        // Offline records hold receiptImage as a local file path, while online records hold a
        // server file name appended to the upload folder address. Glide shows the document icon
        // while loading and on failure.
        if (Constants.OFFLINE_MODE) {
            verify.visibility = View.GONE
            pli?.receiptImage?.let { receiptImage.setImageURI(Uri.fromFile(File(it))) }
        } else {
            Glide.with(requireActivity())
                .load("https://agri-portal.example/uploads/pis_document/${pli?.receiptImage}")
                .centerCrop()
                .placeholder(R.drawable.ic_add_document)
                .error(R.drawable.ic_add_document)
                .into(receiptImage)
        }

        // When a receipt is stored, the add button is hidden and tapping the preview opens the
        // stored path or name full screen.
        if (pli?.receiptImage != null){
            this.addReceipt.visibility = View.GONE
            receiptImage.setOnClickListener {
              val fullScreenImageView = FullScreenImageView()
                val args = Bundle()
                args.putString("imagePath", pli?.receiptImage)
                fullScreenImageView.arguments = args
                fullScreenImageView.show(childFragmentManager, "")
            }
        }

    }

    /**
     * Returns the name of the first company whose id matches, or an empty string for a null or
     * unmatched id.
     */
    private fun findMarketingCompanyName(companyId: Int?): String {
        for (keyValue in dropDownUtil?.marketingCompanies!!) {
            if (companyId != null) {
                if (companyId == keyValue.id) {
                    return keyValue.name
                }
            }
        }
        return ""
    }

    /**
     * Makes the fields non-editable and flat, hides submit, then shows status buttons by role. The
     * approving authority gets Approve only for verified (2) records, and district admins and
     * block officers get Verify unless the record is already approved (3). Other roles keep the
     * buttons as laid out.
     */
    private fun disableEdit(){
        this.marketingCompany.keyListener = null
        this.marketingCompany.setBackgroundResource(R.drawable.none)
        this.cropName.keyListener = null
        this.cropName.setBackgroundResource(R.drawable.none)
        this.quantity.keyListener = null
        this.quantity.setBackgroundResource(R.drawable.none)
        this.remarks.keyListener = null
        this.remarks.setBackgroundResource(R.drawable.none)
        this.date.keyListener = null
        this.date.setBackgroundResource(R.drawable.none)
        amount.keyListener = null
        amount.setBackgroundResource(R.drawable.none)
        this.submit.visibility = View.GONE

        if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY") {
            if (pli != null && pli?.status != null && pli?.status == 2) {
                this.approve.visibility = View.VISIBLE
                this.verify.visibility = View.GONE
            }
        } else if (Constants.SELECTED_ROLE == "ROLE_DISTRICT_ADMIN" || Constants.SELECTED_ROLE == "ROLE_BLOCK_OFFICER") {
            if (pli != null && pli?.status != null && pli?.status == 3) {
                this.verify.visibility = View.GONE
                this.approve.visibility = View.GONE
            } else {
                this.verify.visibility = View.VISIBLE
                this.approve.visibility = View.GONE
            }
        }
    }

    /**
     * Limits quantity to digits, gives the picker fields rounded backgrounds and attaches the
     * dropdown and submit handlers.
     */
    private fun enableEdit(){
        this.quantity.keyListener = DigitsKeyListener.getInstance("0123456789")
        this.quantity.inputType = InputType.TYPE_CLASS_NUMBER
        this.marketingCompany.setBackgroundResource(R.drawable.edittext_rounded)
        this.cropName.setBackgroundResource(R.drawable.edittext_rounded)
        this.quantity.setBackgroundResource(R.drawable.edittext_rounded)
        this.date.setBackgroundResource(R.drawable.edittext_rounded)
        this.submit.visibility = View.VISIBLE
        this.setDropdown()

        // The checks run in order and stop at the first missing value, so each tap shows at most
        // one toast. savePLI runs only when crop, date, company and quantity are all set.
        this.submit.setOnClickListener {
            if (selectedCrop == null){
                toast("Crop not selected")
            }else if (selectedDate == null){
                toast("Date not selected")
            }else if (selectedMarketingCompany == null){
                toast("Marketing company not selected")
            }else if (this.quantity.text.toString() == ""){
                toast("Quantity cannot be empty")
            }else{
                savePLI()
            }
        }
    }

    fun toast(message: String){
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each tap builds a fresh popup whose menu item ids are the entity ids, and the click listener
     * passes the chosen id back to the matching setter.
     */
    fun setDropdown(){
        marketingCompany.setOnClickListener { v ->
            val popup = PopupMenu(activity, v)
            for (keyValue in dropDownUtil?.marketingCompanies!!){
                popup.menu.add(Menu.FIRST, keyValue.id, Menu.FIRST, keyValue.name)
            }
            popup.show()

            popup.setOnMenuItemClickListener { item ->
                setSelectedMarketingCompany(item.itemId)
                marketingCompany.text = item.title
                true
            }
        }


        cropName.setOnClickListener{ v ->
            val popup = PopupMenu(activity, v)
            for (crop in dropDownUtil?.crops!!){
                popup.menu.add(Menu.FIRST, crop.id, Menu.FIRST, crop.name)
            }
            popup.show()

            popup.setOnMenuItemClickListener { item ->
                setSelectedCrop(item.itemId)
                cropName.text = item.title
                true
            }
        }
    }

    // On dropdown item selection
    private fun setSelectedMarketingCompany(companyId: Int) {
        // Leaves selectedMarketingCompany unchanged when the id is not in the list.
        for (marketingCompany in dropDownUtil?.marketingCompanies!!) {
            if (companyId == marketingCompany.id) {
                selectedMarketingCompany = marketingCompany.id
                break
            }
        }
    }

    /**
     * Stores the whole Crop, because calculateAmount needs its id; an unknown id keeps the
     * previous selection.
     */
    private fun setSelectedCrop(cropId: Int) {
        for (crop in dropDownUtil?.crops!!) {
            if (cropId == crop.id) {
                selectedCrop = crop
                break
            }
        }
    }

    /**
     * When no record exists, creates a blank PLI carrying only farmerId and marks it as new. The
     * form state is then copied over pli in either case.
     */
    private fun setPliDetailValue(){
        if (pli == null) {
            isEdit = false
            pli = PLI(null, null, null, null, null, null, null, farmerId, null, null, null, null, null, null, null)
        } else {
            isEdit = true
        }

        // The amount comes from the displayed text, so it is whatever calculateAmount last wrote.
        pli?.date = selectedDate.toString()
        pli?.quantity = quantity.text.toString()
        pli?.amount = amount.text.toString()
        pli?.received = selectedReceived
        pli?.marketingCompany = selectedMarketingCompany
        pli?.receiptNumber = receiptNo.text.toString()
    }



    /**
     * Builds pli from the form, then either hands it to the listener (offline) or posts it to the
     * server.
     */
    private fun savePLI(){
        // User id from shared preferences; it is null only when the fragment has no activity.
        val uid = activity?.let { SharedPref.getInt(it, "uid") }

        setPliDetailValue()

        if (Constants.OFFLINE_MODE) {
            // Offline without an image, the listener receives the record and the dialog stays
            // open. With an image, the Uri is resolved to a file path stored on the record before
            // the listener call, and the dialog then closes.
            if (!imageUploadRequired) {
                if (onPliUpdate != null && pli != null) {
                    onPliUpdate.onUpdate(pli!!, isEdit)
                }
            } else {
                val path = PathUtil.getPath(context, receiptUri)
                pli?.receiptImage = path
                if (pli != null) {
                    onPliUpdate.onUpdate(pli!!, isEdit)
                }
                dismiss()
            }
        } else {
            // The spinner stays visible until a response or failure arrives.
            progressBar.visibility = View.VISIBLE
            val api = ApiClient.getClient(requireContext()).create(ApiService::class.java)

            val call = api.savePli(uid, pli)

            call.enqueue(object : Callback<PLI> {
                override fun onResponse(call: Call<PLI>?, response: Response<PLI>?) {
                    // A non-successful response is routed into onFailure with a null Throwable, so
                    // both cases show the same message.
                    if (response?.isSuccessful != true) return onFailure(call, null)
                    progressBar.visibility = View.GONE
                    Toast.makeText(activity, "Pli detail saved successfully", Toast.LENGTH_SHORT)
                        .show()
                    if (onPliUpdate != null) {
                        onPliUpdate.onUpdate(response?.body()!!, false)
                    }

                    // With a picked image, the saved server record, which carries the id, is used
                    // for the upload.
                    if (imageUploadRequired) {
                        response?.body()?.let { uploadImage(it, receiptUri) }
                    }else{
                        if (onPliUpdate != null) {
                            onPliUpdate.onUpdate(response?.body()!!, true)
                        }
                    }
                }

                override fun onFailure(call: Call<PLI>?, t: Throwable?) {
                    progressBar.visibility = View.GONE
                    val snackbar = Snackbar
                        .make(submit, "Unable to save pli detail", Snackbar.LENGTH_LONG)
                    snackbar.show()
                }
            })
        }
    }

    /**
     * The picker opens on today's date and cannot select a future day, because maxDate is now. A
     * pick writes display text such as day, month name and year to the view, and stores a
     * zero-padded day-month-year string in selectedDate. For example, day 5 with zero-based month
     * 0 is stored starting with "05-01-".
     */
    private fun configureDatePicker(textView: TextView) {
        val c = Calendar.getInstance()
        var year = c.get(Calendar.YEAR)
        var month = c.get(Calendar.MONTH)
        var day = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog =
            activity?.let {
                DatePickerDialog(
                    it,
                    { view, year, monthOfYear, dayOfMonth ->
                        val displayDate: String =
                            (dayOfMonth).toString() + " " + Constants.getMonthName(monthOfYear + 1) + ", " + year
                        textView.text = displayDate
                        val day: String = String.format("%02d", dayOfMonth)
                        val month: String = String.format("%02d", monthOfYear + 1)
                        selectedDate = "$day-$month-$year"
                    },
                    year,
                    month,
                    day
                )
            }

        val datePicker: DatePicker? = datePickerDialog?.datePicker
        datePicker?.maxDate = System.currentTimeMillis()

        // show() is wrapped so that any exception is only logged.
        textView.setOnClickListener {
            try {
                datePickerDialog?.show()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the status and remarks for the current pli id. The returned record goes to the
     * listener, or to uploadImage when an image was picked.
     */
    fun updatePli(remarks: String){
        val uid = activity?.let { SharedPref.getInt(it, "uid") }
        progressBar.visibility = View.VISIBLE
        val api = ApiClient.getClient(requireContext()).create(ApiService::class.java)

        val call = api.updatePli(uid, pli?.id, pli?.status, remarks)

        call.enqueue(object : Callback<PLI> {
            override fun onResponse(call: Call<PLI>?, response: Response<PLI>?) {
                if (response?.isSuccessful != true) return onFailure(call, null)
                progressBar.visibility = View.GONE
                Toast.makeText(activity, "PIS updated successfully!!!", Toast.LENGTH_SHORT)
                    .show()

                if (imageUploadRequired) {
                    response?.body()?.let { uploadImage(it, receiptUri) }
                }else{
                    if (onPliUpdate != null) {
                        onPliUpdate.onUpdate(response?.body()!!, true)
                    }
                }
            }

            override fun onFailure(call: Call<PLI>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                val snackbar = Snackbar
                    .make(submit, "Unable to update", Snackbar.LENGTH_LONG)
                snackbar.show()
            }
        })
    }

    /**
     * Uploads the picked receipt file as multipart part "file" with the record id, then reports
     * the record with its local path set and closes the dialog. Nothing happens when receiptUri is
     * null.
     */
    private fun uploadImage(pli: PLI, uri: Uri?) {

        if (receiptUri != null){
            val path = PathUtil.getPath(context, uri)
            pli.receiptImage = path
            Toast.makeText(activity, "Uploading Image", Toast.LENGTH_SHORT).show()
            val api = ApiClient.getClient(requireContext()).create(ApiService::class.java)

            val file = File(path)
            val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)

            val multipartBody= MultipartBody.Part.createFormData("file", file.name, requestBody)

            val call = api.uploadPliImage(multipartBody, pli.id.toString())

            call.enqueue(object : Callback<PliReceiptUploadResponse> {
                override fun onResponse(
                    call: Call<PliReceiptUploadResponse>?,
                    response: Response<PliReceiptUploadResponse>?
                ) {
                    if (response?.isSuccessful != true) return onFailure(call, null)
                    Toast.makeText(
                        context,
                        "Image uploaded successfully",
                        Toast.LENGTH_SHORT
                    ).show()
                    if (onPliUpdate != null) {
                        onPliUpdate.onUpdate(pli, true)
                    }
                    dismiss()
                }

                // A failure only shows a toast, and the dialog stays open.
                override fun onFailure(call: Call<PliReceiptUploadResponse>?, t: Throwable?) {
                    Toast.makeText(
                        context,
                        "Unable to upload images",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
        }
    }

    /**
     * The flag lets hosts tell a newly added record from an updated one.
     */
    interface OnPliUpdateListener {
        fun onUpdate(pli: PLI, isEdit: Boolean)
    }

    /**
     * Both kinds of pick mark the receipt for upload and preview it; the Uri is resolved to a file
     * only when saving.
     */
    inner class OnImageSelected : GeneralImageFetcherFragment.OnOptionSelectedListener{
        override fun onCamera(uri: Uri) {
            imageUploadRequired = true
            receiptUri = uri
            Glide.with(requireActivity())
                .load(uri)
                .centerCrop()
                .placeholder(R.drawable.ic_add_document)
                .error(R.drawable.ic_add_document)
                .into(receiptImage)
        }

        override fun onGallery(uri: Uri) {
            imageUploadRequired = true
            receiptUri = uri
            Glide.with(requireActivity())
                .load(uri)
                .centerCrop()
                .placeholder(R.drawable.ic_add_document)
                .error(R.drawable.ic_add_document)
                .into(receiptImage)
        }
    }


}
