/*
 * Shows one crop record of a farmer in a dialog, lets it be edited or newly entered, and saves it
 * offline through a listener or online through the API. onViewCreated binds the views and picks a
 * path from the arguments. With no JSON under cropDetail, a blank record is built and the form
 * opens editable. With JSON, the record is parsed and shown read-only, and the edit button toggles
 * between enableEdit and disableEdit. enableEdit wires the crop, fertilizer and pesticide menus
 * and the submit check that leads to saveCropDetail, while the listener and edit flag in the
 * companion object are shared by every instance.
 */
package sk.gov.renrilio.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.view.LayoutInflater
import android.view.Menu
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
import sk.gov.renrilio.entities.KeyValue
import sk.gov.renrilio.entities.PesticideDetail
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.DropDownUtil

class CropDetail2Fragment : DialogFragment() {
    /**
     * The record being shown or built; setCropDetailValue writes the form into it, and the
     * fertilizer and pesticide menus add to its lists directly.
     */
    var cropDetail: CropDetail? = null
    /**
     * Crop chosen from the menu or taken from the stored record; submit refuses to save while it
     * is null.
     */
    var selectedCrop: Crop? = null
    var dropDownUtil: DropDownUtil? = null
    /**
     * Dates are kept as day-month-year text with a two-digit day and month, as configureDatePicker
     * writes them. For a stored record they start as its own values, so an untouched date is saved
     * unchanged.
     */
    var selectedSowingDate: String? = null
    var selectedHarvestingDate: String? = null
    /**
     * Bundle.getInt yields 0 when the key is absent, so this stays null only when there are no
     * arguments at all.
     */
    var farmerId: Int? = null
    lateinit var cropName: TextView
    lateinit var areaShown: EditText
    lateinit var seedQty: EditText
    lateinit var close: ImageView
    lateinit var numberOfLabour: EditText
    lateinit var submit: Button
    lateinit var addFertilizer: TextView
    lateinit var addPesticide: TextView
    lateinit var fertilizersParent: LinearLayout
    lateinit var pesticidesParent: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var yieldInKg: EditText
    lateinit var expenditure: EditText
    lateinit var income: EditText
    lateinit var sowingDate: TextView
    lateinit var harvestingDate: TextView
    lateinit var seedUnit: TextView
    lateinit var edit: FloatingActionButton
    /**
     * These are the six number fields that disableEdit locks and enableEdit unlocks together.
     * cropName and the dates are not in the list, since they are set by menu or picker.
     */
    var editTexts: ArrayList<EditText> = ArrayList()
    /**
     * Tracks only the edit button's toggle; it starts false, so on a stored record the first tap
     * unlocks the form.
     */
    var editMode = false
    interface OnCropDetailUpdateListener {
        fun onUpdate(cropDetail: CropDetail, isEdit:Boolean)
    }

