/*
 * Shows a dialog for adding a new family member or for viewing and editing an existing one. With
 * no "familyDetail" JSON in the arguments, it starts an empty record with an open form. Otherwise
 * it parses the JSON, shows it read-only, and the floating edit button switches editing on and
 * off. Popup menus and a date picker write into the selected* fields, and setFamilyDetailData
 * copies those into familyDetail before every save. A save either goes straight to the listener
 * held in the companion (offline mode) or is posted to the API, and only a record that comes back
 * from the server reaches the listener.
 */
package sk.gov.renrilio.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.method.TextKeyListener
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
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
import sk.gov.renrilio.entities.FamilyDetail
import sk.gov.renrilio.entities.KeyValue
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.DropDownUtil

/**
 * The dialog holds one record, familyDetail, which is filled in onViewCreated and sent out through
 * the companion's listener when it is saved.
 */
class FamilyMemberFragment : DialogFragment() {
    /**
     * Both branches of onViewCreated assign this before any other method reads it.
     */
    lateinit var familyDetail: FamilyDetail
    private var dropDownUtil: DropDownUtil? = null

    /**
     * These three fields hold what the user has picked in the popups and the date picker, and they
     * are copied into familyDetail only when saving.
     */
    private var selectedRelation: KeyValue?= null
    var selectedDateOfBirth: String? = null
    var selectedGender: Int? = null
    /**
     * Flipped by the edit button and passed to the listener as its second argument; it stays false
     * for a new record.
     */
    var editMode = false

    companion object {
        /**
         * The listener lives in the companion, so all instances share it, and it must be set
         * before a save for the result to reach anyone.
         */
        var onFamilyDetailUpdate: OnFamilyMemberUpdateListener? = null
        var isEdit = true
        fun setOnFamilyMemberUpdateListener(listener: OnFamilyMemberUpdateListener) {
            onFamilyDetailUpdate = listener
        }
    }

    lateinit var progressBar: ProgressBar
    lateinit var name: EditText
    lateinit var relation: TextView
    lateinit var dateOfBirth: TextView
    lateinit var gender: TextView
    lateinit var submit: Button
    lateinit var edit: FloatingActionButton
    lateinit var close: ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_family_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dropDownUtil = DropDownUtil(activity)
        progressBar = view.findViewById(R.id.progressBar)
        name = view.findViewById(R.id.name)
        close = view.findViewById(R.id.close)
        relation = view.findViewById(R.id.relation)
        dateOfBirth = view.findViewById(R.id.dateOfBirth)
        gender = view.findViewById(R.id.gender)
        submit = view.findViewById(R.id.submit)
        edit = view.findViewById(R.id.edit)

        close.setOnClickListener { dismiss() }

        // A missing record JSON means a new member; a present one means view mode with optional
        // editing.
        if (arguments?.getString("familyDetail") == null) {
            edit.visibility = View.INVISIBLE
            familyDetail = FamilyDetail(null, null, null, null, null, null)
            setDropdown()
            submit.setOnClickListener {
                when {
                    // The checks run in order (name, relation, gender, date of birth), and only
                    // the first failing one shows a toast.
                    name.text.toString().equals("") -> {
                        Toast.makeText(requireContext(), "Name cannot be empty", Toast.LENGTH_SHORT)
                            .show()
                    }
                    relation.text.equals("") -> {
                        Toast.makeText(requireContext(), "Relation not selected", Toast.LENGTH_SHORT)
                            .show()
                    }
                    gender.text.equals("") -> {
                        Toast.makeText(requireContext(), "Gender not selected", Toast.LENGTH_SHORT)
                            .show()
                    }
                    dateOfBirth.text.equals("") -> {
                        Toast.makeText(
                            requireContext(),
                            "Date of birth not selected",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else -> {
                        saveFamilyDetail()
                    }
                }
            }
        } else {
            // The read-only look is applied before the loaded values are written into the views.
            disableEdit()
            edit.visibility = View.VISIBLE
            val gson = Gson()
            familyDetail =
                gson.fromJson(
                    arguments?.getString("familyDetail"),
                    FamilyDetail::class.java
                )
            display()
            // Seeding the selections from the loaded record means an unchanged save keeps them,
            // which matters because the date of birth is copied back with no fallback.
            selectedGender = familyDetail.gender
            selectedRelation = familyDetail.relation
            selectedDateOfBirth  = familyDetail.dateOfBirth
            edit.setOnClickListener {
                if (editMode) {
                    disableEdit()
                    editMode = false
                } else {
                    enableEdit()
                    editMode = true
                }
            }
        }
        // Runs in both modes; if the arguments bundle is null, farmerId becomes null.
        familyDetail.farmerId = (arguments?.getInt("farmerId"))
        // enableEdit calls this again later, which replaces the click handler on the date field.
        configureDatePicker(dateOfBirth)

        // For these roles the edit button is hidden, so they can only view an existing record.
        if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY" ||
            Constants.SELECTED_ROLE == "ROLE_EXECUTIVES" ||
            Constants.SELECTED_ROLE == "ROLE_FARMER" ||
            Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN"
            ) {
            edit.hide()
        }
    }

