/*
 * Shows one land record of a farmer and lets permitted roles create or edit it. A save either
 * hands the record to a registered listener (offline mode) or posts it to the server and then
 * uploads the picked parcha image. onCreate reads the farmer and an optional record from JSON
 * intent extras. With no record it starts a blank one in edit mode; otherwise it shows the record
 * read-only until the fab turns on editing. Popup choices, picked coordinates, the location from
 * LandLocationFragment and the image URI are kept in fields. Submit checks them, then
 * saveLandDetail copies them into landDetail, and the static companion listener receives the
 * result.
 */
package sk.gov.renrilio.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.entities.LandDetail
import sk.gov.renrilio.entities.TenantFarmer
import sk.gov.renrilio.entities.response.ParchaUploadResponse
import sk.gov.renrilio.fragments.FullScreenImageView
import sk.gov.renrilio.fragments.GeneralImageFetcherFragment
import sk.gov.renrilio.fragments.LandLocationFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil
import sk.gov.renrilio.util.EdittextUtil
import sk.gov.renrilio.util.PathUtil
import sk.gov.renrilio.util.ProgressAlertDialog
import sk.gov.renrilio.util.ProgressBarAlert
import sk.gov.renrilio.util.ProgressRequestBodyKt

class LandDetailActivity : AppCompatActivity() {
    /**
     * Required on submit; the validation message calls this field the Khatiyan Number.
     */
    lateinit var parchaNo: EditText
    lateinit var khasraNo: EditText
    lateinit var farmSize: EditText
    lateinit var landType: TextView
    lateinit var manPower: TextView
    lateinit var parchaType: TextView
    lateinit var parchaImage: ImageView
    lateinit var uploadParchaImage: Button
    /**
     * Built in onCreate before displayData runs, because displayData looks up land type, man power
     * and location names through it.
     */
    lateinit var dropDownUtil: DropDownUtil
    lateinit var tvLatitude: TextView
    lateinit var tvLongitude: TextView
    lateinit var pickLocation: Button
    lateinit var frame: FrameLayout

    lateinit var toolbar: Toolbar
    lateinit var fab: FloatingActionButton
    lateinit var submit: Button
    lateinit var netAReaCultivated: EditText
    lateinit var progressBar: ProgressBar

    /**
     * Ids picked from the popups, or copied from a loaded record by displayData; submit refuses to
     * save while any of these three is null.
     */
    var selectedLandType: Int? = null
    var selectedManPower: Int? = null
    /**
     * 0 stands for "Self" and 1 for "Chained", matching both the popup item ids and the text
     * displayData shows.
     */
    var selectedCultivationType: Int? = null

    /**
     * Filled by the location picker result or by displayData; submit does not check them, so a
     * record may be saved with null coordinates.
     */
    var selectedLatitude: Double? = null
    var selectedLongitude: Double? = null
    /**
     * Only OnImageSelected sets this. Submit requires it, so every save, even one for a record
     * that already has a stored image, needs an image picked during this visit.
     */
    var parchaUri: Uri? = null


    /**
     * Flipped by the fab listener: true after it enables editing, false after it disables it.
     */
    var editMode: Boolean = false


    /**
     * Points at the same object as landDetail.tenantFarmer once setLandDetailValue has run, so
     * setTenantFarmerData's writes end up in the record that is sent.
     */
    var tenantFarmer: TenantFarmer? = null


    var farmer: Farmer? = null
    var landDetail: LandDetail? = null
    /**
     * Tenant inputs stay null until initTenantFarmer inflates the tenant form; the safe calls
     * below skip them until then.
     */
    var name: EditText? = null
    var aadharNumber: EditText? = null
    var phoneNumber: EditText? = null
    var address: EditText? = null
    /**
     * Only farmSize and netAReaCultivated are added, so enableEdit and disableEdit switch these
     * two together.
     */
    var editTexts = ArrayList<EditText>()


    /**
     * Set when an image is picked; after a successful online save it decides whether uploadImage
     * follows.
     */
    var imageUploadRequired = false