    companion object {
        /**
         * Shared by all instances. It must be set before a save completes, because reading a
         * lateinit property that was never assigned throws.
         */
        lateinit var onCropDetailUpdate: OnCropDetailUpdateListener
        /**
         * Static, so the last dialog to run setCropDetailValue decides the flag that every later
         * save reports.
         */
        private var isEdit = true
        fun isEdit(): Boolean {
            return isEdit
        }

        fun setEdit(edit: Boolean) {
            isEdit = edit
        }
         fun setOnCropDetailUpdateListener(onCropDetailUpdateListener: OnCropDetailUpdateListener) {
             this.onCropDetailUpdate = onCropDetailUpdateListener
         }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_crop_detail, container, false)
    }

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
        val serializedData = arguments?.getString("cropDetail")
        farmerId = arguments?.getInt("farmerId")
        // New record: a blank CropDetail is built before any input so the menus have a record to
        // add to, and the edit button is hidden because the form stays editable.
        if (serializedData == null) {
            setCropDetailValue()
            enableEdit()
            edit.visibility = View.GONE
        } else {
            // The form is locked before display so the shown values cannot be typed over until
            // edit is tapped.
            disableEdit()
            cropDetail = Gson().fromJson(serializedData, CropDetail::class.java)
            // The farmer id from the arguments replaces whatever the JSON carried.
            cropDetail?.farmerId = farmerId
            selectedSowingDate = cropDetail?.showingDate
            selectedHarvestingDate = cropDetail?.harvestingDate
            display()
            showPesticideAndFertilizer()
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
        // Each picker writes its own selected date field, told apart by the view id passed in.
        configureDatePicker(sowingDate, R.id.sowingDate)
        configureDatePicker(harvestingDate, R.id.harvestingDate)
        // These four roles never get the edit button, so for them a stored record stays read-only;
        // the new-record path has already hidden it.
        if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY" || Constants.SELECTED_ROLE == "ROLE_EXECUTIVES"
                || Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN") {
            edit.hide()
        }
    }

    private fun showPesticideAndFertilizer() {
        // The tags are rebuilt from scratch each time, so after a menu adds an item the screen
        // matches the record's lists with no duplicate rows.
        clearParents(fertilizersParent, pesticidesParent)
        cropDetail?.fertilizerDetail?.forEach {
            // Tapping a tag's close icon removes every fertilizer entry with that name from the
            // record, not just the one tapped.
            inflateAndAddView(it.fertilizer.name, fertilizersParent, R.layout.listview_row_tag) { fertilizerName ->
                cropDetail?.fertilizerDetail?.removeAll { fertilizerDetail -> fertilizerDetail.fertilizer.name==fertilizerName }
            }
        }

        cropDetail?.pesticideDetail?.forEach {
            inflateAndAddView(it.pesticide.name, pesticidesParent, R.layout.listview_row_tag) { pesticideName ->
                cropDetail?.pesticideDetail?.removeAll { pesticideDetail -> pesticideDetail.pesticide.name==pesticideName }
            }
        }
    }

    private fun clearParents(vararg parents: ViewGroup) {
        parents.forEach { parent ->
            if (parent.childCount > 0) {
                parent.removeAllViews()
            }
        }
    }

    /**
     * Inflates one tag row showing the name. Its close icon drops the row from the parent, then
     * calls onRemove with the same name so the record can be updated.
     */
    private fun inflateAndAddView(name: String, parent: ViewGroup, layoutId: Int, onRemove: (String) -> Unit) {
        val view = layoutInflater.inflate(layoutId, null,false)
        view.findViewById<TextView>(R.id.tagName).text = name
        view.findViewById<ImageView>(R.id.closeTag).setOnClickListener {
            parent.removeView(view)
            onRemove(name)
        }
        parent.addView(view)
    }
    /**
     * Fills the form from cropDetail and sets selectedCrop, so a later save keeps the stored crop
     * unless the menu changes it.
     */
    private fun display() {
        cropName.text = cropDetail?.crop?.name
        areaShown.setText(cropDetail?.areaShown.toString())
        seedQty.setText(cropDetail?.seedQuantityInKg.toString())
        numberOfLabour.setText(cropDetail?.numberOfLabour.toString())
        yieldInKg.setText(cropDetail?.yieldInKg.toString())
        expenditure.setText(cropDetail?.expenditure.toString())
        income.setText(cropDetail?.income.toString())
        sowingDate.text = DatetimeUtil.getPrettyDate(cropDetail?.showingDate)
        harvestingDate.text = DatetimeUtil.getPrettyDate(cropDetail?.harvestingDate)
        selectedCrop = cropDetail?.crop
        // The seed unit label is the name that DropDownUtil.getSeedUnit gives for the crop's
        // seedUnit; it is left null when no crop is set.
        seedUnit.text = selectedCrop?.let { dropDownUtil?.getSeedUnit(it.seedUnit)?.name }

    }

    /**
     * Locks the form: a null key listener stops typing in the EditTexts, the crop menu loses its
     * click handler, and submit is hidden.
     */
    private fun disableEdit() {
        editTexts.forEach { editText ->
            editText.keyListener = null
            editText.setBackgroundResource(R.drawable.none)
        }
        cropName.setBackgroundResource(R.drawable.none)
        cropName.setOnClickListener(null)
        sowingDate.setBackgroundResource(R.drawable.none)
        harvestingDate.setBackgroundResource(R.drawable.none)
        submit.visibility = View.GONE
    }

    /**
     * Unlocks the form: it restores the rounded backgrounds, sets digit-only key listeners, shows
     * submit and wires the menus. Calling it again only replaces the same listeners.
     */
    private fun enableEdit() {
        val numericalTexts = listOf(R.id.seedQty, R.id.yieldInKg, R.id.numberOfLabour, R.id.areaShown, R.id.expenditure, R.id.income)
        editTexts.forEach { editText ->
            editText.setBackgroundResource(R.drawable.edittext_rounded)
            if (numericalTexts.contains(editText.id)) {
                // Only digits can be typed, so negative values cannot be entered; '.' only in seed
                // quantity and area, as the other numbers are saved as whole numbers.
                val decimal = editText.id == R.id.seedQty || editText.id == R.id.areaShown
                editText.keyListener = DigitsKeyListener.getInstance(if (decimal) ".0123456789" else "0123456789")
                editText.inputType = InputType.TYPE_CLASS_NUMBER or if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
            } else {
                editText.keyListener = TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS)
            }
        }
        cropName.setBackgroundResource(R.drawable.edittext_rounded)
        sowingDate.setBackgroundResource(R.drawable.edittext_rounded)
        harvestingDate.setBackgroundResource(R.drawable.edittext_rounded)
        submit.visibility = View.VISIBLE
        setDropdown()
        submit.setOnClickListener {
            // Checks run in order and only the first failing one shows an error; yield, income and
            // harvesting date may be left blank.
            when {
                selectedCrop == null -> showError(cropName, "Crop not selected")
                areaShown.text.toString().length < 1 -> showError(areaShown, "Area shown cannot be empty")
                numberOfLabour.text.toString().length < 1 -> showError(numberOfLabour, "Number of labour cannot be empty")
                seedQty.text.toString().length < 1 -> showError(seedQty, "Seed Quantity Cannot be empty")
                expenditure.text.toString().length < 1 -> showError(expenditure, "Expenditure cannot be empty")
                selectedSowingDate == null -> showError(sowingDate, "Sowing Date not selected")
                else -> saveCropDetail()
            }
        }
    }

    /**
     * The view is made focusable first, so the plain TextViews for crop and sowing date can take
     * focus and show the error just as the EditTexts do.
     */
    private fun showError(view: TextView, message: String) {
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.error = message
    }

    /**
     * Copies the form into cropDetail. Blank or unparsable numbers become null; seed quantity, the
     * only Double, may hold a decimal. Area is kept as text.
     */
    private fun setCropDetailValue() {
        // An existing record is reused, so its fertilizer and pesticide lists and any fields the
        // form does not show are kept. Only a first call builds a blank record holding just
        // farmerId.
        cropDetail = if (cropDetail == null) {
            CropDetail(farmerId, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
        } else
            cropDetail
        // Only a dialog opened on a stored record edits; a new record was built by the first call.
        isEdit = arguments?.getString("cropDetail") != null
        try {
            cropDetail?.expenditure = expenditure.text.toString().toIntOrNull()
            cropDetail?.income = income.text.toString().toIntOrNull()
            cropDetail?.numberOfLabour = numberOfLabour.text.toString().toIntOrNull()
            cropDetail?.seedQuantityInKg= seedQty.text.toString().toDoubleOrNull()
            cropDetail?.yieldInKg = yieldInKg.text.toString().toIntOrNull()
            cropDetail?.areaShown = areaShown.text.toString()
        } catch (numberFormatException: NumberFormatException) {
            numberFormatException.printStackTrace()
            android.util.Log.e("exception", Unit.toString())
        }

        // Crop and dates come from the selections, not from the views' text. A harvesting date
        // that was never picked is saved as null for a new record, or as the stored value for an
        // opened one.
        cropDetail?.crop= selectedCrop
        cropDetail?.showingDate= selectedSowingDate
        cropDetail?.harvestingDate= selectedHarvestingDate
    }

    /**
     * Picks the crop whose id matches the menu item id; if none matches, the previous selection is
     * kept. The crops list must be loaded, because the !! throws on null.
     */
    private fun setSelectedCrop(id: Int) {
        dropDownUtil?.crops!!.forEach { crop ->
            if (crop.id == id) {
                selectedCrop = crop
            }
        }
    }

    private fun setDropdown() {
        cropName.setOnClickListener {
            // Menu item ids are the crop ids, which setSelectedCrop matches back to a crop; each
            // item's title is the crop name.
            val popupMenu = PopupMenu(activity, it)
            dropDownUtil?.crops!!.forEach { crop ->
                popupMenu.menu.add(Menu.FIRST, crop.id, 1, crop.name)
            }
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { item ->
                cropName.error = null
                cropName.clearFocus()
                setSelectedCrop(item.itemId)
                seedUnit.text = selectedCrop?.let { crop -> dropDownUtil?.getSeedUnit(crop.seedUnit)?.name }
                cropName.text = item.title
                true
            }
        }
        addFertilizer.setOnClickListener {
            val popupMenu = PopupMenu(activity, it)
            dropDownUtil?.fertilizers!!.forEach { fertilizer ->
                popupMenu.menu.add(Menu.FIRST, fertilizer.id, 1, fertilizer.name)
            }
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { item ->
                addFertilizer(item.itemId)
                // Tags are redrawn after the add so the new fertilizer appears; an item already on
                // the record leaves them unchanged.
                showPesticideAndFertilizer()
                true
            }
        }
        addPesticide.setOnClickListener {
            val popupMenu = PopupMenu(activity, it)
            dropDownUtil?.pesticides!!.forEach { pesticide ->
                popupMenu.menu.add(Menu.FIRST, pesticide.id, 1, pesticide.name)
            }
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { item ->
                addPesticide(item.itemId)
                showPesticideAndFertilizer()
                true
            }
        }
    }

    /**
     * Adds the fertilizer with this id unless DropDownUtil does not know it or it is already on
     * the record. The list is created on first use.
     */
    private fun addFertilizer(id: Int) {
        val selectedFertilizer: KeyValue? = dropDownUtil?.fertilizers?.find { fertilizer -> fertilizer.id == id }
        if (selectedFertilizer == null)
            return
        val isExist = cropDetail?.fertilizerDetail?.any { it.fertilizer.id == id } ?: false
        if (isExist) {
            return
        }
        if (cropDetail?.fertilizerDetail == null) {
            cropDetail?.fertilizerDetail = ArrayList()
        }
        cropDetail?.fertilizerDetail?.add(FertilizerDetail(null, selectedFertilizer))
    }

    /**
     * Follows the same rule as addFertilizer: unknown or duplicate ids are ignored, so a pesticide
     * appears at most once per record.
     */
    private fun addPesticide(id: Int) {
        val selectedPesticide: KeyValue? = dropDownUtil?.pesticides?.find { pesticide -> pesticide.id == id }
        if (selectedPesticide == null)
            return
        val isExist = cropDetail?.pesticideDetail?.any { it.pesticide.id == id } ?: false
        if (isExist) {
            return
        }
        if (cropDetail?.pesticideDetail == null) {
            cropDetail?.pesticideDetail = ArrayList()
        }
        cropDetail?.pesticideDetail?.add(PesticideDetail(null, selectedPesticide))
    }

    private fun saveCropDetail() {
        // The form is copied into cropDetail first, so both paths send the values on screen.
        setCropDetailValue()
        // Offline, the record goes straight to the listener with the current edit flag and the
        // dialog closes; nothing is sent to the server.
        if (Constants.OFFLINE_MODE) {
            if (onCropDetailUpdate != null) {
                cropDetail?.let { onCropDetailUpdate.onUpdate(it, isEdit) }
                dismiss()
            }
        } else {
            progressBar.visibility = View.VISIBLE
            val service = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
            // The request carries the record and the stored uid as text. Retrofit delivers these
            // callbacks on the main thread, so they may touch the views, and the progress bar
            // stays up until one runs.
            val createCall = service.saveCropDetail(cropDetail, SharedPref.getInt(requireContext(), "uid").toString())
            createCall.enqueue(object : Callback<CropDetail> {
                // On a network or conversion failure the dialog stays open with its input, so
                // submit can be tapped again.
                override fun onFailure(call: Call<CropDetail>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Snackbar.make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG).show()
                }

                // Retrofit calls this for any HTTP status; an error status ends as onFailure does,
                // and the dialog stays open.
                override fun onResponse(call: Call<CropDetail>, response: Response<CropDetail>) {
                    progressBar.visibility = View.GONE
                    if (!response.isSuccessful) {
                        Snackbar.make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG).show()
                        return
                    }
                    // On success the listener gets the server's copy rather than the local one; a
                    // null body still closes the dialog without notifying the listener.
                    Toast.makeText(activity, "FARMER detail saved successfully", Toast.LENGTH_SHORT).show()
                    if (onCropDetailUpdate != null && response != null) {
                        val cropDetail = response.body()
                        if (cropDetail != null) {
                            onCropDetailUpdate.onUpdate(cropDetail, isEdit())
                        }
                    }
                    dismiss()
                }
            })
        }
    }


    /**
     * Builds one picker per field. It opens at the date current when the form was set up and is
     * capped at today, so a future date cannot be chosen.
     */
    private fun configureDatePicker(textView: TextView, dateFieldId: Int) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog = DatePickerDialog(requireActivity(), { _, year, month, day ->
            val actualMonth = month + 1
            val monthName = Constants.getMonthName(actualMonth)
            val date = String.format("%02d-%02d-%d", day, actualMonth, year)
            textView.text = "$day $monthName, $year"
            // Only the sowing date clears an error, since it is the only date that submit
            // requires.
            if (dateFieldId == R.id.sowingDate) {
                textView.error = null
                textView.clearFocus()
                selectedSowingDate = date
            } else if (dateFieldId == R.id.harvestingDate) {
                selectedHarvestingDate = date
            }
        }, year, month, day)
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        textView.setOnClickListener { datePickerDialog.show() }
    }
}
