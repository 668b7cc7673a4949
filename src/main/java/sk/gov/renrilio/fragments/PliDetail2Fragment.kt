/*
 * Shows one PLI claim attached to a crop detail and lets the user create it, edit it, or verify,
 * approve or reject it, depending on the selected role. onViewCreated reads the "pli" and
 * "cropDetail" JSON arguments and the "farmerId" int. A PLI without an id opens in edit mode;
 * otherwise the dialog opens read-only through disableEdit and displayData. Submitting validates
 * the form, then setPliDetailValue copies the fields into pli. savePLI then either stores the PLI
 * on the crop detail (offline) or posts it, and uploadImage follows if a receipt was picked.
 * Status changes go through showRemarks and updatePli. Results reach callers through the
 * companion's shared onPliUpdate listener and isEdit flag, so setOnPliUpdateListener must be
 * called before any save or update completes.
 */
package sk.gov.renrilio.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import retrofit2.HttpException
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.CropDetail
import sk.gov.renrilio.entities.PLI
import sk.gov.renrilio.entities.response.PliReceiptUploadResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.DropDownUtil
import sk.gov.renrilio.util.PathUtil
import sk.gov.renrilio.util.ProgressAlertDialog

/**
 * Each instance works on one PLI and one CropDetail. Both are parsed from arguments and changed in
 * place as the user edits and saves.
 */
class PliDetail2Fragment : DialogFragment() {
    lateinit var marketingCompany: TextView
    lateinit var quantity: EditText
    lateinit var receivedStatus: TextView
    lateinit var date: TextView
    lateinit var submit: Button
    lateinit var close: ImageView
    lateinit var receiptNo: EditText
    lateinit var receiptImage: ImageView
    lateinit var edit: FloatingActionButton
    lateinit var addReceipt: Button
    lateinit var statusParent: LinearLayout
    lateinit var approve: Button
    lateinit var verify: Button
    lateinit var remarks: TextView
    lateinit var remarksParent: View
    lateinit var progressBar: ProgressBar
    /**
     * Source of the marketingCompanies and pliRates lists used for company names, the popup menu
     * and the amount rate. It is built in onViewCreated before any lookup runs.
     */
    var dropDownUtil: DropDownUtil? = null
    /**
     * These three hold the user's picks until setPliDetailValue copies them into pli. selectedDate
     * uses the day-month-year form written by the date picker, or the stored pli.date for an
     * existing record.
     */
    var selectedMarketingCompany: Int? = null
    var selectedReceived: Boolean? = null
    var selectedDate: String? = null
    lateinit var amount: TextView
    var pli: PLI? = null
    var farmerId:Int?=null
    var cropDetail:CropDetail?=null

    /**
     * Set together with imageUploadRequired by OnImageSelected. The flag decides whether a
     * successful save or update is followed by uploadImage.
     */
    var receiptUri: Uri? = null

    var imageUploadRequired: Boolean = false
    /**
     * Tracks only the edit button's toggle and starts false even when a new PLI opened in edit
     * mode. On a new PLI, the first tap therefore calls enableEdit again rather than disableEdit.
     */
    var editMode: Boolean = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout. All view lookups and wiring happen in onViewCreated, which
        // runs after this returns.
        return inflater.inflate(R.layout.fragment_pli2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.progressBar)
        addReceipt = view.findViewById(R.id.addReceipt)
        dropDownUtil = DropDownUtil(activity)
        marketingCompany = view.findViewById(R.id.marketing)
        quantity = view.findViewById(R.id.qty)
        receivedStatus = view.findViewById(R.id.receiveStatus)
        date = view.findViewById(R.id.date)
        submit = view.findViewById(R.id.submit)
        edit = view.findViewById(R.id.edit)
        close = view.findViewById(R.id.close)
        receiptNo = view.findViewById(R.id.receiptNo)
        receiptImage = view.findViewById(R.id.receiptImage)
        statusParent = view.findViewById(R.id.statusParent)
        approve = view.findViewById(R.id.approve)
        verify = view.findViewById(R.id.verify)
        remarks = view.findViewById(R.id.remarks)
        remarksParent = view.findViewById(R.id.remarksParent)
        amount = view.findViewById(R.id.amount)
        // Bundle.getInt returns 0 for a missing key, so farmerId is null only when there are no
        // arguments at all.
        farmerId = arguments?.getInt("farmerId")
        close.setOnClickListener {
            dismiss()
        }
        val gson = Gson()
        // Gson returns null for a null JSON string, so pli is null when no "pli" argument was
        // passed.
        pli = gson.fromJson(
            arguments?.getString("pli"),
            PLI::class.java
        )
        val cropGson = Gson()
         cropDetail = cropGson.fromJson(
            arguments?.getString("cropDetail"),
            CropDetail::class.java
        )

