/*
 * Collects a farmer's personal details and a four-level location (district, block, GPU, ward) on
 * one screen and posts them to the server. onCreate binds the views, wires the pop-up pickers and
 * the date picker, and, when a "farmer" JSON extra is present, fills the form from it and keeps
 * its id for the submission. Each location picker's click handler is installed only once the level
 * above has been picked, and picking a level clears every level below it. Submit runs
 * validateAndSubmit, which marks the first failing field or calls saveToCloud. saveToCloud builds
 * the payload from the selected* fields through getFarmerDetail and, on success, stores the phone
 * number and closes once the dialog is confirmed.
 */
package sk.gov.renrilio.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.entities.response.FarmerRegistrationResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.DropDownUtil

/**
 * The class is open and saveToCloud is protected open, so a subclass can keep the whole form and
 * validation and replace only the submission step.
 */
open class FarmerRegistrationActivity : AppCompatActivity() {
    lateinit var name: EditText
    lateinit var toolbar: Toolbar
    lateinit var guardianName: EditText
    lateinit var aadharNumber: EditText
    lateinit var phoneNumber: EditText
    lateinit var coiNumber: EditText
    lateinit var btnGender: TextView
    lateinit var dateOfBirth: TextView
    lateinit var btnMaritalStatus: TextView
    lateinit var submit: Button
    lateinit var btnDistrict: TextView
    lateinit var btnBlock: TextView
    lateinit var btnWard: TextView
    lateinit var progressBar: ProgressBar
    /**
     * Holds the date of birth as sent to the server, in dd-MM-yyyy form from the picker or the
     * stored string from the farmer extra; it starts empty, and validateAndSubmit treats that as
     * no date picked.
     */
    var selectedDateOfBirth: String? = ""
    /**
     * Marks gender and marital status as not picked; picked values are the ids that dropDownUtil
     * gives its menu items.
     */
    var NONE = -1
    var selectedGender: Int? = NONE
    var selectedMaritalStatus: Int? = NONE
    /**
     * Stays null for a new registration; for an edit it takes the extra's id, which
     * getFarmerDetail sends as Farmer.id.
     */
    var farmerId: Int? = null
    private lateinit var dropDownUtil: DropDownUtil

    /**
     * Parsed from the intent extra; besides prefilling the form, it supplies the lastName that
     * getFarmerDetail sends back.
     */
    var farmer: Farmer? = null
    /**
     * The four selected* location fields point into the dropDownUtil.districts tree once picked,
     * so each level's child list (blocks, gpus, wards) feeds the next picker.
     */
    var selectedDistrict: District? = null
    var selectedBlock: Block? = null
    var selectedWard: Ward? = null
    lateinit var btnGpu: TextView