    lateinit var parchaProgress: ProgressBar
    lateinit var alertDialog: AlertDialog

    /**
     * Static state shared by every instance and kept after the activity finishes; a caller
     * registers the listener here before starting the screen.
     */
    companion object {
        lateinit var selectedLandDetail: LandDetail
        lateinit var onLandDetailUpdate: OnLandDetailUpdateListener
        /**
         * Reassigned in onCreate: false when no "landDetail" extra is given, true otherwise;
         * passed unchanged to onUpdate.
         */
        var isEdit = true

        fun setOnLandDetailUpdateListener(onLandDetailUpdateListener: OnLandDetailUpdateListener) {
            onLandDetailUpdate = onLandDetailUpdateListener
        }
    }

    /**
     * Receives the saved record, either from the offline branch of saveLandDetail or after a
     * successful image upload in uploadImage.
     */
    interface OnLandDetailUpdateListener {
        fun onUpdate(landDetail: LandDetail, isEdit: Boolean)
    }

    /**
     * Registered with LandLocationFragment in showLocationFrame. It keeps the latest
     * district/block/gpu/ward choice, and a deselect clears it, which blocks submit.
     */
    inner class OnLandDetailSelected : LandLocationFragment.OnLandDetailSelectedListener {
        override fun onSelected(landLocation: LandLocationFragment.Location) {
            selectedLandLocation = landLocation
        }

        override fun onDeselect() {
            selectedLandLocation = null
        }

    }

    var selectedLandLocation: LandLocationFragment.Location? = null

    /**
     * Registered as a field initializer, so the Activity Result API sees the registration before
     * the activity reaches STARTED. A cancelled or failed result leaves the earlier coordinates
     * untouched.
     */
    val startForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data

                // A missing "latitude" or "longitude" extra gives 0.0. A result with no data
                // intent makes both values null, and the views then read "null".
                selectedLatitude = intent?.getDoubleExtra("latitude", 0.0)
                selectedLongitude = intent?.getDoubleExtra("longitude", 0.0)