        // A null pli also takes this branch, because pli?.id is then null. setPliDetailValue
        // creates the object later, on submit.
        if (pli?.id == null) {
            pli?.cropDetailId = cropDetail?.id
            enableEdit()
        } else {
            // For an existing record, the farmerId argument replaces whatever the JSON carried, so
            // later saves use the caller's farmer.
            pli?.farmerId = farmerId
            selectedDate = pli?.date
            disableEdit()
            displayData()
        }


        // The image fetcher's listener is set through its class, not the shown instance. The
        // picked URI arrives in OnImageSelected.
        addReceipt.setOnClickListener {
            GeneralImageFetcherFragment(700, 700).show(
                childFragmentManager,
                ""
            )
            GeneralImageFetcherFragment.setOnOptionSelectedListener(OnImageSelected())
        }
        // Status 2 marks the claim as verified and status 3 as approved, matching the labels set
        // in displayData.
        verify.setOnClickListener {
            showRemarks(2)
        }
        approve.setOnClickListener {
            showRemarks(3)
        }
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

        // Recomputes the amount after every change. With an amountPerUnit of 5, typing "12" shows
        // "60.0"; clearing the field clears the amount.
        quantity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (s.toString() == "")
                    amount.text = ""
                else
                    amount.text =
                        calculateAmount(s.toString().toInt()).toString()

            }
        })
        // These roles never get the edit toggle. They can only use the verify and approve buttons
        // that disableEdit shows.
        if(Constants.SELECTED_ROLE=="ROLE_FIELD_OFFICER"||
            Constants.SELECTED_ROLE=="ROLE_ORGANIC_ADMIN"||
            Constants.SELECTED_ROLE=="ROLE_APPROVING_AUTHORITY")
        {
            edit.hide()
        }

    }

    /**
     * Asks for optional remarks, then sends the new status through updatePli. The positive button
     * applies the passed status (2 or 3), and "Reject" always sets status 0.
     */
    fun showRemarks(status:Int) {
        val remarks = EditText(activity)

        val action: String

        if (status == 3)
            action = " Approve"
        else
            action = "Verify"


        val dialog = AlertDialog.Builder(activity).setTitle("Remarks(Optional)")
            .setView(remarks)
            .setPositiveButton(action) { _, _ ->

                pli?.remarks = remarks.text.toString()
                // An empty remark becomes "-", so updatePli always receives a non-empty string.
                if(pli?.remarks=="")
                    pli?.remarks="-"
                when (status) {
                    2 -> {
                        pli?.status = 2
                        updatePli(pli?.remarks!!)
                    }
                    3 -> {
                        pli?.status = 3
                        updatePli(pli?.remarks!!)

                    }
                }


            }
            .setNegativeButton("Reject") { _, _ ->

                pli?.remarks = remarks.text.toString()
                if(pli?.remarks=="")
                    pli?.remarks="-"
                pli?.status = 0
                updatePli(pli?.remarks!!)

            }
            .create()

        dialog.show()

    }

    /**
     * Takes the first rate whose crop id equals the crop detail's crop id. If the crop detail or
     * its crop is null, the predicate is false and the result is 0f. Example: amountPerUnit 2.5
     * and quantity 40 give 100.0.
     */
    private fun calculateAmount(quantity: Int): Float {

        val pliRate =
            dropDownUtil?.pliRates!!.find {
                (cropDetail?.crop?.let { crop ->
                    cropDetail?.crop != null && it.crop.id == crop.id
                }) ?: false
            } ?: return 0f

        return pliRate.amountPerUnit.toFloat() * quantity

    }

    /**
     * Fills the read-only view from pli and seeds the selected values. Saving again without
     * touching a field keeps what was stored.
     */
    private fun displayData() {


        selectedMarketingCompany = pli?.marketingCompany
        selectedDate = pli?.date
        selectedReceived = pli?.received

        marketingCompany.text = findMarketingCompanyName(pli?.marketingCompany)
        // Setting the quantity fires the text watcher, which writes a computed amount. The next
        // line then replaces it with the stored amount, so the saved figure is the one shown.
        quantity.setText(pli?.quantity)
        amount.setText(pli?.amount)
        receiptNo.setText(pli?.receiptNumber)
        // The label shows the pretty form of the date, while selectedDate keeps the raw stored
        // string.
        date.text = DatetimeUtil.getPrettyDate(pli?.date)



            // The status row is shown for every existing record. A status other than 0 to 3 leaves
            // the label's text unchanged.
            statusParent.visibility = View.VISIBLE
            if (pli?.status == 1)
                receivedStatus.text = "Applied"
            else if (pli?.status == 3)
                receivedStatus.text = "Approved"
            else if (pli?.status == 2)
                receivedStatus.text = "Verified"
            else if (pli?.status == 0)
                receivedStatus.text = "Rejected"

            remarks.text = pli?.remarks
            // Offline, receiptImage is treated as a local file path. Online, it is appended as a
            // file name to the server upload folder that Glide loads from, with a placeholder on
            // error.
            if(Constants.OFFLINE_MODE)
            {
                verify.visibility=View.GONE
                pli?.receiptImage?.let { receiptImage.setImageURI(Uri.fromFile(File(it))) }
            }
            else {
                Glide.with(requireActivity())
                    .load("https://files.example/uploads/pis_document/" + pli?.receiptImage)
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_file)
                    .error(R.drawable.ic_default_file)
                    .into(receiptImage)
            }
        // Once a receipt exists, the add button is hidden and tapping the image opens it full
        // screen, using the same stored value as its path.
        if (pli?.receiptImage != null) {
            addReceipt.visibility = View.GONE
            receiptImage.setOnClickListener {
                val fullScreen = FullScreenImageView()
                val bundle = Bundle()
                bundle.putString("imagePath", pli?.receiptImage)
                fullScreen.arguments = bundle
                fullScreen.show(childFragmentManager, "")

            }
        }


    }

    /**
     * Linear scan that returns the first company with a matching id. It returns an empty string
     * for a null or unknown id.
     */
    private fun findMarketingCompanyName(companyId: Int?): String {

        dropDownUtil?.marketingCompanies!!.forEach {
            if (companyId != null && companyId == it.id)
                return it.name
        }
        return ""
    }

    /**
     * Removes the key listeners so the fields can't be typed into, and flattens their background.
     * It then shows the action buttons by role. An approving authority gets approve only on a
     * verified (2) claim. District admins and block officers get verify only on an applied (1)
     * claim. Other roles keep the buttons as they were.
     */
    private fun disableEdit() {
        marketingCompany.keyListener = null
        marketingCompany.setBackgroundResource(R.drawable.none)
        quantity.keyListener = null
        quantity.setBackgroundResource(R.drawable.none)
        remarks.keyListener = null
        remarks.setBackgroundResource(R.drawable.none)
        receiptNo.keyListener = null
        receiptNo.setBackgroundResource(R.drawable.none)
        date.keyListener = null
        date.setBackgroundResource(R.drawable.none)
        amount.keyListener = null
        amount.setBackgroundResource(R.drawable.none)
        submit.visibility = View.GONE
        if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY") {
            if (pli?.status == 2) {
                approve.visibility = View.VISIBLE
                verify.visibility = View.GONE

            }
        } else if (Constants.SELECTED_ROLE == "ROLE_DISTRICT_ADMIN"|| Constants.SELECTED_ROLE == "ROLE_BLOCK_OFFICER"){
            if (pli?.status == 3) {
                verify.visibility = View.GONE
                approve.visibility = View.GONE
            } else if (pli?.status == 1) {
                verify.visibility = View.VISIBLE
            } else {
                verify.visibility = View.GONE
            }
        }


    }

    /**
     * Quantity accepts digits only, so the watcher's toInt sees a plain number. The marketing
     * company is picked from the popup set up by setDropdown rather than typed.
     */
    private fun enableEdit() {
        quantity.keyListener = DigitsKeyListener.getInstance("0123456789")
        quantity.inputType = InputType.TYPE_CLASS_NUMBER
        marketingCompany.setBackgroundResource(R.drawable.edittext_rounded)
        quantity.setBackgroundResource(R.drawable.edittext_rounded)
        date.setBackgroundResource(R.drawable.edittext_rounded)
        receiptNo.setBackgroundResource(R.drawable.edittext_rounded)
        receiptNo.keyListener = TextKeyListener.getInstance()
        submit.visibility = View.VISIBLE


        setDropdown()
        // Checks run in order and stop at the first failure: date, company, empty quantity, then
        // quantity against yield. With a yield of 500, a quantity of 600 is refused; 500 passes.
        submit.setOnClickListener {


            if (selectedDate == null)
                toast("Date not selected")
            else if (selectedMarketingCompany == null)
                toast("Marketing company not selected")
            else if (quantity.text.toString() == "")
                toast("Quantity cannot be empty")
            else if (cropDetail?.yieldInKg!!.toDouble() < quantity.text.toString().toDouble()){
                Toast.makeText(requireActivity(),"Incentive quantity cannot be greater than crop yield quantity",Toast.LENGTH_SHORT).show()
            }
            else
                savePLI()


        }
    }

    fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each menu item uses the company id as its item id. That lets the click handler map the
     * chosen item back to a company.
     */
    fun setDropdown() {
        marketingCompany.setOnClickListener {
            val menu = PopupMenu(activity, it)
            dropDownUtil?.marketingCompanies!!.forEach { keyValue ->
                menu.menu.add(1, keyValue.id, 1, keyValue.name)
            }
            menu.show()
            menu.setOnMenuItemClickListener { item ->
                setSelectedMarketingCompany(item.itemId)
                marketingCompany.text = item.title
                true
            }
        }


    }

    /**
     * Updates selectedMarketingCompany only when the id is still in the list; otherwise the
     * previous pick stays.
     */
    private fun setSelectedMarketingCompany(companyId: Int) {
        dropDownUtil?.marketingCompanies!!.forEach {
            if (companyId == it.id) {
                selectedMarketingCompany = it.id
                return
            }
        }

    }

    /**
     * A new PLI starts with status 1 (Applied) and this farmerId. isEdit is false for a creation
     * (no PLI, or one without an id yet) and true for an existing record.
     */
    private fun setPliDetailValue() {
        // Every form value then overwrites the PLI's fields, including ones loaded from JSON.
        // Submit has already checked selectedDate, so toString here gets a real date.
        if (pli == null) {
            isEdit = false
            pli = PLI(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                farmerId,
                1,
                null,
                null,
                null,
                null,
                null,
                null
            )
        } else {
            isEdit = pli?.id != null
        }


        pli?.date = selectedDate.toString()
        pli?.quantity = quantity.text.toString()
        pli?.farmerId = farmerId
        pli?.amount = amount.text.toString()
        pli?.cropDetailId = cropDetail?.id
        pli?.received = selectedReceived
        pli?.marketingCompany = selectedMarketingCompany
        pli?.receiptNumber = receiptNo.text.toString()

    }

    /**
     * Offline, nothing is sent. The PLI is put on the crop detail that the listener receives. A
     * picked receipt's local path is stored on the PLI, the change is reported as an edit, and
     * the dialog closes; without a new image the change is reported but the dialog stays open.
     * Online, the PLI is saved first and the receipt is uploaded afterwards.
     */
    private fun savePLI() {
        // The user id comes from shared preferences under "uid". It is null if the fragment is no
        // longer attached to an activity.
        val userId = activity?.let { SharedPref.getInt(it, "uid") }
        setPliDetailValue()
        if(Constants.OFFLINE_MODE)
        {
            cropDetail?.pli = pli
            if(imageUploadRequired)
            {
                val realPath = PathUtil.getPath(context, receiptUri)
                pli?.receiptImage=realPath
                if (onPliUpdate != null) {
                    cropDetail?.let { onPliUpdate.onUpdate(it, true) }
                }
                dismiss()
            }
            else if(onPliUpdate!=null)
            {
                // isEdit was just set by setPliDetailValue, so the listener learns whether the
                // offline PLI is new.
                cropDetail?.let { onPliUpdate.onUpdate(it,isEdit) }
            }
        }
        else {
            // Online, the progress bar stays visible until a callback hides it.
            progressBar.visibility = View.VISIBLE
            val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
            val save = apiService.savePli(userId, pli)
            save.enqueue(object : Callback<PLI> {
                override fun onFailure(call: Call<PLI>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    val snackBar = Snackbar.make(submit, "Unable to save pli detail", Snackbar.LENGTH_LONG)
                    snackBar.show()
                }

                // Retrofit calls onResponse for every HTTP reply, error codes included; those take
                // the failure path.
                override fun onResponse(call: Call<PLI>, response: Response<PLI>?) {
                    // If the dialog was closed while the request was in flight, the reply is
                    // ignored so no view is touched.
                    if (!isAdded) return
                    if (response?.isSuccessful != true) return onFailure(call, Throwable(response?.message()))
                    progressBar.visibility = View.GONE
                    // The claim is saved now: sending the dialog again (after a failed upload)
                    // updates it instead of creating another.
                    response?.body()?.let { pli = it }
                    Toast.makeText(activity, "Pli detail saved successfully", Toast.LENGTH_SHORT)
                        .show()
                    if (onPliUpdate != null) {
                        // The crop detail gets the server's copy, which carries the assigned id.
                        cropDetail?.pli=response?.body()
                        cropDetail?.let { onPliUpdate.onUpdate(it,isEdit) }
                    }
                    // The upload uses the returned body, because uploadImage sends pli.id and a
                    // new claim only has an id after this save.
                    if (imageUploadRequired) {
                        if(response!=null)
                            response.body()
                                ?.let { uploadImage(it, receiptUri) }
                    }

                }

            })
        }


    }
    /**
     * The picker opens at today, and maxDate is set to now, so future days can't be chosen. A pick
     * is shown as day, month name and year, and stored zero-padded: day 5 with monthOfYear 2
     * stores "05-03-" followed by the year.
     */
    private fun configureDatePicker(date: TextView) {

        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val dialog  = activity?.let {
            DatePickerDialog(
                it,
                { _, mYear, monthOfYear, dayOfMonth ->
                    date.text =
                        "$dayOfMonth ${Constants.getMonthName(monthOfYear + 1)}, $mYear"
                    selectedDate =
                        "${String.format("%02d", dayOfMonth)}-${String.format("%02d", monthOfYear + 1)}-$mYear"
                },
                year,
                month,
                day
            )
        }
        val datePicker = dialog?.datePicker
        datePicker?.maxDate=System.currentTimeMillis()

        date.setOnClickListener {
            try {
                // The click only shows the dialog built above; any exception from showing it is
                // printed and otherwise ignored.
                dialog?.show()
            }
          catch (e:Exception){
              e.printStackTrace()
          }


        }
    }

    /**
     * Sends only the id, current status and remarks, not the other form fields. On success with a
     * picked receipt, uploadImage does the notifying and dismissing. Otherwise the listener gets
     * the returned PLI with isEdit true and the dialog closes.
     */
    fun updatePli(remarks:String) {
        val userId = activity?.let { SharedPref.getInt(it, "uid") }
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
        val update = apiService.updatePli(
            userId,
            pli?.id,
            pli?.status,
            remarks
        )
        update.enqueue(object : Callback<PLI> {
            override fun onFailure(call: Call<PLI>, t: Throwable) {
                progressBar.visibility = View.GONE
                val snackBar = Snackbar.make(submit, "Unable to update", Snackbar.LENGTH_LONG)
                snackBar.show()
            }

            override fun onResponse(call: Call<PLI>, response: Response<PLI>?) {
                // Same guard as in savePLI: a reply after the dialog is gone is dropped, and an
                // error status takes the failure path.
                if (!isAdded) return
                if (response?.isSuccessful != true) return onFailure(call, Throwable(response?.message()))
                progressBar.visibility = View.GONE
                Toast.makeText(activity, "PIS updated successfully!!!", Toast.LENGTH_SHORT).show()

              if(imageUploadRequired)
              {
                  if (response != null) {
                      response.body()?.let { uploadImage(it, receiptUri) }
                  }
              }
              else if(onPliUpdate!=null)
              {
                  cropDetail?.pli=response?.body()!!
                  cropDetail?.let { onPliUpdate.onUpdate(it,true) }
                  dismiss()
              }

            }

        })


    }
    /**
     * Camera and gallery picks are handled the same way: remember the URI, mark an upload as
     * needed and preview the image. Nothing is sent until the next save or status update.
     */
    inner class OnImageSelected : GeneralImageFetcherFragment.OnOptionSelectedListener {
        override fun onCamera(uri: Uri) {
            imageUploadRequired = true
            receiptUri = uri
            Glide.with(requireActivity())
                .load(uri)
                .centerCrop()
                .placeholder(R.drawable.ic_default_file)
                .error(R.drawable.ic_default_file)
                .into(receiptImage)


        }

        override fun onGallery(uri: Uri) {
            imageUploadRequired = true
            receiptUri = uri
            Glide.with(requireActivity())
                .load(uri)
                .centerCrop()
                .placeholder(R.drawable.ic_default_file)
                .error(R.drawable.ic_default_file)
                .into(receiptImage)

        }
    }

    /**
     * The PLI's receiptImage is set to the local path before the upload. On success it is replaced
     * by the server filePath; an error status is reported as a failed upload. The file goes in the
     * multipart field "file", and the id is sent as text.
     */
    private fun uploadImage(pli: PLI, uri: Uri?) {
        // The progress dialog is shown before the URI check, and each upload callback dismisses
        // it.
        val progressDialog =
            ProgressAlertDialog().get(requireContext(), "Uploading receipt...")
        progressDialog.show()
            if (receiptUri != null) {
                val realPath = PathUtil.getPath(context, uri)
                pli.receiptImage = realPath
                Toast.makeText(activity, "Uploading Image", Toast.LENGTH_SHORT).show()
                val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
                val file = File(realPath)
                // The file is sent as a multipart part named "file" with its own file name,
                // together with the PLI id as a string.
                val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                val fileToUpload = MultipartBody.Part.createFormData("file", file.name, requestFile)
                val uploadImage = apiService.uploadPliImage(fileToUpload, pli.id.toString())
                uploadImage.enqueue(object : Callback<PliReceiptUploadResponse> {
                    override fun onResponse(
                        call: Call<PliReceiptUploadResponse>,
                        response: Response<PliReceiptUploadResponse>
                    ) {
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        progressDialog.dismiss()

                        Toast.makeText(context, "Image uploaded successfully", Toast.LENGTH_SHORT)
                            .show()
                        if (onPliUpdate != null) {
                            // On success, the crop detail takes the uploaded PLI with receiptImage
                            // replaced by the server's filePath. It is reported as an update
                            // before the dialog closes.
                            cropDetail?.pli = pli
                            cropDetail?.pli!!.receiptImage = response.body()?.filePath
                            cropDetail?.let { onPliUpdate.onUpdate(it,true) }

                        }

                        dismiss()

                    }

                    override fun onFailure(call: Call<PliReceiptUploadResponse>, t: Throwable) {
                        progressDialog.dismiss()
                        Toast.makeText(context, "Unable to upload images", Toast.LENGTH_SHORT).show()

                    }
                })
            }


    }
    /**
     * Both members are shared by every instance of this dialog. A later setOnPliUpdateListener
     * call replaces the earlier listener, and isEdit keeps the value from the last
     * setPliDetailValue.
     */
    companion object {
        lateinit var onPliUpdate: OnPliUpdateListener
        var isEdit: Boolean = true
        fun setOnPliUpdateListener(onPliUpdateListener: OnPliUpdateListener) {
            onPliUpdate = onPliUpdateListener
        }
    }
    /**
     * Receives the crop detail holding the saved PLI. isEdit is false only when the PLI was being
     * created.
     */
    interface OnPliUpdateListener {
        fun onUpdate(cropDetail: CropDetail, isEdit:Boolean)
    }
}
