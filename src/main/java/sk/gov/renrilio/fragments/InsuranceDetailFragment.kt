/*
 * Shows one insurance record in a dialog, either as a blank form for creating it or as a read-only
 * view that can be switched to editing. onViewCreated reads the arguments to pick the mode, fills
 * the fields, and installs the submit, edit-toggle and date-picker handlers. On submit,
 * makeChangesInInsurance copies the form into insuranceDetail. saveInsuranceDetail then either
 * hands that object straight to the shared listener in offline mode, or posts it to the server and
 * hands over the server's copy. The companion's listener and isEdit flag are static, so the
 * listener must be set before any save, and isEdit reflects the dialog whose view was created
 * last.
 */
package sk.gov.renrilio.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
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
import sk.gov.renrilio.entities.InsuranceDetail
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil

class InsuranceDetailFragment : DialogFragment() {
    lateinit var date: TextView
    /**
     * Date value in the form sent on save, kept apart from the text shown in date. It is set by
     * the picker or, in edit mode, copied from the loaded detail.
     */
    var selectedDate: String? = null
    lateinit var maturityDate: TextView
    /**
     * Same role as selectedDate, for maturityDate.
     */
    var selectedMaturityDate: String? = null
    lateinit var agencyName: EditText
    lateinit var policyNo: EditText
    lateinit var monthlyPremium: EditText
    lateinit var policyHolderName: EditText
    lateinit var edit: FloatingActionButton
    lateinit var submit: Button
    /**
     * Tracks the edit toggle. It starts false because edit mode opens with the fields disabled.
     */
    var editMode: Boolean = false
    lateinit var close: ImageView
    lateinit var progressBar: ProgressBar
    var insuranceDetail: InsuranceDetail? = null
    /**
     * Text fields that disableEdit and enableEdit lock and unlock together. The two date views are
     * left out because they are set only through the picker.
     */
    var editTexts: ArrayList<EditText> = ArrayList()
    var farmerId: Int? = null
    var farmerName: String? = null


    companion object {
        /**
         * Shared by every instance and reset in each onViewCreated. It is passed to the listener
         * to say whether the saved record was an existing one.
         */
        var isEdit = true
        /**
         * Declared lateinit, so reading it in saveInsuranceDetail before
         * setOnInsuranceDetailUpdateListener has run throws UninitializedPropertyAccessException.
         */
        lateinit var onInsuranceDetailUpdate: OnInsuranceDetailUpdateListener

        fun setOnInsuranceDetailUpdateListener(onInsuranceDetailUpdateListener: OnInsuranceDetailUpdateListener) {
            onInsuranceDetailUpdate = onInsuranceDetailUpdateListener
        }
    }

    /**
     * Receives the saved detail: the server's response body online, or the locally edited object
     * offline.
     */
    interface OnInsuranceDetailUpdateListener {
        fun onUpdate(insuranceDetail: InsuranceDetail, isEdit: Boolean)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.insurance_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        agencyName = view.findViewById(R.id.agencyName)
        policyNo = view.findViewById(R.id.policyNo)
        date = view.findViewById(R.id.date)
        close = view.findViewById(R.id.close)
        close.setOnClickListener {
            this@InsuranceDetailFragment.dismiss()
        }
        progressBar = view.findViewById(R.id.progressBar)
        monthlyPremium = view.findViewById(R.id.monthlyPremium)
        maturityDate = view.findViewById(R.id.maturityDate)
        policyHolderName = view.findViewById(R.id.policyHolderName)
        submit = view.findViewById(R.id.submit)
        edit = view.findViewById(R.id.edit)
        // A passed farmer name pre-fills the holder field; in edit mode the loaded detail's name
        // overwrites it below.
        farmerName = arguments?.getString("farmerName")
        if (farmerName != null) {
            policyHolderName.setText(farmerName)
        }

        editTexts.add(agencyName)
        editTexts.add(policyNo)
        editTexts.add(monthlyPremium)
        editTexts.add(policyHolderName)

