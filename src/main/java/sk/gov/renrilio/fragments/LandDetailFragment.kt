/*
 * Shows a dialog form for one land record of a farmer, filled from a JSON string in the arguments
 * or blank for a new record, and switches it between read-only and editable states. Choices from
 * the popup menus, the location picker and the image fetcher are kept in the selected fields and
 * parchaUri until submit passes its checks. Then setLandDetailValue and setTenantFarmerData copy
 * the form into landDetail, in that order. Offline, the record goes straight to the listener held
 * in the companion. Online, it is posted to the server and, if an image was picked, that image is
 * uploaded against the returned id before the listener is called.
 */
package sk.gov.renrilio.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment

import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.io.File
import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.LocationPickerActivity
import sk.gov.renrilio.entities.LandDetail
import sk.gov.renrilio.entities.TenantFarmer
import sk.gov.renrilio.entities.response.ParchaUploadResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil
import sk.gov.renrilio.util.EdittextUtil
import sk.gov.renrilio.util.PathUtil
import sk.gov.renrilio.util.ProgressAlertDialog

class LandDetailFragment : DialogFragment() {

    /**
     * Read from the "farmerId" argument. Bundle.getInt gives 0 when the key is absent, so this is
     * null only when the fragment has no arguments.
     */
    var farmerId: Int? = null
    /**
     * The record the form edits. It is parsed from the arguments, or created blank when a farmerId
     * exists. setLandDetailValue creates one if it is still null at save time.
     */
    var landDetail: LandDetail? = null
    lateinit var parchaType: TextView
    lateinit var manPower: TextView
    /**
     * Menu item ids, not display text. Submit refuses to save while the land type, cultivation
     * type or man power id is null.
     */
    var selectedLandType: Int? = null
    var selectedCultivationType: Int? = null
    /**
     * Set by the location picker result or copied from a stored record by displayData. Submit does
     * not check them, so they can be saved as null.
     */
    var selectedLatitude: Double? = null
    var selectedLongitude: Double? = null
    lateinit var landType: TextView
    lateinit var parchaNo: EditText
    lateinit var netAReaCultivated: EditText
    lateinit var khasraNo: EditText
    lateinit var farmSize: EditText
    lateinit var fab: FloatingActionButton
    lateinit var submit: Button
    lateinit var progressBar: ProgressBar
    /**
     * 0 is "Self" and 1 is "Share". A value of 1 brings up the tenant farmer fields.
     */
    var selectedManPower: Int? = null
    /**
     * These four point into the tenant layout that initTenantFarmer inflated most recently. They
     * stay null until that method runs.
     */
    var name: EditText? = null
    var aadharNumber: EditText? = null
    var phoneNumber: EditText? = null
    var address: EditText? = null
    lateinit var frame: ViewGroup
    /**
     * After setLandDetailValue this is the same object as landDetail.tenantFarmer, so
     * setTenantFarmerData writes straight into the record being saved.
     */
    var tenantFarmer: TenantFarmer? = null
    lateinit var dropDownUtil: DropDownUtil
    var editMode: Boolean = false
    /**
     * Registered in a property initializer, so the launcher exists before the fragment is created,
     * as the Activity Result API requires. A missing extra reads as 0.0. A null result intent
     * leaves both coordinates null.
     */
    val startForResult =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                val latitude = intent?.getDoubleExtra("latitude", 0.0)
                val longitude = intent?.getDoubleExtra("longitude", 0.0)
                // Handle the Intent
                selectedLatitude = latitude
                selectedLongitude = longitude
                // The text is the Double's string form; for example, 23.25 is shown as "23.25".
                tvLatitude.text = latitude.toString()
                tvLongitude.text = longitude.toString()
            }
        }
    lateinit var tvLatitude: TextView
    lateinit var tvLongitude: TextView
    lateinit var pickLocation: Button
    /**
     * Fields whose key listener is removed by disableEdit and restored by enableEdit.
     * onViewCreated fills it before the first disableEdit call.
     */
    var editTexts: ArrayList<EditText> = ArrayList()
    /**
     * Set only by OnImageSelected. The online save uses it to decide whether an upload follows the
     * record save.
     */
    var imageUploadRequired = false
    lateinit var uploadParchaImage: Button
    /**
     * Set only when an image is picked in this dialog. Submit refuses to save while it is null,
     * even for a record that already has a stored image.
     */
    var parchaUri: Uri? = null
    lateinit var parchaImage: ImageView
    lateinit var close: ImageView
    lateinit var parchaProgress: ProgressBar
    /**
     * Shown for the length of the image upload and dismissed in both upload callbacks.
     */
    lateinit var alertDialog: AlertDialog
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_land_detail, container, false)
    }

    /**
     * Views are bound first because disableEdit and enableEdit touch lateinit fields that would
     * throw if unset. dropDownUtil is also created before displayData, which uses it for lookups.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        alertDialog = ProgressAlertDialog().get(requireContext(), "Uploading...")
        parchaImage = view.findViewById(R.id.parchaImage)
        frame = view.findViewById(R.id.frame)
        close = view.findViewById(R.id.close)
        parchaNo = view.findViewById(R.id.parchaNo)
        khasraNo = view.findViewById(R.id.khasraNo)
        parchaProgress = view.findViewById(R.id.parchaProgress)
        uploadParchaImage = view.findViewById(R.id.uploadParcha)
        tvLatitude = view.findViewById(R.id.latitude)
        tvLongitude = view.findViewById(R.id.longitude)
        pickLocation = view.findViewById(R.id.pickLocation)
        netAReaCultivated = view.findViewById(R.id.netAreaCultivated)
        frame = view.findViewById(R.id.frame)
        pickLocation.setOnClickListener {
            startForResult.launch(Intent(activity, LocationPickerActivity::class.java))
        }
        close.setOnClickListener {
            dismiss()
        }
        progressBar = view.findViewById(R.id.progressBar)
        farmSize = view.findViewById(R.id.totalLand)
        manPower = view.findViewById(R.id.manPower)
        landType = view.findViewById(R.id.landType)
        submit = view.findViewById(R.id.submit)
        parchaType = view.findViewById(R.id.parchaType)
        fab = view.findViewById(R.id.edit)
        editTexts.add(farmSize)
        editTexts.add(netAReaCultivated)
        // Starts in the read-only look. The branch below turns editing on again for a new record.
        disableEdit()
        dropDownUtil = DropDownUtil(activity)
        farmerId = arguments?.getInt("farmerId")
        val landDetailString = arguments?.getString("landDetail")
        if (landDetailString == null) {
            isEdit = false
            // The new record gets a null tenant here because nothing has set tenantFarmer yet.
            // setLandDetailValue attaches one at save time.
            landDetail = farmerId
                ?.let {
                    LandDetail(
                        0, null, null, null, null,
                        null, null, null, null, null,
                        null, null, tenantFarmer, null, null,
                        null, null, null, null
                    )
                }
            // A new record opens editable straight away. A stored one opens read-only and needs
            // the fab to edit.
            enableEdit()
        } else {
            isEdit = true
            // isEdit lives in the companion, so every open dialog shares this value. It is later
            // passed to the listener.
            landDetail = Gson().fromJson(landDetailString, LandDetail::class.java)
            displayData()
            disableEdit()
        }
        // Each tap flips between the read-only and editable states and records the new state in
        // editMode.
        fab.setOnClickListener {
            if (editMode) {
                disableEdit()
                editMode = false
            } else {
                enableEdit()
                editMode = true
            }
        }
        // This runs after the mode is chosen, so for these roles it overrides the pickLocation
        // visibility that enableEdit sets. Without the fab, a stored record cannot be switched to
        // editing.
        if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY"
            || Constants.SELECTED_ROLE == "ROLE_EXECUTIVES"
            || Constants.SELECTED_ROLE == "ROLE_FARMER"
            || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN"
        ) {
            fab.hide()
            pickLocation.visibility = View.GONE
        }
    }

    /**
     * Uses landDetail!! throughout, so it must only run after landDetail is set from the
     * arguments. It also copies the stored ids into the selected fields, so a submit without
     * touching the menus keeps the stored choices.
     */
    private fun displayData() {
        parchaNo.setText(landDetail!!.parchaNo)
        khasraNo.setText(landDetail!!.khasraNo)
        farmSize.setText("${landDetail!!.totalLandInAcre}")
        // The stored id is looked up in dropDownUtil.landTypes, and the label is left empty when
        // the lookup gives null.
        landType.text = landDetail!!.landType?.let {
            dropDownUtil.getLandType(it, dropDownUtil.landTypes)?.name
        }
        val keyValue =
            landDetail!!.manPower?.let {
                dropDownUtil.getLandType(it, dropDownUtil.manPowers)
            }
        manPower.text = keyValue?.name
        // Id 1 matches the "Share" item of the man power menu, so stored shared records show their
        // tenant details.
        if (keyValue?.id == 1) {
            initTenantFarmer()
            showTenantDetail(landDetail?.tenantFarmer)
        }
        // Cultivation type 0 shows "Self". Any other value, including null, shows "Chained", the
        // label of item 1 in the parchaType menu.
        parchaType.text = if (landDetail?.cultivationType != null && landDetail?.cultivationType == 0) "Self" else "Chained"
        tvLatitude.text = landDetail!!.latitude.toString()
        tvLongitude.text = landDetail!!.longitude.toString()
        netAReaCultivated.setText(landDetail?.netAreaCultivated)
        selectedLandType = landDetail!!.landType
        selectedCultivationType = landDetail!!.cultivationType
        selectedManPower = landDetail!!.manPower
        selectedLatitude = landDetail!!.latitude
        selectedLongitude = landDetail!!.longitude
        // Only a stored image name triggers loading the server copy. It also enables the "change"
        // action and full-screen viewing.
        if (landDetail?.parchaImage != null) {
            Glide.with(requireActivity())
                .load("https://landrecords.example/uploads/land_parcha/" + landDetail?.parchaImage)
                .centerCrop()
                .placeholder(R.drawable.ic_default_file)
                .error(R.drawable.ic_default_file)
                .into(parchaImage)
            uploadParchaImage.text = "Change Parcha Image"
            uploadParchaImage.setOnClickListener {
                // The listener is set through a static method on the fetcher class right after
                // show, so picks from this dialog go to OnImageSelected.
                GeneralImageFetcherFragment(1000, 1000).show(childFragmentManager, "")
                GeneralImageFetcherFragment.setOnOptionSelectedListener(OnImageSelected())
            }
            parchaImage.setOnClickListener {
                val fullScreenImageView = FullScreenImageView()
                val bundle = Bundle()
                bundle.putString(
                    "imagePath",
                    "https://landrecords.example/uploads/land_parcha/" + landDetail?.parchaImage
                )
                fullScreenImageView.arguments = bundle
                fullScreenImageView.show(childFragmentManager, "")
            }

        }
    }

    /**
     * Clearing keyListener stops typing into those fields. Removing the backgrounds makes them
     * look like plain text, and hiding submit prevents saving.
     */
    private fun disableEdit() {
        for (editText in editTexts) {
            editText.keyListener = null
            editText.setBackgroundResource(R.drawable.none)
        }
        manPower.setBackgroundResource(R.drawable.none)
        landType.setBackgroundResource(R.drawable.none)
        parchaType.setBackgroundResource(R.drawable.none)
        tvLatitude.setBackgroundResource(R.drawable.none)
        tvLongitude.setBackgroundResource(R.drawable.none)
        parchaNo.setBackgroundResource(R.drawable.none)
        khasraNo.setBackgroundResource(R.drawable.none)
        if (pickLocation.isVisible) {
        }
        manPower.setOnClickListener(null)
        landType.setOnKeyListener(null)
        parchaType.keyListener = null
        submit.visibility = View.GONE
    }

    /**
     * Restores typing, brings back the rounded backgrounds, and sets up the menus, the submit
     * checks and the image button. It can run more than once, and each call replaces the earlier
     * listeners.
     */
    private fun enableEdit() {
        for (editText in editTexts) {
            if (editText.id == R.id.manPower || editText.id == R.id.landType) {
                editText.keyListener = TextKeyListener.getInstance(
                    false,
                    TextKeyListener.Capitalize.WORDS
                )
            } else {
                editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                // Accepts digits, dots and slashes while typing. Submit still rejects anything
                // that is not a plain decimal.
                editText.keyListener = DigitsKeyListener.getInstance("0123456789./")
            }
            editText.setBackgroundResource(R.drawable.edittext_rounded)
        }
        // Passes setrestriction a pattern of digits, spaces and slashes, and also commas for
        // khasraNo. A word-capitalising key listener is set afterwards.
        EdittextUtil().setrestriction(parchaNo, "[0-9 /]*")
        EdittextUtil().setrestriction(khasraNo, "[0-9 /,]*")

        khasraNo.keyListener = TextKeyListener.getInstance(
            false, TextKeyListener.Capitalize.WORDS
        )

        parchaNo.keyListener =
            TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS)

        parchaNo.setBackgroundResource(R.drawable.edittext_rounded)
        khasraNo.setBackgroundResource(R.drawable.edittext_rounded)
        manPower.setBackgroundResource((R.drawable.edittext_rounded))
        landType.setBackgroundResource(R.drawable.edittext_rounded)
        parchaType.setBackgroundResource(R.drawable.edittext_rounded)
        tvLatitude.setBackgroundResource(R.drawable.edittext_rounded)
        tvLongitude.setBackgroundResource(R.drawable.edittext_rounded)
        // The coordinates can only come from the location picker, so typing into them stays off.
        tvLongitude.keyListener = null
        tvLatitude.keyListener = null
        pickLocation.visibility = View.VISIBLE
        submit.visibility = View.VISIBLE
        configurePopupMenu()
        // The checks run in order, and only the first failing one shows a toast. For example, an
        // empty parcha number with no image reports only the parcha number.
        submit.setOnClickListener {
            when {
                parchaNo.text.toString().isEmpty() -> {
                    toast("Parcha Number cannot be empty")
                }

                khasraNo.text.toString().isEmpty() -> {
                    toast("Khasra Number cannot be empty")
                }

                farmSize.text.toString().toDoubleOrNull() == null -> {
                    toast("Total land is not a valid number")
                }

                selectedCultivationType == null -> {
                    toast("Parcha type not selected")
                }

                selectedLandType == null -> {
                    toast("Land Type not selected")
                }

                selectedManPower == null -> {
                    toast("Man Power not selected")
                }

                parchaUri == null -> {
                    toast("Parcha Image not selected")
                }

                else -> {
                    saveLandDetail()
                }
            }

        }
        uploadParchaImage.setOnClickListener {
            GeneralImageFetcherFragment(1000, 1000).show(childFragmentManager, "")
            GeneralImageFetcherFragment.setOnOptionSelectedListener(OnImageSelected())
        }
    }


    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Copies the form and the selected ids into landDetail, creating a blank record if none exists
     * yet. It must run before setTenantFarmerData, which writes into the tenant object linked
     * here.
     */
    private fun setLandDetailValue() {
        if (landDetail == null) {
            tenantFarmer = TenantFarmer()
            landDetail = LandDetail(
                0, null, null, null, null,
                null, null, null, null, null, null, null, tenantFarmer, null, null
                , null, null, null, null
            )
        }
        landDetail?.parchaNo = parchaNo.text.toString()
        landDetail?.khasraNo = khasraNo.text.toString()
        landDetail?.landType = selectedLandType
        landDetail?.manPower = selectedManPower
        landDetail?.cultivationType = selectedCultivationType
        // submit lets only a plain decimal through; an empty field or, for example, "1/2" or
        // "1.2.3" is refused there.
        landDetail?.totalLandInAcre = farmSize.text.toString().toDouble()
        // Copied as they are, so coordinates that were never picked are saved as null.
        landDetail?.latitude = selectedLatitude
        landDetail?.longitude = selectedLongitude
        landDetail?.netAreaCultivated = netAReaCultivated.text.toString()
        // Keeps tenantFarmer pointing at the same object as landDetail.tenantFarmer, so later
        // writes from the form shown land in the saved record.
        if (landDetail?.tenantFarmer != null) {
            tenantFarmer = landDetail?.tenantFarmer
        } else {
            tenantFarmer = TenantFarmer()
            landDetail?.tenantFarmer = tenantFarmer
        }

    }

    /**
     * In every menu, the item id becomes the stored value and the item title becomes the shown
     * label. Each menu replaces the value picked before.
     */
    private fun configurePopupMenu() {
        landType.setOnClickListener { view ->
            val popupMenu = PopupMenu(activity, view)
            for (keyValue in dropDownUtil.landTypes) {
                // The land type menu is built from dropDownUtil.landTypes, using each entry's id
                // as the item id, so displayData can look the name up from the same id.
                popupMenu.menu.add(1, keyValue.id, 1, keyValue.name)
            }
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                selectedLandType = item.itemId
                landType.text = item.title
                true
            }
        }
        parchaType.setOnClickListener { view ->
            val popupMenu = PopupMenu(activity, view)
            // Ids 0 and 1 match the mapping displayData uses to turn a stored cultivationType back
            // into "Self" or "Chained".
            popupMenu.menu.add(1, 0, 1, "Self")
            popupMenu.menu.add(1, 1, 1, "Chained")
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                selectedCultivationType = item.itemId
                parchaType.text = item.title
                true
            }
        }
        manPower.setOnClickListener { view ->
            val popupMenu = PopupMenu(activity, view)
            popupMenu.menu.add(1, 0, 1, "Self")
            popupMenu.menu.add(1, 1, 1, "Share")
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                selectedManPower = item.itemId
                if (item.itemId == 1) {
                    frame.visibility = View.VISIBLE
                    // Each pick of "Share" inflates and adds another tenant layout to frame. The
                    // tenant field references then point to the newest one.
                    initTenantFarmer()
                    // Before the first save tenantFarmer can be null, and then the new fields are
                    // left empty.
                    showTenantDetail(tenantFarmer)
                } else {
                    frame.visibility = View.GONE
                }
                manPower.text = item.title
                true
            }
        }
    }

    /**
     * The layout is inflated without a parent and attached to frame by addView, which is why the
     * InflateParams lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    private fun initTenantFarmer() {
        val tenantFarmerLayout =
            activity?.layoutInflater?.inflate(R.layout.fragment_tenant_farmer, null, false)
        name = tenantFarmerLayout?.findViewById(R.id.name)
        aadharNumber = tenantFarmerLayout?.findViewById(R.id.aadharNumber)
        phoneNumber = tenantFarmerLayout?.findViewById(R.id.phone)
        address = tenantFarmerLayout?.findViewById(R.id.address)
        frame.addView(tenantFarmerLayout)
    }

    /**
     * A null tenant leaves the fields untouched. Fields not yet inflated are skipped by the safe
     * calls.
     */
    private fun showTenantDetail(tenantFarmer: TenantFarmer?) {
        tenantFarmer?.let {
            name?.setText(it.name)
            aadharNumber?.setText(it.aadharNumber)
            phoneNumber?.setText(it.phoneNumber)
            address?.setText(it.address)
        }
    }

    /**
     * Writes the tenant field texts into tenantFarmer. setLandDetailValue has already made that
     * the same object as landDetail.tenantFarmer, so this call must come after it.
     */
    private fun setTenantFarmerData(): TenantFarmer? {
        tenantFarmer?.name = name?.text.toString()
        tenantFarmer?.aadharNumber = aadharNumber?.text.toString()
        tenantFarmer?.address = address?.text.toString()
        tenantFarmer?.phoneNumber = phoneNumber?.text.toString()
        return tenantFarmer
    }

    /**
     * Fills landDetail from the form, then either hands it to the listener (offline) or posts it
     * (online). Offline, the dialog closes at once; online, it closes only after an image upload
     * succeeds.
     */
    private fun saveLandDetail() {
        setLandDetailValue()
        setTenantFarmerData()
        if (Constants.OFFLINE_MODE) {
            if (parchaUri != null) {
                // Offline, parchaImage holds the local file path resolved from the picked URI
                // instead of a server file name.
                landDetail?.parchaImage = PathUtil.getPath(requireContext(), parchaUri)
            }
            if (onLandDetailUpdate != null) {
                landDetail?.let {
                    onLandDetailUpdate.onUpdate(it, isEdit)
                }
                dismiss()
            }
        } else {
            progressBar.visibility = View.VISIBLE
            // farmerId is sent as text: 12 becomes "12", and a null id becomes "null". The user id
            // is read from SharedPref under "uid".
            val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
            val call: Call<LandDetail> =
                apiService.saveLandDetail(
                    farmerId.toString(),
                    landDetail,
                    SharedPref.getInt(requireContext(), "uid").toString()
                )
            call.enqueue(object : Callback<LandDetail> {
                override fun onResponse(
                    call: Call<LandDetail>?,
                    response: Response<LandDetail>?
                ) {
                    progressBar.visibility = View.GONE
                    // A non-2xx status or a null response shows a snackbar and keeps the dialog
                    // open, so the user can submit again.
                    if (response?.isSuccessful != true) {
                        Snackbar.make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG).show()
                        return
                    }
                    // Checked because the response can arrive after the dialog has been dismissed
                    // and detached.
                    if (activity != null && isAdded) {
                        Toast.makeText(
                            context,
                            "FARMER detail saved successfully",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    if (response?.body() != null) {
                        // Uploads against the record the server returned, so its id is the one the
                        // image is attached to. The form's record takes that id too, so a submit
                        // after a failed upload updates this record instead of saving it again.
                        if (imageUploadRequired) {
                            response.body()?.let {
                                landDetail?.id = it.id
                                uploadImage(it, parchaUri)
                            }
                        } else {
                            onLandDetailUpdate
                        }


                    }
                }

                // Network or conversion errors end here. The dialog stays open with the entered
                // data for another try.
                override fun onFailure(call: Call<LandDetail>?, t: Throwable?) {
                    progressBar.visibility = View.GONE
                    val snackbar =
                        Snackbar.make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG)
                    snackbar.show()
                }
            })
        }

    }

    /**
     * Resolves the URI to a file path, wraps that file as the multipart part "file", and posts it
     * with the record id as text. The parameter shadows the field, so the id comes from the
     * server's copy.
     */
    private fun uploadImage(landDetail: LandDetail, uri: Uri?) {
        alertDialog.show()
        val realPath = PathUtil.getPath(context, uri)
        val imageService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)

        val file = File(realPath)
        val requestBody: RequestBody =
            RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val body = MultipartBody.Part.createFormData(
            "file", file.name, requestBody
        )
        val call = imageService.uploadParchaImage(body, landDetail.id.toString())
        call.enqueue(object : Callback<ParchaUploadResponse> {
            override fun onResponse(
                call: Call<ParchaUploadResponse?>,
                response: Response<ParchaUploadResponse?>
            ) {
                // Reached for any HTTP status; an error status ends as onFailure does. A missing
                // body sets parchaImage to null before the listener is called.
                alertDialog.dismiss()
                if (!response.isSuccessful) {
                    Toast.makeText(context, "Unable to upload images", Toast.LENGTH_SHORT).show()
                    return
                }
                // On success the server's filePath becomes the record's parchaImage. The listener
                // then gets the record and the shared isEdit flag before the dialog closes.
                if (onLandDetailUpdate != null) {
                    landDetail.parchaImage = response.body()?.filePath
                    onLandDetailUpdate.onUpdate(landDetail, isEdit)
                    dismiss()
                }
                dismiss()
            }

            // The dialog stays open, so the user can submit again.
            override fun onFailure(call: Call<ParchaUploadResponse?>, t: Throwable) {
                alertDialog.dismiss()
                Toast.makeText(context, "Unable to upload images", Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Gets the saved record and whether the dialog was opened with an existing record.
     */
    interface OnLandDetailUpdateListener {
        fun onUpdate(landDetail: LandDetail, isEdit: Boolean)
    }

    /**
     * Both callbacks store the URI and mark an upload as needed. Offline, the image view loads the
     * URI directly; online, Glide loads it centre-cropped with a placeholder.
     */
    inner class OnImageSelected : GeneralImageFetcherFragment.OnOptionSelectedListener {
        override fun onCamera(uri: Uri) {
            imageUploadRequired = true
            parchaUri = uri
            if (Constants.OFFLINE_MODE) {
                parchaImage.setImageURI(uri)
            } else {
                Glide.with(requireActivity())
                    .load(uri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_file)
                    .error(R.drawable.ic_default_file)
                    .into(parchaImage)
            }
        }

        override fun onGallery(uri: Uri) {
            imageUploadRequired = true
            parchaUri = uri
            if (Constants.OFFLINE_MODE) {
                parchaImage.setImageURI(uri)
            } else {
                Glide.with(requireActivity())
                    .load(uri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_file)
                    .error(R.drawable.ic_default_file)
                    .into(parchaImage)
            }
        }
    }

    /**
     * Companion state is shared by every instance. isEdit is overwritten each time a dialog's view
     * is created, and a single listener serves all dialogs.
     */
    companion object {
        lateinit var selectedLandDetail: LandDetail
        var isEdit: Boolean = true
        lateinit var onLandDetailUpdate: OnLandDetailUpdateListener

        /**
         * Must be called before any save finishes, because reading onLandDetailUpdate before it is
         * set throws UninitializedPropertyAccessException.
         */
        fun setOnLandDetailUpdateListener(onLandDetailUpdateListener: OnLandDetailUpdateListener) {
            onLandDetailUpdate = onLandDetailUpdateListener
        }
    }


}
