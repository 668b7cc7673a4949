/*
 * Form screen for registering a new employee, or for showing and resubmitting one passed as JSON
 * in the launching intent. onCreate binds the views, fills them from that employee if there is
 * one, and then wires popup menus that store each choice as a menu item id in the selected*
 * fields. The place of posting decides which of the district, block, GPU and ward pickers are
 * visible. Picking one level resets the levels below it and rebinds their popups with the picked
 * item's children. Submit validates the fields in a fixed order, then builds an Employee carrying
 * an encrypted Aadhar number plus its MD5 hash, and posts it through Retrofit.
 */
package sk.gov.renrilio.activities

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evsavex.mla.util.Hashing
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.KeyValue
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.entities.response.DuplicacyCheckResponse
import sk.gov.renrilio.entities.response.EmployeeRegistrationResponse
import sk.gov.renrilio.network.ApiClient3
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.DropDownUtil
import sk.gov.renrilio.util.Encryption

class AddEmployee2Activity : AppCompatActivity() {

    lateinit var dropDownUtil: DropDownUtil
    lateinit var progressBar:ProgressBar
    lateinit var name:EditText
    lateinit var permanentAddress:EditText
    lateinit var guardianName:EditText
    lateinit var toolbar:Toolbar
    lateinit var label:TextView
    lateinit var designation:TextView
    lateinit var dateOfBirth:TextView
    lateinit var aadharNumber:EditText
    lateinit var phoneNumber:EditText
    lateinit var placeOfPosting:TextView
    lateinit var departmentBtn:TextView
    lateinit var district:TextView
    lateinit var gpu:TextView
    lateinit var block:TextView
    lateinit var ward:TextView
    lateinit var professionalQualification:EditText
    lateinit var modeOfAppointment:TextView
    lateinit var emailId:EditText
    lateinit var submit:Button
    lateinit var qualification:TextView
    lateinit var uniqueId : EditText


    /**
     * Filled only by populateView, with the text inputs shown in edit mode.
     */
    var editTexts = ArrayList<EditText>()
    /**
     * Date of birth as year-month-day without zero padding, set by the date picker or copied from
     * the loaded employee. This value is sent, not the displayed text.
     */
    var selectedDateOfBirth = ""

    /**
     * Employee decoded from the intent extra. A non-null id here is sent back on submit and
     * suppresses the duplicate-number alerts.
     */
    var employee: Employee? = null
    var editMode = false


    /**
     * Sentinel for a popup that was never picked; the selected* ids below start at this value.
     */
    private var NONE = -1

    /**
     * Current picks in the location hierarchy. Each is reset when a higher level is picked again.
     */
    var selectedDistrict: District? = null
    var selectedBlock: Block? = null
    var selectedGPU: GPU? = null
    var selectedWard: Ward? = null


