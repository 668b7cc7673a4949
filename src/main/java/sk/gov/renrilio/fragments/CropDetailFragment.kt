/*
 * Shows one crop record of a farmer in a dialog, lets the user edit it or create a new one, and
 * hands the result to a listener held in the companion object. The record arrives as a JSON string
 * and a farmer id in the fragment arguments; with no JSON a blank record is built and the form
 * opens editable, otherwise the record is shown read-only until the edit button is pressed.
 * enableEdit and disableEdit swap key listeners, backgrounds and the submit button, and enableEdit
 * also wires the crop, fertilizer and pesticide pop-up menus that read lists from DropDownUtil. On
 * submit, setCropDetailValue copies the form into cropDetail, which is either passed straight to
 * the listener in offline mode or sent through ApiService.saveCropDetail, with the listener
 * getting the server's reply. The listener must be registered with setOnCropDetailUpdateListener
 * before any save.
 */
package sk.gov.renrilio.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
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
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Crop
import sk.gov.renrilio.entities.CropDetail
import sk.gov.renrilio.entities.FertilizerDetail
import sk.gov.renrilio.entities.PesticideDetail
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.DropDownUtil

/**
 * Reads two arguments: "cropDetail", a JSON form of CropDetail that Gson parses, and "farmerId",
 * an int.
 */
class CropDetailFragment : DialogFragment() {
    lateinit var cropName: TextView
    lateinit var areaShown: EditText
    lateinit var seedQty: EditText
    lateinit var close: ImageView
    lateinit var submit: Button
    lateinit var numberOfLabour: EditText
    lateinit var sowingDate: TextView
    lateinit var harvestingDate: TextView
    lateinit var expenditure: EditText
    lateinit var income: EditText
    lateinit var seedUnit: TextView
    lateinit var addFertilizer: TextView
    lateinit var addPesticide: TextView
    lateinit var pesticidesParent: LinearLayout
    lateinit var fertilizersParent: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var yieldInKg: EditText
    lateinit var edit: FloatingActionButton
    /**
     * Taken with Bundle.getInt, which gives 0 when the key is absent; it stays null only when the
     * fragment has no arguments.
     */
    var farmerId: Int? = null
    /**
     * Flipped by the edit button; false means the next press turns editing on.
     */
    var editMode = false

    /**
     * The record on screen; setCropDetailValue writes the form into it, and in offline mode this
     * same object goes to the listener.
     */
    var cropDetail: CropDetail? = null

    var selectedCrop: Crop? = null
    /**
     * The six fields that enableEdit and disableEdit loop over; it is filled in onViewCreated
     * before either of them runs.
     */
    var editTexts = ArrayList<EditText>()
    var dropDownUtil: DropDownUtil? = null

    companion object {
        /**
         * Shared by every instance and starts true; setCropDetailValue resets it to whether the
         * dialog was opened on a stored record, and it is passed to onUpdate with the result.
         */
        var isEdit = true

        //This is the static interface variable
        lateinit var onCropDetailUpdate: OnCropDetailUpdateListener


        /**
         * Has to be called before a save, since saveCropDetail reads the lateinit listener and
         * reading it unset throws UninitializedPropertyAccessException.
         */
        fun setOnCropDetailUpdateListener(onCropDetailUpdateListener: OnCropDetailUpdateListener) {
            onCropDetailUpdate =
                    onCropDetailUpdateListener
        }
    }

