/*
 * Shows a dialog form for one farmer's crop record, lets permitted users create or edit it, and
 * posts it to the server. The arguments carry an optional JSON record and a farmer id. With a
 * record, the form opens filled in and read-only. Without one, it opens editable and the edit
 * button is hidden. In edit mode, popup menus fed by DropDownUtil pick the crop, fertilizers and
 * pesticides, and date pickers keep a dd-MM-yyyy string beside the shown date. Submit copies the
 * form into cropDetail and sends it. On success, the server's copy and the companion's isEdit flag
 * go to the companion's listener, and the dialog closes.
 */
package sk.gov.renrilio.fragments

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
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

import java.util.ArrayList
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

class OrganicCropDetailFragment : DialogFragment() {

    lateinit var cropName: TextView
    lateinit var addFertilizer: TextView
    lateinit var addPesticide: TextView
    lateinit var pesticidesParent: LinearLayout
    lateinit var fertilizersParent: LinearLayout
    lateinit var areaShown: EditText
    lateinit var seedQty: EditText
    lateinit var numberOfLabour: EditText
    lateinit var yieldInKg: EditText
    lateinit var expenditure: EditText
    lateinit var income: EditText
    lateinit var sowingDate: TextView
    lateinit var harvestingDate: TextView
    lateinit var progressBar: ProgressBar
    lateinit var submit: Button
    lateinit var edit: FloatingActionButton
    /**
     * The record being shown and edited. It stays null for a new entry until the first save builds
     * it in setCropDetailValue.
     */
    var cropDetail: CropDetail? = null
    var selectedCrop: Crop? = null
    /**
     * Only the edit button's click handler reads and flips this. It starts false, so the first
     * click on a loaded record enables editing.
     */
    var editMode: Boolean = false
    /**
     * Holds the date in dd-MM-yyyy form. It is set from the loaded record or the picker, and
     * copied into cropDetail.showingDate on save.
     */
    var selectedSowingDate : String? = null
    var selectedHarvestingDate : String? = null
    /**
     * These are the six inputs that enableEdit and disableEdit switch together. The list is filled
     * once in onViewCreated.
     */
    var editTexts : ArrayList<EditText> = ArrayList()
    /**
     * Bundle.getInt returns 0 for a missing key, so this is null only when there are no arguments
     * at all.
     */
    var farmerId: Int?=null;

    var dropDownUtil: DropDownUtil? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_organic_crop_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cropName = view.findViewById(R.id.cropName)
        areaShown = view.findViewById(R.id.areaShown)
        seedQty = view.findViewById(R.id.seedQty)
        numberOfLabour = view.findViewById(R.id.numberOfLabour)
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

        editTexts.add(areaShown)
        editTexts.add(seedQty)
        editTexts.add(numberOfLabour)
        editTexts.add(yieldInKg)
        editTexts.add(expenditure)
        editTexts.add(income)


        submit = view.findViewById(R.id.submit)
        pesticidesParent = view.findViewById(R.id.pesticidesParent)
        fertilizersParent = view.findViewById(R.id.fertilizersParent)

        var jsonCropDetail = arguments?.getString("cropDetail")
        farmerId = arguments?.getInt("farmerId")

        // The presence of the JSON string alone picks between new-entry mode and view mode.
        when (jsonCropDetail) {
            null -> {
                enableEdit()
                edit.visibility = View.GONE
            }
            else -> {
                disableEdit()
                cropDetail = Gson().fromJson(jsonCropDetail, CropDetail::class.java)
                // The farmer id passed in the arguments replaces whatever farmerId the JSON
                // carried.
                cropDetail?.farmerId =  farmerId;
                // Caching the stored dates lets a save that never opens the pickers keep them.
                selectedSowingDate = cropDetail?.showingDate
                selectedHarvestingDate = cropDetail?.harvestingDate
                display()
                showPesticideAndFertilizer()
            }
        }

        edit.setOnClickListener{
            when{
                editMode -> {
                    disableEdit()
                    editMode = false
                }
                else -> {
                    enableEdit()
                    editMode = true
                }
            }
        }

        // The pickers are wired once, whatever the mode. disableEdit does not remove their click
        // listeners.
        configureDatePicker(sowingDate)
        configureDatePicker(harvestingDate)