        // Bundle.getInt returns 0 when the key is missing, so this is null only when there are no
        // arguments at all. An existing detail opened without the key keeps its own farmerId.
        farmerId = arguments?.getInt("farmerId")
        // Create mode gets a blank detail tied to farmerId. Fields are validated here; the
        // edit-mode submit checks only the premium.
        if (arguments?.getString("insuranceDetail") == null) {
            isEdit = false
            insuranceDetail = InsuranceDetail(null, farmerId, null, null, null, null, null,null)
            // Create mode never calls disableEdit, so the fields stay as laid out and the edit
            // toggle has nothing to do.
            edit.visibility = View.INVISIBLE
            submit.setOnClickListener {
                // Checks run in order and only the first failing one shows a toast, so nothing is
                // saved until every check passes.
                if (agencyName.text.length < 3) {
                    toas("Agency Name too short")
                } else if (policyNo.text.length < 3) {
                    toas("Policy Number too short")
                } else if(date.text.length<1){
                    toas("Date Cannot Be empty")
                } else if(maturityDate.text.length<1){
                    toas("Maturity Date cannot be empty")
                }  else if (policyHolderName.text.length < 1) {
                    toas("Policy Holder name too short")
                }else if (monthlyPremium.text.length < 1) {
                    toas("Monthly premium cannot be empty")
                } else if (monthlyPremium.text.toString().toIntOrNull() == null) {
                    toas("Monthly premium too large")
                } else {
                    saveInsuranceDetail()
                }
            }
        } else {
            isEdit = true
            // The record arrives as a JSON string and is parsed with Gson into the instance that
            // is later edited and saved.
            insuranceDetail = Gson().fromJson(arguments?.getString("insuranceDetail"), InsuranceDetail::class.java)
            if (arguments?.containsKey("farmerId") != true) farmerId = insuranceDetail?.farmerId
            // Keeping the stored dates means an unchanged date is saved back as loaded, while the
            // views show only the pretty form.
            selectedDate = insuranceDetail?.date
            selectedMaturityDate = insuranceDetail?.maturityDate

            // Runs before the fields are filled so the record opens read-only; editMode stays
            // false to match.
            disableEdit()
            agencyName.setText(insuranceDetail?.agencyName)
            policyNo.setText(insuranceDetail?.policyNo)
            date.setText(DatetimeUtil.getPrettyDate(insuranceDetail?.date))
            monthlyPremium.setText(insuranceDetail?.monthlyPremium.toString())
            maturityDate.setText(DatetimeUtil.getPrettyDate(insuranceDetail?.maturityDate))
            policyHolderName.setText(insuranceDetail?.policyHolderName)

        }


        // Each tap flips between the read-only and editable states. In create mode this button is
        // invisible.
        edit.setOnClickListener {
            if (editMode) {
                disableEdit()
                editMode = false
            } else {
                enableEdit()
                editMode = true
            }
        }

        // For these roles the edit button is hidden, so an existing record stays read-only.
        if(Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY" || Constants.SELECTED_ROLE == "ROLE_EXECUTIVES"
            || Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN") {
            edit.hide()
        }


        // Both pickers are set up after the view ids are known, because the picker callback
        // branches on tv.id.
        configureDatePicker(date)
        configureDatePicker(maturityDate)
    }


    private fun toas(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }


    private fun disableEdit() {

        for (editText in editTexts) {
            // A null key listener stops typing while the text stays visible.
            editText.keyListener = null
            editText.setBackgroundResource(R.drawable.none)
        }
        date.setBackgroundResource(R.drawable.none)
        maturityDate.setBackgroundResource(R.drawable.none)
        // With submit gone, a read-only record has no way to be saved.
        submit.visibility = View.GONE
    }

    /**
     * Copies every form value into insuranceDetail in place. Dates come from selectedDate and
     * selectedMaturityDate rather than the shown text, and farmerId comes from the arguments or
     * the loaded record.
     */
    private fun makeChangesInInsurance() {
        insuranceDetail?.agencyName = agencyName.text.toString()
        insuranceDetail?.policyNo = policyNo.text.toString()
        insuranceDetail?.date = selectedDate
        // Throws NumberFormatException when the premium is empty or too large for an Int. It is
        // safe only because input is restricted to digits and both submits check the premium.
        insuranceDetail?.monthlyPremium = monthlyPremium.text.toString().toInt()
        insuranceDetail?.maturityDate = selectedMaturityDate
        insuranceDetail?.policyHolderName = policyHolderName.text.toString()
        insuranceDetail?.farmerId = farmerId
    }