                tvLatitude.text = selectedLatitude.toString()
                tvLongitude.text = selectedLongitude.toString()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_land_detail)

        alertDialog = ProgressAlertDialog().get(this, "Uploading...")

        parchaImage = findViewById(R.id.parchaImage)
        frame = findViewById(R.id.frame)
        toolbar = findViewById(R.id.toolbar)

        netAReaCultivated = findViewById(R.id.netAreaCultivated)
        parchaNo = findViewById(R.id.parchaNo)
        khasraNo = findViewById(R.id.khasraNo)
        parchaProgress = findViewById(R.id.parchaProgress)
        uploadParchaImage = findViewById(R.id.uploadParcha)
        tvLatitude = findViewById(R.id.latitude)
        tvLongitude = findViewById(R.id.longitude)
        pickLocation = findViewById(R.id.pickLocation)
        frame = findViewById(R.id.frame)

        pickLocation.setOnClickListener {
            startForResult.launch(Intent(this, LocationPickerActivity::class.java))
        }

        progressBar = findViewById(R.id.progressBar)
        farmSize = findViewById(R.id.totalLand)
        manPower = findViewById(R.id.manPower)
        landType = findViewById(R.id.landType)
        submit = findViewById(R.id.submit)
        parchaType = findViewById(R.id.parchaType)
        fab = findViewById(R.id.edit)



        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The farmer is taken from the caller's JSON extra; all later uses go through safe calls.
        farmer = Gson().fromJson(intent.getStringExtra("farmer"), Farmer::class.java)

        editTexts.add(farmSize)
        editTexts.add(netAReaCultivated)


        // Both branches start from the read-only look; the create branch then turns editing on.
        disableEdit()
        dropDownUtil = DropDownUtil(this)
        // No "landDetail" extra means a new record is being created.
        if (intent.getStringExtra("landDetail") == null) {
            isEdit = false
            // Blank record: id 0 and every other field null. tenantFarmer has not been assigned
            // yet, so that slot is null as well.
            landDetail = LandDetail(
                0,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                tenantFarmer,
                null,
                null,
                null,
                null,
                null,
                null
            )
            enableEdit()
        } else {
            isEdit = true
            // An existing record is parsed, copied into the views, and locked until the fab is
            // tapped.
            landDetail = Gson().fromJson(intent.getStringExtra("landDetail"), LandDetail::class.java)
            displayData()
            disableEdit()

        }


        fab.setOnClickListener {
            if (editMode) {
                disableEdit()
                editMode = false
            } else {
                enableEdit()
                editMode = true
            }
        }

        // Runs after the create/edit branch, so for these roles it hides the location picker even
        // when enableEdit has just shown it, and the fab can no longer toggle editing.
        if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY" || Constants.SELECTED_ROLE == "ROLE_EXECUTIVES"
            ||
            Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN"
        ) {
            fab.hide()
            pickLocation.visibility = View.GONE
        }

        // Runs last, after landDetail is set, so the fragment receives the final record.
        showLocationFrame(farmer, landDetail)
    }

    /**
     * Fills the views and also the selected* fields, so a submit without changes sends the loaded
     * values back.
     */
    private fun displayData() {
        parchaNo.setText(landDetail!!.parchaNo)
        khasraNo.setText(landDetail!!.khasraNo)
        farmSize.setText("${landDetail!!.totalLandInAcre}")

        landType.text = landDetail!!.landType?.let { dropDownUtil.getLandType(it, dropDownUtil.landTypes) }?.name
        // Man power names come from the same lookup as land types, using the manPowers list
        // instead.
        val manPowerType = landDetail!!.manPower?.let { dropDownUtil.getLandType(it, dropDownUtil.manPowers) }
        manPower.text = manPowerType?.name
        // Id 1 is "Share" in the man power popup; only then is the tenant form inflated and filled
        // from the record.
        if (manPowerType?.id == 1) {
            initTenantFarmer()
            showTenantDetail(landDetail?.tenantFarmer)
        }

        // cultivationType 0 shows "Self". Any other value, including null, shows "Chained"; for
        // example, 1 gives "Chained".
        parchaType.text = if (landDetail?.cultivationType == 0) "Self" else "Chained"
        tvLatitude.text = "${landDetail!!.latitude}"
        tvLongitude.text = "${landDetail!!.longitude}"


        selectedLandType = landDetail!!.landType

        selectedCultivationType = landDetail!!.cultivationType
        selectedManPower = landDetail!!.manPower
        selectedLatitude = landDetail!!.latitude
        selectedLongitude = landDetail!!.longitude

        netAReaCultivated.setText(landDetail?.netAreaCultivated)

        // setting location after all value has been initialized
        val district = dropDownUtil.getDistrict(landDetail!!.district)
        // Each level is looked up only inside the children of the level above it, so a district
        // that is not found leaves block, gpu and ward null. Location itself is still non-null,
        // which lets submit's location check pass unless the fragment later deselects.
        val block = district?.blocks?.let { dropDownUtil.getBlock(landDetail!!.block, it) }
        val gpu = block?.gpus?.let { dropDownUtil.getGpu(landDetail?.gpu, it) }
        val ward = gpu?.wards?.let { dropDownUtil.getWard(landDetail?.ward, it) }
        selectedLandLocation = LandLocationFragment.Location(district, block, gpu, ward)


        // The stored value is a file name appended to the server's upload path. The same URL feeds
        // the thumbnail and the full-screen view.
        if (landDetail?.parchaImage != null) {
            Glide.with(this)
                .load("https://land-records.example/uploads/land_parcha/" + landDetail?.parchaImage)
                .centerCrop()
                .placeholder(R.drawable.ic_default_file)
                .error(R.drawable.ic_default_file)
                .into(parchaImage)

            // Wired here because enableEdit, which also sets this listener, does not run for an
            // existing record until the fab is tapped.
            uploadParchaImage.text = "Change Parcha Image"


            uploadParchaImage.setOnClickListener {
                GeneralImageFetcherFragment(1000,1000).show(supportFragmentManager, "")
                // The fetcher reports its result through a static listener, set here right after
                // show.
                GeneralImageFetcherFragment.setOnOptionSelectedListener(OnImageSelected())
            }

            parchaImage.setOnClickListener {
                val fullScreenImageView = FullScreenImageView()
                fullScreenImageView.arguments = Bundle().apply {
                    putString("imagePath", "https://land-records.example/uploads/land_parcha/" + landDetail?.parchaImage)
                }
                fullScreenImageView.show(supportFragmentManager, "")
            }

        }


    }

    /**
     * A null keyListener stops typing in an EditText. Hiding submit means no save can start while
     * the form is read-only.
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

        pickLocation.visibility

        // Removing this listener stops the man power popup until configurePopupMenu sets it again.
        manPower.setOnClickListener(null)
        landType.setOnKeyListener(null)
        parchaType.keyListener = null
        submit.visibility = View.GONE

    }

    /**
     * Each call rewires the popups, submit and the upload button, replacing anything disableEdit
     * cleared.
     */
    private fun enableEdit() {
        for (editText in editTexts) {
            if (editText.id == R.id.manPower || editText.id == R.id.landType) {
                editText.keyListener =
                    TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS)
            } else {
                // The number-and-decimal keyboard is requested, and the listener accepts digits,
                // '.' and '/'. For example, "12.5" can be typed and saved, while "1/2" can be
                // typed but fails the farmSize check on submit. netAReaCultivated is not checked
                // and is stored exactly as typed.
                editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                editText.keyListener = DigitsKeyListener.getInstance("0123456789./")
            }
            editText.setBackgroundResource(R.drawable.edittext_rounded)
        }

        // The patterns admit digits, spaces and '/', plus ',' for khasra, so "45/2" matches both
        // and "45/2,46" matches only khasra.
        EdittextUtil().setrestriction(parchaNo, "[0-9 /]*")
        EdittextUtil().setrestriction(khasraNo, "[0-9 /,]*")
        khasraNo.keyListener = (TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS))
        parchaNo.keyListener = (TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS))
        parchaNo.setBackgroundResource(R.drawable.edittext_rounded)
        khasraNo.setBackgroundResource(R.drawable.edittext_rounded)
        manPower.setBackgroundResource(R.drawable.edittext_rounded)
        landType.setBackgroundResource(R.drawable.edittext_rounded)
        parchaType.setBackgroundResource(R.drawable.edittext_rounded)
        tvLatitude.setBackgroundResource(R.drawable.edittext_rounded)
        tvLongitude.setBackgroundResource(R.drawable.edittext_rounded)
        tvLongitude.keyListener = null
        tvLatitude.keyListener = null
        pickLocation.visibility = View.VISIBLE
        submit.visibility = View.VISIBLE




        configurePopupMenu()

        // Checks run in order, and only the first failure is shown. For example, an empty parcha
        // number with no image gives just the Khatiyan message.
        submit.setOnClickListener {
            if (parchaNo.text.toString().isEmpty()) {
                toast("Khatiyan Number cannot be empty")
            } else if (khasraNo.text.toString().isEmpty()) {
                toast("Khasra Number cannot be empty")
            } else if (farmSize.text.toString().toDoubleOrNull() == null) {
                toast("Total land is not a valid number")
            } else if (selectedCultivationType == null) {
                toast("Parcha type not selected")
            } else if (selectedLandType == null) {
                toast("Land Type not selected")
            } else if (selectedManPower == null) {
                toast("Man Power not selected")
            } else if (parchaUri == null) {
                toast("Parcha Image not selected")
            } else if (selectedLandLocation == null) {
                toast("Land location not selected properly")
            } else {
                saveLandDetail()
            }
        }

        uploadParchaImage.setOnClickListener {
            GeneralImageFetcherFragment(1000,1000).show(supportFragmentManager, "")
            GeneralImageFetcherFragment.setOnOptionSelectedListener(OnImageSelected())
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Copies every form value into landDetail, creating a blank record first if none exists. It
     * must run before setTenantFarmerData, which fills the tenant object linked here.
     */
    private fun setLandDetailValue() {
        if(landDetail == null) {
            this.tenantFarmer = TenantFarmer()
            landDetail = LandDetail(
                0,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                tenantFarmer,
                null,
                null,
                null,
                null,
                null,
                null
            )

        }

        landDetail?.parchaNo = parchaNo.text.toString()
        landDetail?.khasraNo = khasraNo.text.toString()
        landDetail?.landType = selectedLandType
        landDetail?.manPower = selectedManPower
        landDetail?.cultivationType = selectedCultivationType
        // submit lets only a parsable number through. For example, "12.5" gives 12.5, while "" or
        // "1/2" is refused there.
        landDetail?.totalLandInAcre = farmSize.text.toString().toDouble()
        // Null if neither the picker nor a loaded record supplied coordinates.
        landDetail?.latitude = selectedLatitude
        landDetail?.longitude = selectedLongitude
        // Stored as the raw text of the field, with no parsing.
        landDetail?.netAreaCultivated = netAReaCultivated.text.toString()



        // setting selected district block gpu ward
        landDetail?.district = selectedLandLocation?.district?.id
        landDetail?.block = selectedLandLocation?.block?.id
        landDetail?.gpu = selectedLandLocation?.gpu?.id
        landDetail?.ward = selectedLandLocation?.ward?.id


        // An existing tenant is kept, to be filled from the form shown; otherwise an empty
        // TenantFarmer is attached so setTenantFarmerData has an object to fill.
        if (landDetail?.tenantFarmer != null) {
            this.tenantFarmer = landDetail?.tenantFarmer
        } else {
            this.tenantFarmer = TenantFarmer()
            landDetail?.tenantFarmer = this.tenantFarmer
        }

    }

    /**
     * Each tap builds a fresh menu. An item's id is the value that gets stored and its title is
     * the text shown. The click listener set after show still fires, because items are only chosen
     * later.
     */
    private fun configurePopupMenu() {
        landType.setOnClickListener {
            val popupMenu = PopupMenu(this, it)
            for (landType in dropDownUtil.landTypes) {

                // Land type ids come straight from dropDownUtil.landTypes, so whatever id the list
                // uses is what the record stores.
                popupMenu.menu.add(1, landType.id, 1, landType.name)
            }
            popupMenu.show()

            popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
                selectedLandType = menuItem.itemId
                landType.text = menuItem.title

                true
            }
        }




        parchaType.setOnClickListener {
            val popupMenu = PopupMenu(this, it)
            // Ids 0 and 1 match the mapping displayData uses to show the parcha type.
            popupMenu.menu.add(1, 0, 1, "Self")
            popupMenu.menu.add(1, 1, 1, "Chained")
            popupMenu.show()

            popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
                selectedCultivationType = menuItem.itemId
                parchaType.text = menuItem.title
                true
            }
        }

        manPower.setOnClickListener {
            val popupMenu = PopupMenu(this, it)
            // Ids 0 ("Self") and 1 ("Share") are stored as manPower; displayData treats 1 as the
            // tenant case.
            popupMenu.menu.add(1, 0, 1, "Self")
            popupMenu.menu.add(1, 1, 1, "Share")
            popupMenu.show()

            popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->

                selectedManPower = menuItem.itemId
                if (menuItem.itemId == 1) {
                    // Each pick of "Share" inflates and adds a new tenant form to frame, and the
                    // tenant fields then refer to that newest form. It is pre-filled from
                    // tenantFarmer when one exists.
                    frame.visibility = View.VISIBLE
                    initTenantFarmer()
                    showTenantDetail(tenantFarmer)

                } else {
                    // Hiding the frame does not clear tenantFarmer; its values are still copied on
                    // save.
                    frame.visibility = View.GONE
                }

                manPower.text = menuItem.title
                true
            }
        }

    }

    /**
     * Inflates with no parent and adds the view to frame afterwards. The four field references are
     * taken from this new view.
     */
    private fun initTenantFarmer() {
        val view = layoutInflater?.inflate(R.layout.fragment_tenant_farmer, null, false)
        name = view?.findViewById(R.id.name)
        aadharNumber = view?.findViewById(R.id.aadharNumber)
        phoneNumber = view?.findViewById(R.id.phone)
        address = view?.findViewById(R.id.address)

        frame.addView(view)
    }

    /**
     * A null tenant leaves the inputs as they are.
     */
    private fun showTenantDetail(tenantFarmer: TenantFarmer?) {
        if (tenantFarmer != null) {
            name?.setText(tenantFarmer.name)
            aadharNumber?.setText(tenantFarmer.aadharNumber)
            phoneNumber?.setText(tenantFarmer.phoneNumber)
            address?.setText(tenantFarmer.address)
        }
    }

    /**
     * Copies the four tenant inputs into tenantFarmer, which setLandDetailValue has linked to
     * landDetail, and returns that same object.
     */
    private fun setTenantFarmerData(): TenantFarmer? {
        if (tenantFarmer != null) {
            tenantFarmer!!.name = name?.text.toString()
        }
        if (tenantFarmer != null) {
            tenantFarmer!!.aadharNumber = aadharNumber?.text.toString()
        }
        if (tenantFarmer != null) {
            tenantFarmer!!.address = address?.text.toString()
        }
        if (tenantFarmer != null) {
            tenantFarmer!!.phoneNumber = phoneNumber?.text.toString()
        }
        return tenantFarmer
    }

    /**
     * The record is filled before anything is sent, so both the offline and the online branch see
     * the current form values.
     */
    private fun saveLandDetail() {

        setLandDetailValue()
        setTenantFarmerData()


        if (Constants.OFFLINE_MODE) {

            if (parchaUri != null) {
                // Offline, the picked image is saved as a local file path resolved by PathUtil,
                // not as a server file name.
                landDetail?.parchaImage = PathUtil.getPath(this, parchaUri!!)
            }
            if (onLandDetailUpdate != null) {
                // Offline saves finish here; no network call is made.
                landDetail?.let { onLandDetailUpdate.onUpdate(it, isEdit) }
                finish()
            }

        } else {
            progressBar.visibility = View.VISIBLE

            val apiService = ApiClient.getClient(this).create(ApiService::class.java)
            // The user id comes from shared preferences as an Int and is sent as text, next to the
            // farmer id.
            val uid = SharedPref.getInt(this, "uid")
            val call = apiService.saveLandDetail(farmer?.id.toString(), landDetail, uid.toString())
            call.enqueue(object : Callback<LandDetail?> {
                override fun onResponse(call: Call<LandDetail?>?, response: Response<LandDetail?>?) {
                    progressBar.visibility = View.GONE
                    // "!= true" also covers a null response.
                    if (response?.isSuccessful != true) {
                        Snackbar.make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG)
                            .show()
                        return
                    }
                    Toast.makeText(
                        this@LandDetailActivity,
                        "FARMER detail saved successfully",
                        Toast.LENGTH_SHORT
                    ).show()
                    if (response?.body() != null) {

                        if (imageUploadRequired) {
                            // The server's copy is used so its id names the upload target. The form's
                            // record takes that id too, so a submit after a failed upload updates
                            // this record instead of saving it again.
                            response?.body()?.let { landDetail?.id = it.id; uploadImage(it, parchaUri) }
                        } else {
                            onLandDetailUpdate
                        }


                    }
                }

                override fun onFailure(call: Call<LandDetail?>?, t: Throwable?) {
                    progressBar.visibility = View.GONE
                    Snackbar.make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG)
                        .show()
                }
            })

        }
    }


    /**
     * Shows a progress dialog, resolves the URI to a file path and uploads the file as multipart
     * part "file" with the record id. On success the returned path is stored in the record, the
     * listener is told, and the activity finishes. On failure the screen stays open so the user
     * can submit again.
     */
    private fun uploadImage(landDetail: LandDetail, imageUri: Uri?) {
        val progressBarAlert = ProgressBarAlert()
        val alertDialog = progressBarAlert.getCustom(this, "Uploading Image", "Please wait...")

        alertDialog.show()

        // PathUtil turns the content URI into a file path, because the upload body is built from a
        // java.io.File.
        val path = PathUtil.getPath(this, imageUri)
        val apiService = ApiClient.getClient(this@LandDetailActivity).create(
            ApiService::class.java
        )
        val file = File(path)
        RequestBody.create(MediaType.parse("multipart/form-data"), file)
        // reports upload progress to the dialog on the UI thread
        val body: RequestBody = ProgressRequestBodyKt(file, "multipart/form-data") {
            runOnUiThread { progressBarAlert.updateProgress(it.toInt()) }
        }
        val call =
            apiService.uploadParchaImage(
                MultipartBody.Part.createFormData(
                    "file",
                    file.name,
                    body
                ), "${landDetail.id}"
            )
        call.enqueue(object : Callback<ParchaUploadResponse?> {
            override fun onResponse(
                call: Call<ParchaUploadResponse?>,
                response: Response<ParchaUploadResponse?>
            ) {
                alertDialog.dismiss()
                // A non-2xx reply only dismisses the dialog and shows a toast; the record already
                // saved on the server stays without an image.
                if (!response.isSuccessful) {
                    Toast.makeText(
                        this@LandDetailActivity,
                        "Unable to upload images",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                if (onLandDetailUpdate != null) {
                    // The server's path replaces whatever parchaImage held before the listener
                    // receives the record.
                    landDetail.parchaImage = response.body()?.filePath

                    onLandDetailUpdate.onUpdate(landDetail, isEdit)
                    finish()
                }
                finish()


            }

            override fun onFailure(call: Call<ParchaUploadResponse?>, t: Throwable) {
                alertDialog.dismiss()
                Toast.makeText(
                    this@LandDetailActivity,
                    "Unable to upload images",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Registers the selection listener before the fragment exists, then passes the farmer's
     * district/block/gpu/ward under "location" and the record under "landDetail", both as JSON.
     * replace swaps out any fragment already in locationFrame instead of stacking another.
     */
    private fun showLocationFrame(farmer: Farmer?, landDetail: LandDetail?) {
        LandLocationFragment.setOnLandDetailSelectedListener(OnLandDetailSelected())
        val landLocationFragment = LandLocationFragment()
        val bundle = Bundle()
        bundle.putString(
            "location", Gson().toJson(
                LandLocationFragment.Location(
                    farmer?.district,
                    farmer?.block,
                    farmer?.gpu,
                    farmer?.ward
                )
            )
        )
        bundle.putString("landDetail", Gson().toJson(landDetail))
        landLocationFragment.arguments = bundle

        supportFragmentManager.beginTransaction().replace(R.id.locationFrame, landLocationFragment)
            .commit()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes the screen without saving.
            android.R.id.home -> this.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Camera and gallery picks are handled the same way: mark an upload as needed, keep the URI
     * for submit, and show a preview.
     */
    inner class OnImageSelected: GeneralImageFetcherFragment.OnOptionSelectedListener {
        override fun onCamera(uri: Uri) {
            imageUploadRequired = true
            parchaUri = uri
            if (Constants.OFFLINE_MODE) {
                // Offline, the URI is set on the view directly; online, Glide loads it with
                // center-crop and the default-file placeholder.
                parchaImage.setImageURI(uri)
            } else {
                Glide.with(this@LandDetailActivity)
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
                Glide.with(this@LandDetailActivity)
                    .load(uri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_file)
                    .error(R.drawable.ic_default_file)
                    .into(parchaImage)
            }
        }

    }
}