    var selectedGpu: GPU? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_farmer_registration)
        name = findViewById(R.id.name)
        toolbar = findViewById(R.id.toolbar)
        guardianName = findViewById(R.id.guardianName)
        aadharNumber = findViewById(R.id.aadharNumber)
        phoneNumber = findViewById(R.id.phoneNumber)
        coiNumber = findViewById(R.id.coiNumber)
        btnGender = findViewById(R.id.gender)
        btnMaritalStatus = findViewById(R.id.maritalStatus)
        dateOfBirth = findViewById(R.id.dateOfBirth)
        btnDistrict = findViewById(R.id.btnDistrict)
        btnBlock = findViewById(R.id.btnBlock)
        btnGpu = findViewById(R.id.btnGpu)
        btnWard = findViewById(R.id.btnWard)
        progressBar = findViewById(R.id.progressBar)
        submit = findViewById(R.id.submit)
        dropDownUtil = DropDownUtil(this)

        configurePopupMenu()
        configureDatePicker(dateOfBirth)

        // Gson returns null for a null JSON string, so a missing extra leaves farmer null and the
        // form empty.
        farmer = Gson().fromJson<Farmer>(intent.getStringExtra("farmer"), Farmer::class.java)

        if (farmer != null) {
            showData()
            // Read after showData, and only for an existing farmer, so farmerId stays null on a
            // new registration.
            farmerId = farmer?.id
        }

        submit.setOnClickListener {
            validateAndSubmit()
        }

        // Installs the toolbar as the action bar with an Up arrow, which onOptionsItemSelected
        // turns into finish().
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.title = "Farmer Registration"
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up arrow only closes the screen; the result of super is still returned for every
            // item.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Copies the farmer into the views and into the selected* fields, so validation passes without
     * repicking anything. Gender and marital status ids are turned back into names through the
     * DropDownUtil lookups; the date is shown through getPrettyDate while selectedDateOfBirth
     * keeps the stored string unchanged. A local DropDownUtil is used here instead of the field.
     */
    private fun showData() {
        val dropDownUtil = DropDownUtil(this)
        // The form sends the whole name as firstName and the stored lastName back unchanged, so
        // the field holds firstName alone.
        name.setText(farmer?.firstName)
        guardianName.setText(farmer?.guardianName)
        aadharNumber.setText(farmer?.aadharId)
        phoneNumber.setText(farmer?.phoneNumber)
        coiNumber.setText(farmer?.coiId)
        btnGender.setText(dropDownUtil.getGender(farmer?.gender, dropDownUtil.genders)?.name)
        btnMaritalStatus.setText(
            dropDownUtil.getMaritalStatus(
                farmer?.maritalStatus,
                dropDownUtil.maritalStatuses
            )?.name
        )
        dateOfBirth.setText(DatetimeUtil.getPrettyDate(farmer?.dateOfBirth))
        btnDistrict.text = farmer?.district?.name
        btnBlock.text = farmer?.block?.name
        btnWard.text = farmer?.ward?.name
        btnGpu.text = farmer?.gpu?.name
        selectedGender = farmer?.gender
        selectedMaritalStatus = farmer?.maritalStatus
        selectedDateOfBirth = farmer?.dateOfBirth

        selectedDistrict = farmer?.district
        selectedBlock = farmer?.block
        selectedGpu = farmer?.gpu
        selectedWard = farmer?.ward
    }

    /**
     * Serves both as the shape of the parsed "farmer" extra and as the request body for addFarmer.
     * lastName has a default but sits before ward and gpu, so callers must name those two
     * arguments.
     */
    data class Farmer(
        var id: Int?,
        var firstName: String,
        var guardianName: String,
        var phoneNumber: String,
        var aadharId: String,
        var coiId: String,
        var gender: Int?,
        var maritalStatus: Int?,
        var dateOfBirth: String?,
        var district: District?,
        var block: Block?,
        var lastName: String = ".",
        var ward: Ward?,
        var gpu: GPU?
    ) {}

    /**
     * Each menu is rebuilt on every click. The item id is the entity's id and the title is its
     * name, so the selection handler reads the chosen id straight from the MenuItem.
     */
    private fun configurePopupMenu() {
        btnGender.setOnClickListener { v ->
            val popupMenu = PopupMenu(this, v)
            btnGender.requestFocus()
            for (gender in dropDownUtil.genders) {
                // The arguments are group, item id, order and title; the item id comes back as
                // item.itemId and becomes selectedGender.
                popupMenu.menu.add(Menu.FIRST, gender.id, Menu.FIRST, gender.name)
            }
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { item ->
                btnGender.error = null
                // After a gender is picked, focus moves on to the marital status picker.
                btnMaritalStatus.requestFocus()
                selectedGender = item.itemId
                btnGender.text = item.title
                true
            }
        }

        btnMaritalStatus.setOnClickListener { v ->
            val popupMenu = PopupMenu(this, v)
            btnMaritalStatus.requestFocus()
            for (maritalStatus in dropDownUtil.maritalStatuses) {
                popupMenu.menu.add(Menu.FIRST, maritalStatus.id, Menu.FIRST, maritalStatus.name)
            }
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { item ->
                selectedMaritalStatus = item.itemId
                btnMaritalStatus.text = item.title
                true
            }}


        btnDistrict.setOnClickListener {
            btnDistrict.requestFocus()
            val popupMenu = PopupMenu(this, it)
            for (district in dropDownUtil.districts)
                popupMenu.menu.add(Menu.FIRST, district.id, Menu.FIRST, district.name)
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { item ->
                btnDistrict.error = null
                btnDistrict.clearFocus()
                // Looks the id up in dropDownUtil.districts; if no district matches,
                // selectedDistrict keeps its earlier value.
                setSelectedDistrict(item.itemId)
                btnDistrict.text = item.title
                // A new district drops the block, GPU and ward picked under the previous one.
                selectedBlock = null
                selectedGpu = null
                selectedWard = null
                btnBlock.text = ""
                // GPU and ward stay hidden until a block and then a GPU are picked again under the
                // new district.
                btnGpu.visibility = View.GONE
                btnWard.visibility = View.GONE
                btnBlock.visibility = View.VISIBLE
                // Replaces any earlier block listener each time a district is picked. The menu
                // reads selectedDistrict when it is clicked, and the !! throws if that district
                // has no block list.
                btnBlock.setOnClickListener {
                    val popupMenu = PopupMenu(this, it)
                    for (block in selectedDistrict?.blocks!!)
                        popupMenu.menu.add(Menu.FIRST, block.id, Menu.FIRST, block.name)
                    popupMenu.show()
                    popupMenu.setOnMenuItemClickListener { item ->
                        setSelectedBlock(item.itemId)
                        btnBlock.error = null
                        btnBlock.clearFocus()
                        btnBlock.text = item.title
                        // Picking a block clears the GPU and ward, as picking a district clears
                        // everything below it.
                        selectedGpu = null
                        selectedWard = null
                        btnGpu.text = ""
                        btnWard.visibility = View.GONE
                        btnGpu.visibility = View.VISIBLE
                        // Inside this handler the lambda parameter gpu is the clicked view, and
                        // the loop variable of the same name shadows it.
                        btnGpu.setOnClickListener { gpu ->
                            val popupMenu = PopupMenu(this, gpu)
                            for (gpu in selectedBlock?.gpus!!) popupMenu.menu.add(
                                Menu.FIRST,
                                gpu.id,
                                Menu.FIRST,
                                gpu.name
                            )
                            popupMenu.show()
                            popupMenu.setOnMenuItemClickListener { item ->
                                setSelectedGPU(item.itemId)
                                btnGpu.text = item.title
                                selectedWard = null
                                btnWard.text = ""
                                btnGpu.error = null
                                btnGpu.clearFocus()
                                btnWard.visibility = View.VISIBLE
                                // The ward listener is installed only after a GPU is picked and
                                // reads selectedGpu's wards at click time.
                                btnWard.setOnClickListener { view ->
                                    val popupMenu = PopupMenu(this, view)
                                    for (ward in selectedGpu?.wards!!) popupMenu.menu.add(
                                        Menu.FIRST,
                                        ward.id,
                                        Menu.FIRST,
                                        ward.name
                                    )
                                    popupMenu.show()
                                    popupMenu.setOnMenuItemClickListener { item ->
                                        btnWard.error = null
                                        btnWard.clearFocus()
                                        setSelectedWard(item.itemId)
                                        btnWard.text = item.title
                                        true
                                    }
                                }
                                true
                            }
                        }
                        true
                    }
                }
                true
            }
        }
    }

    /**
     * Checks run in order and only the first failure is shown. The length checks are minimums, so
     * a four-character name such as "abcd" fails (4 < 5) while a phone number of 11 characters
     * passes.
     */
    private fun validateAndSubmit() {
        if (name.text.toString().length < 5)
            showError(name, "Name too Short")
        else if (phoneNumber.text.toString().length < 10)
            showError(phoneNumber, "Phone number must be 10 digit")
        else if (aadharNumber.text.toString().length < 12)
            showError(aadharNumber, "Aadhar number must be 12 digit")
        else if (selectedGender == NONE)
            showError(btnGender, "Please select Gender")
        else if (selectedDateOfBirth == "")
            showError(dateOfBirth, "Oho... Did you forget to select your Date of Birth?")
        else if (selectedDistrict == null)
            showError(btnDistrict, "District select garnu parcha")
        else if (selectedBlock == null)
            showError(btnBlock, "Block select garnu birsinu bhayecha")
        else if (selectedGpu == null)
            showError(btnGpu, "GPU select garnu birsinu bhayecha")
        else if (selectedWard == null)
            showError(btnWard, "Ward select garnu birsinu bhayecha")
        else {
            saveToCloud()
        }
    }


    /**
     * Shows the progress bar and enqueues addFarmer asynchronously. Both callbacks hide the bar
     * again; a network failure shows a toast.
     */
    protected open fun saveToCloud() {
        progressBar.visibility = View.VISIBLE
        val apiService =
            ApiClient.getClient(this).create(ApiService::class.java)

        val call = apiService.addFarmer(getFarmerDetail())
        call.enqueue(object : Callback<FarmerRegistrationResponse> {
            override fun onFailure(call: Call<FarmerRegistrationResponse>, t: Throwable) {
                progressBar.visibility = View.GONE
                showToast("Unable to save data")
            }

            override fun onResponse(
                call: Call<FarmerRegistrationResponse>,
                response: Response<FarmerRegistrationResponse>?
            ) {
                progressBar.visibility = View.GONE
                // Success needs a body whose status is true; a missing body or a false status
                // falls through to the toast.
                if (response?.body() != null && response.body()!!.status) {
                    AlertDialog.Builder(this@FarmerRegistrationActivity)
                        .setMessage(response.body()?.message)
                        .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
                            finish()
                        }).show()
                    // The phone number is stored right after the dialog is shown; finish() runs
                    // only when Ok is pressed.
                    SharedPref.putString(
                        this@FarmerRegistrationActivity,
                        "phoneNumber",
                        getFarmerDetail().phoneNumber
                    )
                } else
                    Toast.makeText(
                        this@FarmerRegistrationActivity,
                        "Unable to complete registration",
                        Toast.LENGTH_SHORT
                    ).show()
            }
        })

    }

    /**
     * Called to build the request and again after a successful save to read the phone number, so
     * each call reflects the views' current text.
     */
    protected fun getFarmerDetail(): Farmer {
        // Sends copies of the chosen district, block and GPU without their child lists, so each
        // level is sent on its own while the pickers keep the lists of dropDownUtil.districts.
        // The whole name field goes into firstName; lastName keeps the edited farmer's, else its
        // default ".".
        return Farmer(
            farmerId,
            name.text.toString(),
            guardianName.text.toString(),
            phoneNumber.text.toString(),
            aadharNumber.text.toString(),
            coiNumber.text.toString(),
            selectedGender,
            selectedMaritalStatus,
            selectedDateOfBirth,
            selectedDistrict?.copy(blocks = null),
            selectedBlock?.copy(gpus = null),
            lastName = farmer?.lastName ?: ".",
            ward = selectedWard,
            gpu = selectedGpu?.copy(wards = null)
        )
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Picker TextViews may not be focusable by default, so focusability is switched on before
     * requestFocus, and the error icon then appears on a visible, focused view.
     */
    private fun showError(et: TextView, message: String) {
        et.isFocusable = true
        et.isFocusableInTouchMode = true
        et.requestFocus()
        et.error = message
    }

    /**
     * Linear search by id; the first match wins, and with no match the previous selection is left
     * in place.
     */
    private fun setSelectedDistrict(districtId: Int) {
        for (district in dropDownUtil.districts) {
            if (district.id == districtId) {
                selectedDistrict = district
                break
            }
        }
    }


    private fun setSelectedBlock(blockId: Int) {
        // Reads the blocks of the current selectedDistrict; the !! throws a NullPointerException
        // if no district is set or it has no block list.
        for (block in selectedDistrict?.blocks!!) {
            if (block.id == blockId) {
                selectedBlock = block
                break
            }
        }
    }

    private fun setSelectedGPU(gpuId: Int) {
        // Same lookup one level down, within selectedBlock's GPU list.
        for (gpu in selectedBlock?.gpus!!) {
            if (gpu.id == gpuId) {
                selectedGpu = gpu
                break
            }
        }
    }

    private fun setSelectedWard(wardId: Int) {
        // Same lookup for wards, within selectedGpu's ward list.
        for (ward in selectedGpu?.wards!!) {
            if (ward.id == wardId) {
                selectedWard = ward
                break
            }
        }
    }


    /**
     * The dialog opens on today's date, but maxDate is set to the start of 2010 in the device's
     * time zone, so the latest date that can be picked is 1 January 2010.
     */
    private fun configureDatePicker(dateOfBirth: TextView) {
        val calendar = Calendar.getInstance()
        val y = calendar.get(Calendar.YEAR)
        val m = calendar.get(Calendar.MONTH)
        val d = calendar.get(Calendar.DAY_OF_MONTH)

        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        val date = sdf.parse("2010/01/01 00:00:45")
        val millis = date.time
        var datePicker = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { view, year, month, day ->
                val month = month + 1
                // The text shown is day, month name and year, while the value sent is the
                // zero-padded form built below.
                dateOfBirth.setText(day.toString() + " " + Constants.getMonthName(month) + ", " + year.toString())
                dateOfBirth.error = null
                dateOfBirth.clearFocus()
                selectedDateOfBirth = String.format("%02d", day) + "-" + String.format(
                    "%02d",
                    month
                ) + "-" + year.toString()
            }, y, m, d
        )
        // Set once when the dialog is created, so the same dialog and limit are reused on every
        // click.
        datePicker.datePicker.maxDate = millis
        dateOfBirth.setOnClickListener {
            datePicker.show()
        }
    }

    fun hideKeyboard(activity: Activity) {
        val imm: InputMethodManager =
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        // The flags value 0 hides the keyboard with no extra conditions, using the window token of
        // whichever view was found above.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
    }
}