        // For the farmer role the edit button is hidden, so a loaded record stays read-only.
        if (Constants.SELECTED_ROLE == "ROLE_FARMER") {
            edit.hide()
        }
    }

    private  fun showPesticideAndFertilizer(){

        // Rows are rebuilt from scratch after every add, so old rows are cleared first to avoid
        // showing each entry twice.
        if(fertilizersParent.childCount > 0)
            fertilizersParent.removeAllViews()

        if(pesticidesParent.childCount > 0)
            pesticidesParent.removeAllViews()


        // A new entry (no cropDetail yet) or a missing list shows no rows.
        for (fertilizerDetail in cropDetail?.fertilizerDetail.orEmpty()) {
            val view: View = layoutInflater.inflate(R.layout.listview_row_fertilizer, null, false)
            val fertilizerName = view.findViewById(R.id.fertilizerName) as TextView
            fertilizerName.text = fertilizerDetail.fertilizer.name
            fertilizersParent.addView(view)
        }

        for (pesticideDetail in cropDetail?.pesticideDetail.orEmpty()) {
            val view: View = layoutInflater.inflate(R.layout.listview_row_pesticide, null, false)
            val pesticideName = view.findViewById(R.id.pesticideName) as TextView
            pesticideName.text = pesticideDetail.pesticide.name
            pesticidesParent.addView(view)
        }
    }

    /**
     * Fills the form from cropDetail. It also seeds selectedCrop, so a save that never reopens the
     * crop menu keeps the current crop.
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
    }

    /**
     * A null key listener stops the EditTexts from taking typed input. Clearing the crop name's
     * listener stops its popup, and hiding submit blocks saving.
     */
    private fun disableEdit() {
        for (view in editTexts) {
            view.keyListener = null
            view.setBackgroundResource(R.drawable.none)
        }
        cropName.setBackgroundResource(R.drawable.none)
        cropName.setOnClickListener(null)
        sowingDate.setBackgroundResource(R.drawable.none)
        harvestingDate.setBackgroundResource(R.drawable.none)
        submit.visibility = View.GONE
    }

    /**
     * Each call re-sets the dropdown and submit listeners. setOnClickListener replaces any earlier
     * listener, so repeated toggling adds no duplicates.
     */
    private fun enableEdit() {

        for (view in editTexts) {
            // Seed quantity and yield accept digits only, with no sign or decimal point. The other
            // fields accept any text, and anything that does not parse as a number is stored as
            // null.
            if(view.id == R.id.seedQty || view.id == R.id.yieldInKg)
                view.keyListener = DigitsKeyListener.getInstance("0123456789")
            else
                view.keyListener = TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS)

            view.setBackgroundResource(R.drawable.edittext_rounded)
        }
        cropName.setBackgroundResource(R.drawable.edittext_rounded)
        sowingDate.setBackgroundResource(R.drawable.edittext_rounded)
        harvestingDate.setBackgroundResource(R.drawable.edittext_rounded)
        submit.visibility = View.VISIBLE

        setDropdown()
        submit.setOnClickListener{ saveCropDetail() }
    }

    /**
     * Merges the form into cropDetail and sets the shared isEdit flag before the request is built.
     * A missing record is created with farmerId first and every other constructor argument null,
     * and is marked as new.
     */
    private fun setCropDetailValue(){
        if(cropDetail == null){
            isEdit = false
            cropDetail = CropDetail(farmerId, null, null, null,
                null, null, null, null,null
                , null, null, null,null,
                null,null,null)
        }
        else
            // A new record built by an earlier, refused save is still not an edit.
            isEdit = arguments?.getString("cropDetail") != null

        // Blank or unparsable numbers, such as the "null" shown for a missing value, become null.
        cropDetail?.expenditure  = expenditure.text.toString().toIntOrNull()
        cropDetail?.income  = income.text.toString().toIntOrNull()
        // The area is stored as the raw text, without parsing.
        cropDetail?.areaShown = areaShown.text.toString()
        cropDetail?.numberOfLabour = numberOfLabour.text.toString().toIntOrNull()
        cropDetail?.seedQuantityInKg = seedQty.text.toString().toDoubleOrNull()
        cropDetail?.yieldInKg = yieldInKg.text.toString().toIntOrNull()


        cropDetail?.crop = selectedCrop
        cropDetail?.showingDate =   selectedSowingDate
        cropDetail?.harvestingDate = selectedHarvestingDate
    }

    /**
     * Scans the whole crop list. If no id matches, selectedCrop keeps its previous value.
     */
    private fun setSelectedCrop(key: Int){
        dropDownUtil?.crops!!.forEach{
            if(it.id == key) selectedCrop = it
        }
    }

    /**
     * Each menu item's id is the entity's id, which lets a click map back to the entity. For
     * example, the crop with id 7 becomes item 7, and picking it calls setSelectedCrop(7).
     */
    private fun setDropdown() {

        cropName.setOnClickListener{v ->
            val popup = PopupMenu(activity, v)
            dropDownUtil?.crops!!.forEach {
                popup.menu.add(Menu.FIRST, it.id, Menu.FIRST, it.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                setSelectedCrop(item.itemId)
                cropName.text = item.title
                return@setOnMenuItemClickListener true
            }
        }

        addFertilizer.setOnClickListener{v ->
            val popup = PopupMenu(activity, v)
            dropDownUtil?.fertilizers!!.forEach {
                popup.menu.add(Menu.FIRST, it.id!!, Menu.FIRST, it.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                addFertilizer(item.itemId)
                showPesticideAndFertilizer()
                return@setOnMenuItemClickListener true
            }
        }

        addPesticide.setOnClickListener{v ->
            val popup = PopupMenu(activity, v)
            dropDownUtil?.pesticides!!.forEach {
                popup.menu.add(Menu.FIRST, it.id!!, Menu.FIRST, it.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                addPesticide(item.itemId)
                showPesticideAndFertilizer()
                return@setOnMenuItemClickListener true
            }
        }
    }

    /**
     * Appends only when cropDetail and its fertilizer list are non-null. Choosing the same
     * fertilizer twice adds two rows.
     */
    private fun addFertilizer(key: Int) {
        dropDownUtil?.fertilizers!!.forEach{
            if(key == it.id) cropDetail?.fertilizerDetail?.add(FertilizerDetail(null, it))
        }

    }

    /**
     * Works like addFertilizer, but for the pesticide list.
     */
    private fun addPesticide(key: Int) {
        dropDownUtil?.pesticides!!.forEach{
            if(key == it.id) cropDetail?.pesticideDetail?.add(PesticideDetail(null, it))
        }
    }

    /**
     * setCropDetailValue must run first, because both the request body and isEdit come from it.
     * The user id saved in SharedPref under "uid" is sent as a string beside the record.
     */
    private fun saveCropDetail(){
        setCropDetailValue()

        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
        val uid: Int = SharedPref.getInt(requireContext(), "uid")
        val call = apiService.saveCropDetail(cropDetail, uid.toString())
        // Retrofit on Android runs these callbacks on the main thread, so they update views
        // directly.
        call!!.enqueue(object : Callback<CropDetail?> {
            override fun onFailure(call: Call<CropDetail?>, t: Throwable) {
                progressBar.visibility = View.GONE
                val snackbar = Snackbar.make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG)
                snackbar.show()
            }

            override fun onResponse(
                call: Call<CropDetail?>,
                response: Response<CropDetail?>?
            ) {
                progressBar.visibility = View.GONE
                // An error status ends as onFailure does, and the dialog stays open.
                if (response?.isSuccessful != true) {
                    Snackbar.make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG).show()
                    return
                }
                Toast.makeText(activity, "FARMER detail saved successfully", Toast.LENGTH_SHORT)
                    .show()

                // The listener gets the server's returned record, not the local cropDetail. When
                // the body is null, no update is sent, but the dialog still closes.
                if(onCropDetailUpdate!= null && response  != null)
                response.body()?.let { onCropDetailUpdate.onUpdate(it, isEdit) }

                dismiss()

            }
        })
    }

    /**
     * Builds one picker per view when the fragment is set up, starting at that day's date. The
     * picker's month is zero-based: d=5 with m=2 shows day 5 of month 3 and stores "05-03-"
     * followed by the year. Only the view id decides which date field is updated.
     */
    private fun configureDatePicker(view: TextView) {

        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Without an attached activity no dialog is built, and clicks on the date then do nothing.
        val datePickerDialog = if (activity != null) DatePickerDialog(
            activity as Context,
            { _, y, m, d ->
                val pretty = "$d ${Constants.getMonthName(m + 1)}, $y"
                view.text = pretty
                when (view.id) {
                    R.id.sowingDate -> {
                        val showingDay = String.format("%02d", d)
                        val showingMonth = String.format("%02d", m + 1)
                        selectedSowingDate = "$showingDay-$showingMonth-$y"
                    }
                    R.id.harvestingDate -> {
                        val harvestingDay = String.format("%02d", d)
                        val harvestingMonth = String.format("%02d", m + 1)
                        selectedHarvestingDate = "$harvestingDay-$harvestingMonth-$y"
                    }
                }
            },
            year, month, day
        ) else null
        // Capping the maximum date at the current time keeps future dates out of the picker.
        datePickerDialog?.datePicker?.maxDate = System.currentTimeMillis()

        view.setOnClickListener {
            // Any exception from showing the dialog is printed and swallowed, so the click does
            // nothing else.
            try {
                datePickerDialog?.show()
            } catch (exp: Exception) {
                exp.printStackTrace()
            }
        }
    }

    /**
     * The host implements this to learn about a saved record. isEdit is false for a record created
     * in this dialog.
     */
    interface OnCropDetailUpdateListener {
        fun onUpdate(cropDetail: CropDetail, isEdit: Boolean)
    }

    companion object {

        /**
         * This lives in the companion, so every instance shares it. setCropDetailValue writes it,
         * and onResponse reads it later.
         */
        var isEdit = true
        /**
         * Must be set through setOnCropDetailUpdateListener before a successful save response
         * arrives, because onResponse reads it.
         */
        lateinit var onCropDetailUpdate: OnCropDetailUpdateListener


        fun setOnCropDetailUpdateListener(onCropDetailUpdateListener: OnCropDetailUpdateListener) {
            onCropDetailUpdate = onCropDetailUpdateListener
        }
    }
}