    /**
     * Fills the views from familyDetail, formatting the date through DatetimeUtil and looking up
     * the gender name by its id in dropDownUtil.genders.
     */
    private fun display() {
        if(familyDetail != null){
            name.setText(familyDetail.name)
            relation.text = familyDetail?.relation?.name
            dateOfBirth.text = DatetimeUtil.getPrettyDate(familyDetail?.dateOfBirth)
            gender.text =dropDownUtil!!.getGender(familyDetail?.gender,dropDownUtil!!.genders)?.name
        }
    }

    /**
     * Removes key input from the three picker fields, flattens all four backgrounds and hides
     * submit, so the dialog reads as static text.
     */
    private fun disableEdit() {
        dateOfBirth.keyListener = null
        gender.keyListener = null
        relation.keyListener = null
        dateOfBirth.setBackgroundResource(R.drawable.none)
        gender.setBackgroundResource(R.drawable.none)
        relation.setBackgroundResource(R.drawable.none)
        name.setBackgroundResource(R.drawable.none)
        submit.visibility = View.GONE
    }

    /**
     * Makes the name typeable with word capitalisation, restores the rounded backgrounds, shows
     * submit and attaches the popups.
     */
    private fun enableEdit() {
        name.keyListener = TextKeyListener.getInstance(
            false,
            TextKeyListener.Capitalize.WORDS
        )
        name.setBackgroundResource(R.drawable.edittext_rounded)
        dateOfBirth.setBackgroundResource(R.drawable.edittext_rounded)
        gender.setBackgroundResource(R.drawable.edittext_rounded)
        relation.setBackgroundResource(R.drawable.edittext_rounded)

        submit.visibility = View.VISIBLE
        setDropdown()

        // This replaces any earlier submit handler; here validation uses the selected* fields
        // rather than the displayed text, and the date of birth is not checked.
        submit.setOnClickListener {
            when {
                name.text.toString().length < 1 -> {
                    toast("Name cannot be empty")
                }
                selectedGender == null -> {
                    toast("Gender not selected")
                }
                selectedRelation == null -> {
                    toast("Relation not selected")
                }
                else -> {
                    saveFamilyDetail()
                }
            }
        }

        configureDatePicker(dateOfBirth)
    }

    private fun toast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Relation and gender fall back to the record's current values when nothing is selected, but
     * the date is always overwritten. For example, a new record whose date picker was never used
     * saves dateOfBirth as null.
     */
    private fun setFamilyDetailData() {

        familyDetail.dateOfBirth = selectedDateOfBirth
        familyDetail.relation = selectedRelation ?: familyDetail.relation
        familyDetail.gender = selectedGender ?: familyDetail.gender
        familyDetail.name = name.text.toString()
    }