    private fun enableEdit() {
        for (editText in editTexts) {
            // The premium field accepts only digits, so a non-empty value here fails toIntOrNull
            // only by overflow.
            if (editText.id == R.id.monthlyPremium) {
                editText.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                editText.keyListener = TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS)
            }
            editText.setBackgroundResource(R.drawable.edittext_rounded)
        }
        date.setBackgroundResource(R.drawable.edittext_rounded)
        maturityDate.setBackgroundResource(R.drawable.edittext_rounded)
        submit.visibility = View.VISIBLE
        // Replaces any earlier submit handler. Edit mode checks only the premium, so the other
        // fields may be saved shorter or empty.
        submit.setOnClickListener {
            if (monthlyPremium.text.length < 1) {
                toas("Monthly premium cannot be empty")
            } else if (monthlyPremium.text.toString().toIntOrNull() == null) {
                toas("Monthly premium too large")
            } else {
                saveInsuranceDetail()
            }
        }
    }

    private fun saveInsuranceDetail() {
        // Runs first so that both paths send the form's current values.
        makeChangesInInsurance()
        if (Constants.OFFLINE_MODE) {
            // Offline, the edited object goes straight to the listener and the dialog closes with
            // no network call.
            if (onInsuranceDetailUpdate != null) {
                insuranceDetail?.let { onInsuranceDetailUpdate.onUpdate(it, isEdit) }
                dismiss()
            }

        } else
        {
            // Hidden again in either callback, unless the fragment is no longer added when the
            // reply comes.
            progressBar.visibility = View.VISIBLE
            val service = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
            // The stored user id is sent as a string alongside the detail.
            val userId = SharedPref.getInt(requireContext(), "uid")
            service.saveInsuranceDetail(this.insuranceDetail, userId.toString()).enqueue(object : Callback<InsuranceDetail> {
                override fun onFailure(call: Call<InsuranceDetail>?, t: Throwable?) {
                    progressBar.visibility = View.GONE
                    Snackbar.make(submit, "Unable to save insurance detail", Snackbar.LENGTH_SHORT).show()
                }

                // Called for any HTTP status; an error status is shown as a failure. Only a
                // non-null body reaches the listener and closes the dialog; otherwise the dialog
                // stays open.
                override fun onResponse(call: Call<InsuranceDetail>?, response: Response<InsuranceDetail>?) {
                    // The dialog may be dismissed before the reply arrives; returning here avoids
                    // touching views that are no longer attached.
                    if (!isAdded) return
                    if (response?.isSuccessful != true) return onFailure(call, null)
                    progressBar.visibility = View.GONE
                    Toast.makeText(activity, "Insurance detail saved successfully", Toast.LENGTH_SHORT).show()
                    if (response?.body() != null) {
                        if (onInsuranceDetailUpdate != null) {
                            // The server's body, not the local object, is passed on, so the
                            // listener gets what the server returned.
                            onInsuranceDetailUpdate.onUpdate(response.body()!!, isEdit)
                            dismiss()
                        }
                        val insuranceDetail = response.body()
                    }
                }
            })
        }
    }

    private fun configureDatePicker(tv: TextView) {
        // The picker first opens on the current date as of setup.
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]
        // Without an attached activity no picker is built, and taps on tv do nothing.
        val datePickerDialog = if (activity != null) {
            DatePickerDialog(
                activity!!,
                { view: DatePicker?, selectedYear: Int, monthOfYear: Int, dayOfMonth: Int ->
                    val selectedMonth = monthOfYear + 1
                    // The shown text uses the unpadded day, the month name from
                    // Constants.getMonthName and the year. The stored value below uses zero-padded
                    // digits instead.
                    tv.text = "$dayOfMonth ${Constants.getMonthName(selectedMonth)}, $selectedYear"
                    // The view id decides which stored field changes. The month is zero-based, so
                    // selectedMonth = monthOfYear + 1: picking 5 March 2024 stores "05-03-2024".
                    when (tv.id) {
                        R.id.date -> {
                            selectedDate =
                                "${String.format("%02d", dayOfMonth)}-${String.format("%02d", selectedMonth)}-$selectedYear"
                        }
                        R.id.maturityDate -> {
                            selectedMaturityDate =
                                "${String.format("%02d", dayOfMonth)}-${String.format("%02d", selectedMonth)}-$selectedYear"
                        }
                    }
                }, year, month, day
            )
        } else {
            null
        }
        tv.setOnClickListener { if (datePickerDialog != null) datePickerDialog.show() }
    }
}