    /**
     * Menu item ids of the current picks, which equal the ids of the entries offered in the
     * popups.
     */
    private var selectedQualification = -1
    private var selectedDesignation = -1
    private var selectedModeOfAppointment = -1
    private var selectedDepartment = -1
    private var selectedPlaceOfPosting = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_employee_2)

        dropDownUtil = DropDownUtil(this)
        progressBar = findViewById(R.id.progressBar)
        name = findViewById(R.id.name)
        permanentAddress = findViewById(R.id.address)
        guardianName = findViewById(R.id.guardianName)
        toolbar = findViewById(R.id.toolbar)
        label = findViewById(R.id.label)
        designation = findViewById(R.id.designation)
        dateOfBirth = findViewById(R.id.dateOfBirth)
        aadharNumber = findViewById(R.id.aadharNumber)
        phoneNumber = findViewById(R.id.phoneNumber)
        placeOfPosting = findViewById(R.id.placeOfPosting)
        departmentBtn = findViewById(R.id.department)
        district = findViewById(R.id.district)
        ward = findViewById(R.id.ward)
        block = findViewById(R.id.block)
        gpu = findViewById(R.id.gpu)
        professionalQualification = findViewById(R.id.professionalQualification)
        modeOfAppointment = findViewById(R.id.modeOfAppointment)
        emailId = findViewById(R.id.emailId)
        qualification = findViewById(R.id.qualification)
        uniqueId = findViewById(R.id.employeeId)
        progressBar = findViewById(R.id.progressBar)
        submit = findViewById(R.id.submit)

        // The presence of this extra switches to edit mode. populateView runs before
        // checkDuplicacy attaches its watchers, so the prefilled numbers never start server
        // checks.
        if (intent.getStringExtra("employee") != null) {
            editMode = true
            employee = Gson().fromJson(
                intent.getStringExtra("employee"),
                Employee::class.java
            )
            populateView()
        }



        configureDatePicker(dateOfBirth)

        // configurePlaceOfPostingPopup must come after this call: both set the place-of-posting
        // listener, and the later one wins.
        configurePopupMenu()

        configurePlaceOfPostingPopup()

        // Checks run in order and only the first failure is shown; location levels are required
        // only while visible. Example: a name of "Anna" has 4 characters, so the name error
        // appears even when later fields are empty.
        submit.setOnClickListener {
            if (selectedDepartment == NONE)
                showError(departmentBtn, "Department not selected")
            else if (name.text.length < 5)
                showError(name, "Name too short(enter atleast 5 letter)")
            else if (guardianName.text.toString().equals(""))
                showError(guardianName, "Guardian name cannot be empty")
            else if (selectedDesignation == NONE)
                showError(designation, "Designation not selected")
            else if (district.visibility == View.VISIBLE && selectedDistrict == null)
                showError(district, "District not selected")
            else if (block.visibility == View.VISIBLE && selectedBlock == null)
                showError(block, "Block not selected")
            else if (gpu.visibility == View.VISIBLE && selectedGPU == null)
                showError(gpu, "GPU not selected")
            else if (ward.visibility == View.VISIBLE && selectedWard == null)
                showError(ward, "Ward not selected")
            else if (selectedModeOfAppointment == NONE)
                showError(modeOfAppointment, "Mode of appointment not selected")
            else if (dateOfBirth.text.equals(""))
                showError(dateOfBirth, "Date Of Birth Not Selected")
            else if (selectedQualification == NONE)
                showError(qualification, "Qualification not selelcted")
            else if (aadharNumber.length() < 12)
                showError(aadharNumber, "Aadhar number must be 12 digit long")
            else if (phoneNumber.text.length < 10)
                showError(phoneNumber, "Phone number must be 10 digit long")
            else if (selectedPlaceOfPosting != 0 && selectedDistrict == null)
                showError(district, "District not selected")
            else
                addEmployee()
        }
        checkDuplicacy(aadharNumber, phoneNumber)

        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
    }

    // Replaces the place of posting listener set in configurePopupMenu()
    fun configurePlaceOfPostingPopup() {
        // Menu ids 0 to 4 set how deep the location chain goes: 0 hides every level, 1 shows
        // district, 2 adds block, 3 adds GPU, 4 adds ward. Picks in levels hidden here are not
        // cleared, and validation only looks at visible levels.
        placeOfPosting.setOnClickListener {


            val popup = PopupMenu(this, it)
            Constants.getPlaceOfPosting().forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }
            popup.show()

            popup.setOnMenuItemClickListener { item ->
                placeOfPosting.error = null
                placeOfPosting.clearFocus()
                selectedPlaceOfPosting = item.itemId

                when (item.itemId) {
                    0 -> {

                        district.visibility = View.GONE
                        block.visibility = View.GONE
                        gpu.visibility = View.GONE
                        ward.visibility = View.GONE

                        placeOfPosting.text = item.title
                    }
                    1 -> {
                        district.visibility = View.VISIBLE
                        block.visibility = View.GONE
                        gpu.visibility = View.GONE
                        ward.visibility = View.GONE

                        placeOfPosting.text = item.title
                        // The district picker gets its listener only from configureDistrictPopup,
                        // so it does nothing until a place of posting with a district level is
                        // chosen.
                        configureDistrictPopup()

                    }
                    2 -> {
                        district.visibility = View.VISIBLE
                        block.visibility = View.VISIBLE
                        gpu.visibility = View.GONE
                        ward.visibility = View.GONE

                        placeOfPosting.text = item.title
                        configureDistrictPopup()
                    }
                    3 -> {
                        block.visibility = View.VISIBLE
                        gpu.visibility = View.VISIBLE
                        ward.visibility = View.GONE

                        placeOfPosting.text = item.title

                        // If the district picker was already showing, its pick is kept and the
                        // block popup is rebound with that district's blocks. Otherwise the
                        // district level is revealed and bound first.
                        if (district.visibility == View.VISIBLE) {
                            configureBlockPopup(selectedDistrict?.blocks)
                        } else {
                            district.visibility = View.VISIBLE
                            configureDistrictPopup()
                        }
                    }
                    4 -> {
                        district.visibility = View.VISIBLE
                        block.visibility = View.VISIBLE
                        gpu.visibility = View.VISIBLE
                        ward.visibility = View.VISIBLE

                        placeOfPosting.text = item.title

                        configureDistrictPopup()


                        // District and block were both set visible just above, so this always
                        // takes the first branch and rebinds the GPU popup from selectedBlock.
                        if (district.visibility == View.VISIBLE) {
                            if (block.visibility == View.VISIBLE) {
                                configureGpuPopup(selectedBlock?.gpus)
                            } else {
                                block.visibility = View.VISIBLE
                                configureBlockPopup(selectedDistrict?.blocks)
                            }
                        } else {
                            district.visibility = View.VISIBLE
                            configureDistrictPopup()
                        }
                    }
                }


                // Returning true marks the menu click as handled.
                true
            }

        }

    }

    /**
     * A district pick clears block, GPU and ward, and binds their popups with null lists. Those
     * popups then show empty menus until a new parent is picked, so children of the old district
     * cannot be chosen.
     */
    fun configureDistrictPopup() {
        district.setOnClickListener {

            val popup = PopupMenu(this, it)
            dropDownUtil.districts.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }
            popup.show()


            popup.setOnMenuItemClickListener { district ->
                block.text = "Select Block"
                selectedBlock = null
                selectedGPU = null
                selectedWard = null
                gpu.text = "Select GPU"
                ward.text = "Select Ward"
                configureGpuPopup(null)
                configureWardPopup(null)
                this.district.error = null
                this.district.clearFocus()
                // Must run before the block rebind below, which reads selectedDistrict.
                setSelectedDistrict(district.itemId)
                this.district.text = district.title

                if (block.visibility == View.VISIBLE) {
                    configureBlockPopup(selectedDistrict?.blocks)
                }
                true
            }
        }
    }

    /**
     * Linear search by id. With no match the previous selection stays, and with duplicate ids the
     * last match wins.
     */
    fun setSelectedDistrict(districtId: Int) {

        dropDownUtil.districts.forEach {
            if (it.id == districtId) {
                selectedDistrict = it
            }
        }
    }

    /**
     * The list is captured when the popup is bound, so the menu shows the children of the parent
     * picked at that moment; a null list gives an empty menu.
     */
    fun configureBlockPopup(blocks: ArrayList<Block>?) {
        block.setOnClickListener {

            val popup = PopupMenu(this, it)

            blocks?.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }
            popup.show()


            popup.setOnMenuItemClickListener { block ->
                setSelectedBlock(block.itemId)
                selectedGPU = null
                selectedWard = null
                configureWardPopup(null)
                gpu.text = "Select GPU"
                ward.text = "Select Ward"
                this.block.error = null
                this.block.clearFocus()
                this.block.text = block.title

                if (gpu.visibility == View.VISIBLE) {
                    configureGpuPopup(selectedBlock?.gpus)
                }
                true
            }
        }
    }

    /**
     * Requires selectedDistrict with a non-null block list, because the !! throws otherwise.
     * Lookup rules match setSelectedDistrict.
     */
    fun setSelectedBlock(blockId: Int) {
        selectedDistrict?.blocks!!.forEach {
            if (it.id == blockId) {
                selectedBlock = it
            }
        }
    }

    fun configureGpuPopup(gpus: ArrayList<GPU>?) {
        gpu.setOnClickListener {

            val popup = PopupMenu(this, it)

            gpus?.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }
            popup.show()


            // A GPU pick clears only the ward, and rebinds the ward popup while wards are visible.
            popup.setOnMenuItemClickListener { gpu ->
                selectedWard = null
                ward.text = "Select Ward"
                this.gpu.error = null
                this.gpu.clearFocus()
                setSelectedGpu(gpu.itemId)
                this.gpu.text = gpu.title

                if (ward.visibility == View.VISIBLE) {
                    configureWardPopup(selectedGPU?.wards)
                }
                true
            }
        }
    }

    /**
     * Requires selectedBlock with a non-null GPU list, because the !! throws otherwise.
     */
    fun setSelectedGpu(gpuId: Int) {
        selectedBlock?.gpus!!.forEach {
            if (it.id == gpuId) {
                selectedGPU = it
            }
        }
    }

    /**
     * Leaf level: a pick only sets selectedWard and the label.
     */
    fun configureWardPopup(wards: ArrayList<Ward>?) {
        ward.setOnClickListener {

            val popup = PopupMenu(this, it)

            wards?.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }
            popup.show()


            popup.setOnMenuItemClickListener { ward ->
                this.ward.error = null
                this.ward.clearFocus()
                setSelectedWard(ward.itemId)
                this.ward.text = ward.title
                true
            }
        }
    }

    /**
     * Requires selectedGPU with a non-null ward list, because the !! throws otherwise.
     */
    fun setSelectedWard(wardId: Int) {
        selectedGPU?.wards!!.forEach {
            if (it.id == wardId) {
                selectedWard = it
            }
        }
    }


    /**
     * Fills the form from employee and copies its ids into the selection fields, so submit
     * validation passes without picking everything again.
     */
    private fun populateView() {

        // Any department other than 1 is shown as Horticulture.
        departmentBtn.text = if (employee?.department == 1) "Agriculture" else "Horticulture"

        name.setText(employee?.name)
        guardianName.setText(employee?.guardianName)
        designation.text = employee?.designation?.name
        permanentAddress.setText(employee?.permanentAddress)
        phoneNumber.setText(employee?.phoneNumber)
        // The Aadhar number is stored encrypted
        aadharNumber.setText(employee?.aadharNumber?.let { Encryption(Constants.AADHAR_KEY).decrypt(it) })
        modeOfAppointment.text =
            employee?.let { Constants.getModeOfAppointment(it.modeOfAppointment) }
        employee?.let { setPlaceOfPosting(it) }
        dateOfBirth.text = DatetimeUtil.getPrettyDate(employee?.dateOfBirth)
        uniqueId.setText(employee?.uniqueId)
        qualification.text = employee?.qualification?.name
        professionalQualification.setText(employee?.professionalQualification)
        emailId.setText(employee?.emailId)

        Collections.addAll(
            editTexts,
            name,
            guardianName,
            permanentAddress,
            professionalQualification,
            emailId,
            phoneNumber,
            uniqueId,
            aadharNumber
        )

        // Removing the key listener makes the phone and Aadhar fields read-only in edit mode.
        phoneNumber.setKeyListener(null)
        aadharNumber.setKeyListener(null)

        phoneNumber.setBackgroundResource(R.drawable.none)
        aadharNumber.setBackgroundResource(R.drawable.none)


        // The !! calls require the decoded employee to have a department, designation id, place of
        // posting, mode of appointment and qualification id; a missing one throws here.
        selectedDepartment = employee?.department!!
        selectedDesignation = employee?.designation?.id!!
        selectedPlaceOfPosting = employee?.placeOfPosting!!
        selectedModeOfAppointment = employee?.modeOfAppointment!!
        selectedQualification = employee?.qualification?.id!!
        selectedDateOfBirth = employee?.dateOfBirth ?: ""

        selectedDistrict = employee?.district
        selectedBlock = employee?.block
        selectedGPU = employee?.gpu
        selectedWard = employee?.ward


        label.visibility = View.GONE
        toolbar.title = "Employee Detail"



    }

    /**
     * Shows the name of the deepest level for the employee's place of posting and sets the
     * matching id. For 3 and 4, the text stays as it was when the GPU or ward is missing.
     */
    fun setPlaceOfPosting(employee: Employee) {
        when (employee.placeOfPosting) {
            0 -> {
                placeOfPosting.text = "Head Office"
                selectedPlaceOfPosting = 0
            }
            1 -> {
                placeOfPosting.text = employee.district?.name
                selectedPlaceOfPosting = 1
            }
            2 -> {
                placeOfPosting.text = employee.block?.name
                selectedPlaceOfPosting = 2
            }
            3 -> {
                if (employee.gpu != null)
                    placeOfPosting.text = employee.gpu?.name
                selectedPlaceOfPosting = 3
            }
            4 -> {
                if (employee.ward != null)
                    placeOfPosting.text = employee.ward?.name
                selectedPlaceOfPosting = 4
            }
        }

    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }


    /**
     * The up arrow closes the screen, and the event is still passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home)
            finish()

        return super.onOptionsItemSelected(item)
    }

    /**
     * Each listener below reads its list from shared preferences as JSON on every click, uses
     * entry ids as menu item ids, and stores the picked id.
     */
    fun configurePopupMenu() {

        qualification.setOnClickListener {

            val popup = PopupMenu(this, it)

            val qualifications: ArrayList<KeyValue> = Gson().fromJson(
                SharedPref.getString(this, "qualifications"),
                QualificationsTypeToken().type
            )

            qualifications.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }

            popup.show()

            popup.setOnMenuItemClickListener { item ->
                qualification.error = null
                qualification.clearFocus()
                selectedQualification = item.itemId
                qualification.text = item.title
                true
            }

        }

        designation.setOnClickListener {

            val popup = PopupMenu(this, it)

            val designations: ArrayList<KeyValue> = Gson().fromJson(
                SharedPref.getString(this, "designations"),
                DesignationsTypeToken().type
            )


            designations.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }

            popup.show()
            popup.setOnMenuItemClickListener { item ->
                designation.error = null
                designation.clearFocus()
                selectedDesignation = item.itemId
                designation.text = item.title
                true
            }

        }

        // Offers the stored districts and passes the pick to hideViews. Any exception while
        // parsing or building the menu is printed, and the click then does nothing.
        placeOfPosting.setOnClickListener {

            try {
                val popup = PopupMenu(this, it)

                val districts: ArrayList<District> = Gson().fromJson(
                    SharedPref.getString(this, "districts"),
                    DistrictsTypeToken().type
                )

                districts.forEach {
                    popup.menu.add(1, it.id, 1, it.name)
                }

                popup.show()

                popup.setOnMenuItemClickListener { item ->
                    selectedPlaceOfPosting = item.itemId
                    hideViews(selectedPlaceOfPosting)
                    placeOfPosting.text = item.title
                    true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }



        modeOfAppointment.setOnClickListener {

            val popup = PopupMenu(this, it)

            val modeOfAppointments: ArrayList<KeyValue> = Gson().fromJson(
                SharedPref.getString(this, "modeOfAppointments"),
                ModeOfAppointmentsTypeToken().type
            )


            modeOfAppointments.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }

            popup.show()
            popup.setOnMenuItemClickListener { item ->
                selectedModeOfAppointment = item.itemId
                modeOfAppointment.text = item.title
                true
            }
        }

        departmentBtn.setOnClickListener {

            val popup = PopupMenu(this, it)
            val departments: ArrayList<KeyValue> = Gson().fromJson(
                SharedPref.getString(this, "departments"),
                DepartmentsTypeToken().type
            )


            departments.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }

            popup.show()
            popup.setOnMenuItemClickListener { item ->
                selectedDepartment = item.itemId
                departmentBtn.text = item.title
                true
            }
        }

    }

    /**
     * Only ids 0 and 1 change anything. 0 hides all levels and clears every location pick. 1 shows
     * only district, with its placeholder, and also clears all picks.
     */
    fun hideViews(selectedPlaceOfPosting: Int) {
        when (selectedPlaceOfPosting) {
            0 -> {
                district.visibility = View.GONE
                block.visibility = View.GONE
                gpu.visibility = View.GONE
                ward.visibility = View.GONE

                selectedDistrict = null
                selectedBlock = null
                selectedGPU = null
                selectedWard = null
            }
            1 -> {
                district.visibility = View.VISIBLE
                district.text = "Select District"
                gpu.text = ""
                ward.text = ""
                block.text = ""
                gpu.visibility = View.GONE
                ward.visibility = View.GONE
                block.visibility = View.GONE

                selectedGPU = null
                selectedWard = null
                selectedBlock = null
                selectedDistrict = null
            }
        }
    }


    /**
     * Builds the request body from the current inputs. The employee id is null for a new record.
     * Designation and qualification go as KeyValue pairs with only the id and an empty name. The
     * Aadhar number is sent encrypted and also as an MD5 hash, the same hash the duplicate check
     * uses.
     */
    fun getEmployeeObject(): Employee {


        val encryptedAadhar = Encryption(Constants.AADHAR_KEY).encrypt(aadharNumber.text.toString())

        val employee = Employee(
            this.employee?.id,
            name.text.toString(),
            permanentAddress.text.toString(),
            guardianName.text.toString(),
            KeyValue(selectedDesignation, ""),
            selectedDateOfBirth,
            encryptedAadhar,
            Hashing.md5(aadharNumber.text.toString()),
            phoneNumber.text.toString(),
            selectedDistrict?.copy(),
            emailId.text.toString(),
            KeyValue(selectedQualification, ""),
            uniqueId.text.toString(),
            professionalQualification.text.toString(),
            selectedModeOfAppointment,
            null,
            selectedDepartment,
            selectedBlock?.copy(),
            selectedGPU?.copy(),
            selectedWard,
            selectedPlaceOfPosting,
            null,
            null,
            null
        )

        // Nested child lists are not sent with the employee; the copies are cleared, so the picked
        // places keep theirs for another pick after a refused save.
        employee.district?.blocks = null
        employee.block?.gpus = null
        employee.gpu?.wards = null

        return employee
    }

    /**
     * Posts the employee asynchronously while the progress bar is shown. Any non-success response
     * or a network failure only shows a toast, so the form stays filled for another try.
     */
    fun addEmployee() {

        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient3.getClient().create(ApiService::class.java)
        val call = apiService.addEmployee(getEmployeeObject())

        call.enqueue(object : Callback<EmployeeRegistrationResponse> {
            override fun onResponse(
                call: Call<EmployeeRegistrationResponse>,
                response: Response<EmployeeRegistrationResponse>
            ) {
                progressBar.visibility = View.GONE
                // Success needs a non-null body whose status is true; the dialog's Ok button then
                // closes the screen.
                if (response != null && response.body() != null && response.body()!!.status) {
                    AlertDialog.Builder(this@AddEmployee2Activity)
                        .setMessage(response.body()?.message)
                        .setPositiveButton("Ok") { dialog, which -> finish() }.show()
                } else showToast("Unable to complete registration")
            }

            override fun onFailure(call: Call<EmployeeRegistrationResponse>, t: Throwable) {
                progressBar.visibility = View.GONE
                showToast("Unable to save data")
            }

        })

    }


    /**
     * One dialog is built per field and reused on every click; it opens on today's date.
     */
    private fun configureDatePicker(textView: TextView) {

        val now: Calendar = Calendar.getInstance()
        val dpd = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                val actualMonth = monthOfYear + 1
                // Example: picking 5 March 1990 gives monthOfYear 2, so actualMonth is 3. The
                // display becomes "5 " plus getMonthName(3) plus ", 1990", and selectedDateOfBirth
                // becomes "1990-3-5".
                val date = "" + dayOfMonth + " " + Constants.getMonthName(actualMonth) + ", " + year
                textView.text = date
                // Only the date-of-birth field updates the value that is sent.
                if (textView.id == R.id.dateOfBirth) {
                    selectedDateOfBirth = "" + year + "-" + actualMonth + "-" + dayOfMonth
                }
            },
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH)
        )
        // Dates after this parsed instant cannot be picked. SimpleDateFormat parses it in the
        // device's default time zone.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        val date: Date = sdf.parse("2006/01/01 00:00:45")
        val millis = date.time
        dpd.getDatePicker().setMaxDate(millis);

        textView.setOnClickListener {
            dpd.show()
        }

    }


    /**
     * Focus is enabled first so the error also shows on the picker TextViews; the message appears
     * on the focused view.
     */
    private fun showError(view: TextView, message: String) {
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.error = message
    }

    /**
     * Each watcher starts a server check only when the text reaches exactly the full length: 12
     * characters for Aadhar, 10 for phone.
     */
    private fun checkDuplicacy(aadhar: EditText, phone: EditText) {


        aadhar.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                if (!s.toString().equals("") && s.toString().length == 12)
                    checkAadharDuplicacy(aadhar.text.toString(), aadhar)

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })


        phoneNumber.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

                // Clearing the field after a duplicate leaves empty text, which skips the check.
                if (!s.toString().equals("") && s.toString().length == 10)
                    checkPhoneNumberDuplicacy(s.toString(), phone)

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {}

        })

    }

    private fun checkPhoneNumberDuplicacy(phoneNumber: String, input: EditText) {

        val apiService = ApiClient3.getClient().create(ApiService::class.java)
        val call = apiService.checkPhoneAvailability(phoneNumber)
        call.enqueue(object : Callback<DuplicacyCheckResponse> {
            override fun onResponse(
                call: Call<DuplicacyCheckResponse>,
                response: Response<DuplicacyCheckResponse>
            ) {
                if (response != null && response.body() != null)
                    // A false status means the number is already taken. The alert and clearing
                    // apply only to a new employee, and network failures are ignored.
                    if (!response.body()!!.status && employee?.id == null) {
                        showAlertDialog("Phone number is already in use")
                        input.setText("")
                    }
            }

            override fun onFailure(call: Call<DuplicacyCheckResponse>, t: Throwable) {
            }
        })

    }

    private fun checkAadharDuplicacy(aadharNumber: String, aadharInput: EditText) {

        // Only the MD5 hash of the number goes to the server, matching the hash that
        // getEmployeeObject sends.
        val hash = Hashing.md5(aadharNumber)
        val apiService = ApiClient3.getClient().create(ApiService::class.java)
        val call = apiService.checkAadharAvailability(hash)
        call.enqueue(object : Callback<DuplicacyCheckResponse> {
            override fun onResponse(
                call: Call<DuplicacyCheckResponse>,
                response: Response<DuplicacyCheckResponse>
            ) {
                if (response != null && response.body() != null)
                    if (!response.body()!!.status && employee?.id == null) {
                        showAlertDialog("Aadhar number is already in use")
                        aadharInput.setText("")
                    }
            }

            override fun onFailure(call: Call<DuplicacyCheckResponse>, t: Throwable) {

            }

        })
    }

    /**
     * Non-cancelable dialog whose OK button only dismisses it.
     */
    private fun showAlertDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
            .setCancelable(false).setPositiveButton("OK") { dialog, which ->

            }
        val alert: AlertDialog = builder.create()
        alert.show()
    }


}