    /**
     * Always copies the form into familyDetail first, so both paths send the same data.
     */
    private fun saveFamilyDetail() {
        setFamilyDetailData()
        if (Constants.OFFLINE_MODE) {
            onFamilyDetailUpdate?.onUpdate(familyDetail, editMode)
            dismiss()
        }else {
                // The progress bar stays visible until one of the callbacks hides it.
                progressBar.visibility = View.VISIBLE
                val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
                // The stored "uid" value goes to the API as a string next to the record.
                val id = SharedPref.getInt(requireContext(), "uid")
                val call: Call<FamilyDetail> = apiService.saveFamilyDetail(familyDetail, id.toString())
                call.enqueue(object : Callback<FamilyDetail> {
                    override fun onFailure(call: Call<FamilyDetail>?, t: Throwable?) {
                        // The callback can arrive after the dialog is gone, so the views are
                        // touched only while the fragment is still added.
                        if (!isAdded) return
                        progressBar.visibility = View.GONE
                        Snackbar.make(submit, "Unable to save family detail", Snackbar.LENGTH_LONG)
                            .show()
                    }

                    override fun onResponse(call: Call<FamilyDetail>?, response: Response<FamilyDetail>?) {
                        if (!isAdded) return
                        // An error status saved nothing, so it takes the failure path.
                        if (response?.isSuccessful != true) return onFailure(call, null)
                        progressBar.visibility = View.GONE
                        Toast.makeText(
                            activity,
                            "family detail saved successfully",
                            Toast.LENGTH_SHORT
                        ).show()

                        // If the body is null, the success toast still shows, but the listener is
                        // not called and the dialog stays open.
                        if (response?.body() != null) {
                            onFamilyDetailUpdate?.onUpdate(response.body()!!, editMode)
                            dismiss()
                        }

                    }
                }
                )
            }
    }


    /**
     * Each menu item's id is the option's id, so the picked item's itemId is the value that gets
     * stored.
     */
    private fun setDropdown() {
        gender.setOnClickListener {
            val popup = PopupMenu(activity, it)
            dropDownUtil!!.genders.forEach { genderOption ->
                popup.menu.add(Menu.FIRST, genderOption.id, Menu.FIRST, genderOption.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { menuItem ->
                selectedGender = menuItem.itemId
                gender.text = menuItem.title
                true
            }
        }

        relation.setOnClickListener {
            val popup = PopupMenu(activity, it)
            dropDownUtil!!.relations.forEach { relationOption ->
                popup.menu.add(Menu.FIRST, relationOption.id, Menu.FIRST, relationOption.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { menuItem ->
                setSelectedRelation(menuItem.itemId)
                relation.text = menuItem.title
                true
            }
        }
    }
    /**
     * If no option matches, selectedRelation keeps its old value; if several match, the last one
     * wins.
     */
    private fun setSelectedRelation(id:Int){
        dropDownUtil!!.relations.forEach {
            if (it.id == id)
                selectedRelation = it
        }
    }

    /**
     * The picker opens on today's date, and its click handler is attached to the given TextView.
     */
    private fun configureDatePicker(tv_selectedDate: TextView) {
        val calendar: Calendar = Calendar.getInstance()
        val year: Int = calendar.get(Calendar.YEAR)
        val month: Int = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        var datePickerDialog: DatePickerDialog? = null
        datePickerDialog = activity?.let {
            DatePickerDialog(it,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    tv_selectedDate.text = dayOfMonth.toString() + " " + Constants.getMonthName(
                        monthOfYear + 1
                    ) + ", " + year
                    // The display text and the stored value differ. For example, picking day 5
                    // with monthOfYear 2 in 2001 shows the day, the month name for 3 and the year,
                    // and stores "05-03-2001".
                    selectedDateOfBirth = String.format("%02d", dayOfMonth) + "-" +
                            String.format("%02d", monthOfYear + 1) + "-" +
                            year.toString()
                }, year, month, day
            )
        }
        // Setting the upper limit to now rules out future birth dates.
        datePickerDialog?.datePicker?.maxDate = System.currentTimeMillis()

        tv_selectedDate.setOnClickListener {
            // Any exception thrown while showing the picker is printed and otherwise ignored.
            try{
                datePickerDialog?.show()
            }catch (e: Exception){
                e.printStackTrace()}
        }
    }


    /**
     * Receives the saved record along with the editMode value that was current at save time.
     */
    interface OnFamilyMemberUpdateListener {
        fun onUpdate(familyDetail: FamilyDetail, isEdit: Boolean)
    }
}