    /**
     * Both hold dates as dd-MM-yyyy strings, either set by the date picker or copied from the
     * stored record; a null sowing date blocks submit.
     */
    var selectedSowingDate: String? = null
    var selectedHarvestingDate: String? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_crop_detail, container, false)
    }

    /**
     * The order matters: the views, dropDownUtil, editTexts, submit and both list parents are all
     * looked up before the branch below, because display, enableEdit, disableEdit and
     * showPesticideAndFertilizer use them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cropName = view.findViewById(R.id.cropName)
        areaShown = view.findViewById(R.id.areaShown)
        seedQty = view.findViewById(R.id.seedQty)
        close = view.findViewById(R.id.close)
        numberOfLabour = view.findViewById(R.id.numberOfLabour)
        seedUnit = view.findViewById(R.id.seed_unit)
        addFertilizer = view.findViewById(R.id.addFertilizer)
        addPesticide = view.findViewById(R.id.addPesticide)
        progressBar = view.findViewById(R.id.progressBar)
        yieldInKg = view.findViewById(R.id.yieldInKg)
        expenditure = view.findViewById(R.id.expenditure)
        income = view.findViewById(R.id.income)
        sowingDate = view.findViewById(R.id.sowingDate)
        harvestingDate = view.findViewById(R.id.harvestingDate)
        edit = view.findViewById(R.id.edit)

        // Created before display runs, since display asks it for the seed unit name.
        dropDownUtil = DropDownUtil(activity)

        close.setOnClickListener { dismiss() }
        editTexts.add(areaShown)
        editTexts.add(seedQty)
        editTexts.add(numberOfLabour)
        editTexts.add(yieldInKg)
        editTexts.add(expenditure)
        editTexts.add(income)

        submit = view.findViewById(R.id.submit)
        pesticidesParent = view.findViewById(R.id.pesticidesParent)
        fertilizersParent = view.findViewById(R.id.fertilizersParent)

        // With no arguments both values are null, so the dialog takes the new-record path.
        val json = this.arguments?.getString("cropDetail")
        farmerId = this.arguments?.getInt("farmerId")

        // New record: setCropDetailValue builds a blank CropDetail and sets isEdit to false while
        // every field is still empty, so only farmerId, crop and dates (all null but farmerId) are
        // set.
        if (json == null) {

            setCropDetailValue()
            enableEdit()
            edit.visibility = View.GONE
        } else {
            disableEdit()
            // The farmer id from the arguments replaces whatever id the JSON carried.
            cropDetail = Gson().fromJson(json, CropDetail::class.java)
            cropDetail?.farmerId = farmerId
            selectedSowingDate = cropDetail?.showingDate
            selectedHarvestingDate = cropDetail?.harvestingDate
            display()
            showPesticideAndFertilizer()
        }
        // Each press toggles; for a stored record the first press enables editing and wires the
        // menus, the second makes the fields read-only again.
        edit.setOnClickListener {
            editMode =
                    if (editMode) {
                        disableEdit()
                        false
                    } else {
                        enableEdit()
                        true
                    }
        }

        // Each date field gets its own picker dialog, created once here.
        configureDatePicker(sowingDate)
        configureDatePicker(harvestingDate)

        // For these four roles the edit button is hidden, so a stored record stays read-only;
        // other roles keep the button.
        if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY"
                || Constants.SELECTED_ROLE == "ROLE_EXECUTIVES"
                || Constants.SELECTED_ROLE == "ROLE_FARMER"
                || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN"
        ) {
            edit.hide()
        }
    }

    /**
     * Rebuilds both lists from cropDetail each time, so the old rows are removed first; without
     * that, each added item would repeat every earlier row.
     */
    private fun showPesticideAndFertilizer() {
        if (fertilizersParent.childCount > 0)
            fertilizersParent.removeAllViews()
        if (pesticidesParent.childCount > 0)
            pesticidesParent.removeAllViews()

        if (cropDetail?.fertilizerDetail != null) {
            for (fertilizerDetail in cropDetail?.fertilizerDetail!!) {
                // Inflated without a parent and then added, so the row's own root layout
                // attributes are not applied.
                val row =
                        layoutInflater.inflate(
                                R.layout.listview_row_fertilizer,
                                null,
                                false
                        )
                val name = row.findViewById<TextView>(R.id.fertilizerName)
                name.text = fertilizerDetail.fertilizer.name
                fertilizersParent.addView(row)
            }
        }
        if (cropDetail?.pesticideDetail != null) {
            for (pesticideDetail in cropDetail?.pesticideDetail!!) {
                val row =
                        layoutInflater.inflate(
                                R.layout.listview_row_pesticide,
                                null,
                                false
                        )
                val pesticideName = row.findViewById<TextView>(R.id.pesticideName)
                pesticideName.text = pesticideDetail.pesticide.name
                pesticidesParent.addView(row)
            }
        }
    }

    /**
     * Each numeric field is turned into text; a null field gives null text, which TextView shows
     * as empty.
     */
    private fun display() {
        cropName.text = cropDetail?.crop?.name
        areaShown.setText(cropDetail?.areaShown?.toString())
        seedQty.setText(cropDetail?.seedQuantityInKg?.toString())
        numberOfLabour.setText(cropDetail?.numberOfLabour?.toString())
        yieldInKg.setText(cropDetail?.yieldInKg?.toString())
        expenditure.setText(cropDetail?.expenditure?.toString())
        income.setText(cropDetail?.income?.toString())
        sowingDate.text = DatetimeUtil.getPrettyDate(cropDetail?.showingDate)
        harvestingDate.text = DatetimeUtil.getPrettyDate(cropDetail?.harvestingDate)
        selectedCrop = cropDetail?.crop
        // The crop's seedUnit value is looked up through dropDownUtil; if the crop, its seedUnit
        // or the lookup is null, the label is cleared.
        val seedUnitName = selectedCrop?.seedUnit?.let { dropDownUtil?.getSeedUnit(it) }?.name
        seedUnit.text = seedUnitName
    }

    /**
     * Removing the key listener stops typing while the text stays visible.
     */
    private fun disableEdit() {
        for (text in editTexts) {
            text.setKeyListener(null)
            text.setBackgroundResource(R.drawable.none)
        }
        cropName.setBackgroundResource(R.drawable.none)
        // Removing the click listener stops the crop pop-up that setDropdown attaches.
        cropName.setOnClickListener(null)

        sowingDate.setBackgroundResource(R.drawable.none)
        harvestingDate.setBackgroundResource(R.drawable.none)

        submit.visibility = View.GONE
    }

    /**
     * Called for a new record from onViewCreated and for a stored one from the edit button; each
     * call reattaches the same listeners, and setOnClickListener replaces any earlier one.
     */
    private fun enableEdit() {
        for (text in editTexts) {
            // Fields whose id is listed here accept only digits. Any other field gets free text
            // with word capitalisation.
            if (!((text.id == R.id.seedQty) || text.id == R.id.yieldInKg || text.id == R.id.numberOfLabour || text.id == R.id.areaShown || text.id == R.id.expenditure || text.id == R.id.income || text.id == R.id.yieldInKg)) {
                text.keyListener = TextKeyListener.getInstance(
                        false,
                        TextKeyListener.Capitalize.WORDS
                )
                text.setBackgroundResource(R.drawable.edittext_rounded)

            } else {
                // '.' only in seed quantity and area; the other numbers are parsed as whole
                // numbers.
                val decimal = text.id == R.id.seedQty || text.id == R.id.areaShown
                // For example, seedQty accepts "12.5" and shows a decimal keyboard, while
                // numberOfLabour accepts only "12"-style input.
                text.keyListener = DigitsKeyListener.getInstance(if (decimal) ".0123456789" else "0123456789")
                text.inputType = InputType.TYPE_CLASS_NUMBER or
                        if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
                text.setBackgroundResource(R.drawable.edittext_rounded)
            }
        }

        cropName.setBackgroundResource(R.drawable.edittext_rounded)
        sowingDate.setBackgroundResource(R.drawable.edittext_rounded)
        harvestingDate.setBackgroundResource(R.drawable.edittext_rounded)

        submit.visibility = View.VISIBLE
        setDropdown()
        // Checks run in this order and stop at the first failure: crop, area, labour, seed
        // quantity, expenditure, sowing date; income, yield and harvesting date may be left empty.
        submit.setOnClickListener {
            if (selectedCrop == null) {
                showError(cropName, "Crop not selected")
            } else if (areaShown.text.toString().length < 1) {
                showError(areaShown, "Area shown cannot be empty")
            } else if (numberOfLabour.text.toString().length < 1) {
                showError(numberOfLabour, "Number of labour cannot be empty")
            } else if (seedQty.text.toString().length < 1) {
                showError(seedQty, "Seed Quantity Cannot be empty")
            } else if (expenditure.text.toString().length < 1) {
                showError(expenditure, "Expenditure cannot be empty")
            } else if (selectedSowingDate == null) {
                showError(sowingDate, "Sowing Date not selected")
            } else {
                saveCropDetail()
            }
        }
    }

    /**
     * TextViews such as cropName and sowingDate are not focusable by default, so focus is enabled
     * first to let requestFocus move to the field before the error appears.
     */
    private fun showError(view: TextView, message: String) {
        view.setFocusable(true)
        view.setFocusableInTouchMode(true)
        view.requestFocus()
        view.setError(message)
    }

    /**
     * Runs twice for a new record: once at view creation to build the blank record, and again from
     * saveCropDetail to copy the form into it.
     */
    private fun setCropDetailValue() {
        if (cropDetail == null) {
            isEdit = false
            // Only the farmer id is known at this point; every other field starts null.
            cropDetail =
                    CropDetail(
                            farmerId,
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
                            null,
                            null,
                            null,
                            null
                    )
        } else {
            // Only a dialog opened on a stored record edits; a new record was built by the first
            // call.
            isEdit = this.arguments?.getString("cropDetail") != null
        }
        // The fields are parsed in this order, and one NumberFormatException skips all the ones
        // after it. The whole-number fields take no '.' (see enableEdit), so typed digits parse.
        try {
            // A value such as "250" becomes 250; more digits than an Int holds, such as
            // "99999999999", throws NumberFormatException and ends the block here.
            if (expenditure.text.isNotEmpty()) {
                cropDetail?.expenditure = Integer.parseInt(expenditure.text.toString())
            }
            if (income.text.toString().isNotEmpty()) {
                cropDetail?.income = Integer.parseInt(income.text.toString())
            }
            if (numberOfLabour.text.toString().isNotEmpty()) {
                cropDetail?.numberOfLabour = Integer.parseInt(numberOfLabour.text.toString())
            }
            if (seedQty.text.toString().isNotEmpty()) {
                // Parsed as a Double, so "12.5" gives 12.5; input with two dots such as "1.2.3",
                // which the key listener lets through, throws.
                cropDetail?.seedQuantityInKg = seedQty.text.toString().toDouble()
            }
            if (yieldInKg.text.toString().isNotEmpty()) {
                cropDetail?.yieldInKg = Integer.parseInt(yieldInKg.text.toString())
            }
            if (areaShown.text.toString().isNotEmpty()) {
                // Area is kept as the raw text, without parsing.
                cropDetail?.areaShown = areaShown.text.toString()
            }
        } catch (nfe: NumberFormatException) {
            nfe.printStackTrace()
            Log.e("exception", Unit.toString())
        }
        // Crop and dates are set outside the try, so they are copied even when a number failed to
        // parse.
        cropDetail?.crop = selectedCrop

        cropDetail?.showingDate = selectedSowingDate
        cropDetail?.harvestingDate = selectedHarvestingDate
    }

    /**
     * Scans the whole list without stopping, so if two crops share the id the last one wins; with
     * no match the previous selection stays.
     */
    private fun setSelectedCrop(id: Int) {
        val crops = dropDownUtil?.crops
        for (crop in crops!!) {
            if (crop.id == id) {
                selectedCrop = crop
            }
        }
    }

    private fun setDropdown() {
        cropName.setOnClickListener { view: View? ->
            val cropPopupMenu = PopupMenu(
                    activity, view!!
            )

            val crops = dropDownUtil?.crops
            for (crop in crops!!) {
                // The menu item id is the crop id, which lets the click handler map itemId back to
                // a Crop through setSelectedCrop.
                cropPopupMenu.menu.add(1, crop.id, 1, crop.name)
            }
            cropPopupMenu.show()
            cropPopupMenu.setOnMenuItemClickListener { item: MenuItem ->
                cropName.error = null
                cropName.clearFocus()
                // The crop is selected before the seed unit is read, since the unit comes from
                // selectedCrop.
                setSelectedCrop(item.itemId)
                val seedUnitName =
                        selectedCrop?.seedUnit?.let { dropDownUtil?.getSeedUnit(it) }?.name
                seedUnit.text = seedUnitName
                cropName.text = item.title
                true
            }
        }

        // Menu item ids are fertilizer ids; choosing one appends it to the record and redraws both
        // lists.
        addFertilizer.setOnClickListener {
            val fertilizerPopupMenu = PopupMenu(
                    activity, it!!
            )
            val fertilizers = dropDownUtil?.fertilizers
            for (fertilizer in fertilizers!!) {
                fertilizerPopupMenu.menu.add(1, fertilizer.id, 1, fertilizer.name)
            }
            fertilizerPopupMenu.show()
            fertilizerPopupMenu.setOnMenuItemClickListener { item: MenuItem ->
                addFertilizer(item.itemId)
                showPesticideAndFertilizer()
                true
            }
        }
        // Same flow as the fertilizer menu, using pesticide ids.
        addPesticide.setOnClickListener {
            val pesticidePopupMenu = PopupMenu(
                    activity, it!!
            )
            val pesticides = dropDownUtil?.pesticides
            for (pesticide in pesticides!!) {
                pesticidePopupMenu.menu.add(1, pesticide.id, 1, pesticide.name)
            }
            pesticidePopupMenu.show()
            pesticidePopupMenu.setOnMenuItemClickListener { item: MenuItem ->
                addPesticide(item.itemId)
                showPesticideAndFertilizer()
                true
            }
        }
    }

    /**
     * Creates the list on first use; picking the same fertilizer twice adds two entries, each
     * wrapping the matched fertilizer with a null first argument.
     */
    private fun addFertilizer(id: Int) {
        if (cropDetail?.fertilizerDetail == null) {
            cropDetail?.fertilizerDetail = ArrayList()
        }
        val fertilizers = dropDownUtil?.fertilizers
        for (fertilizer in fertilizers!!) {
            if (id == fertilizer.id) {
                cropDetail?.fertilizerDetail?.add(FertilizerDetail(null, fertilizer))
            }
        }
    }

    /**
     * Creates the list on first use and appends one entry for each pesticide whose id matches,
     * duplicates included.
     */
    private fun addPesticide(id: Int) {
        if (cropDetail?.pesticideDetail == null) {
            cropDetail?.pesticideDetail = ArrayList()
        }
        val pesticides = dropDownUtil?.pesticides
        for (pesticide in pesticides!!) {
            if (id == pesticide.id) {
                cropDetail?.pesticideDetail?.add(PesticideDetail(null, pesticide))
            }
        }
    }

    /**
     * Copies the form into cropDetail first, so both paths below send the current field values.
     */
    private fun saveCropDetail() {
        setCropDetailValue()
        // Offline, the local record goes to the listener and the dialog closes without any network
        // call.
        if (Constants.OFFLINE_MODE) {
            if (Companion.onCropDetailUpdate != null) {
                cropDetail?.let {
                    Companion.onCropDetailUpdate.onUpdate(
                            it,
                            isEdit
                    )
                } //Calling the interface method
                dismiss()
            }
        } else {
            progressBar.visibility = View.VISIBLE
            // Online, the record is posted with the user's uid from SharedPref as a string, and
            // the spinner stays visible until either callback hides it.
            val apiService = ApiClient.getClient(requireActivity()).create(
                    ApiService::class.java
            )
            val uid = SharedPref.getInt(requireContext(), "uid")
            val call = apiService.saveCropDetail(cropDetail, uid.toString())
            call.enqueue(
                    object : Callback<CropDetail?> {
                        override fun onResponse(
                                call: Call<CropDetail?>,
                                response: Response<CropDetail?>?
                        ) {
                            // Runs on the main thread for any HTTP reply, so views can be changed
                            // here directly.
                            progressBar.visibility = View.GONE
                            if (response?.isSuccessful != true) {
                                Snackbar.make(
                                        submit,
                                        "Unable to save farmer detail",
                                        Snackbar.LENGTH_LONG
                                )
                                        .show()
                                return
                            }
                            Toast.makeText(
                                    activity, "FARMER detail saved successfully",
                                    Toast.LENGTH_SHORT
                            ).show()
                            // Retrofit calls onResponse for any HTTP reply; an error status ends
                            // above as onFailure does. The listener is told only when the body
                            // parses to a non-null CropDetail, but the dialog is dismissed either
                            // way.
                            if (Companion.onCropDetailUpdate != null && response != null) {
                                val resp = response.body()
                                if (resp != null) {
                                    Companion.onCropDetailUpdate.onUpdate(
                                            resp,
                                            isEdit
                                    )
                                } //Calling the interface method
                            }
                            dismiss()
                        }

                        // Network errors leave the dialog open with the form intact, so submit can
                        // be pressed again.
                        override fun onFailure(call: Call<CropDetail?>, t: Throwable) {
                            progressBar.visibility = View.GONE
                            Snackbar.make(
                                    submit,
                                    "Unable to save farmer detail",
                                    Snackbar.LENGTH_LONG
                            )
                                    .show()
                        }
                    }
            )
        }
    }

    //region date time picker
    private fun configureDatePicker(
            textView: TextView
    ) {
        // Builds one DatePickerDialog per text field, opened with today's date as read at view
        // creation, and stores the choice in the matching selected date field by the view's id.
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]
        val datePickerDialog =
                activity?.let {
                    DatePickerDialog(
                            it,
                            { _, selectedYear, monthOfYear, dayOfMonth ->
                                val date =
                                        dayOfMonth.toString() + " " + Constants.getMonthName(
                                                monthOfYear + 1
                                        ) + ", " + selectedYear
                                textView.text = date
                                when (textView.id) {
                                    R.id.sowingDate -> {
                                        textView.error = null
                                        textView.clearFocus()
                                        // Stored form pads day and month to two digits: day 5 of
                                        // monthOfYear 2 in year Y gives "05-03-Y".
                                        val day =
                                                String.format("%02d", dayOfMonth)
                                        val month =
                                                String.format("%02d", monthOfYear + 1)
                                        selectedSowingDate = "$day-$month-$selectedYear"
                                    }
                                    // Unlike the sowing branch, no error is cleared here, because
                                    // showError is never called on the harvesting field.
                                    R.id.harvestingDate -> {
                                        val day =
                                                String.format("%02d", dayOfMonth)
                                        val month =
                                                String.format("%02d", monthOfYear + 1)
                                        selectedHarvestingDate = "$day-$month-$selectedYear"
                                    }
                                }
                            },
                            year,
                            month,
                            day
                    )
                }
        // No date after today can be picked, for sowing or harvesting.
        datePickerDialog?.datePicker?.maxDate = System.currentTimeMillis()
        textView.setOnClickListener {
            if (datePickerDialog != null) {
                try {
                    // Exceptions from show are printed and ignored, so a failed open leaves the
                    // field unchanged.
                    datePickerDialog.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
    //End region date time picker

    //region interface
    interface OnCropDetailUpdateListener {
        /**
         * Receives either the local record (offline) or the server's reply (online), together with
         * the shared isEdit flag.
         */
        fun onUpdate(
                cropDetail: CropDetail,
                isEdit: Boolean
        )
    }
    //end region
}
