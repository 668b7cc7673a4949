/*
 * A dialog that shows one farmer benefit record and lets permitted roles create or edit it. The
 * arguments choose the mode: a JSON "benefitDetail" string opens the record read-only and filled
 * in, and without it the dialog starts editable and empty. Scheme and benefit are picked from
 * popup menus fed by DropDownUtil lists, with benefits limited to the chosen scheme, and the date
 * comes from a picker capped at today. Submit checks the fields and copies them into
 * benefitDetail. Offline it hands the record straight to the companion listener; online it posts
 * it through ApiService and passes the server's copy to that listener. The listener and isEdit
 * live in the companion, so all instances share them, and the listener must be registered before a
 * save reaches it.
 */
package sk.gov.renrilio.fragments

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.method.DigitsKeyListener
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
import androidx.fragment.app.DialogFragment
import com.evsavex.mla.util.SharedPref
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Benefit
import sk.gov.renrilio.entities.BenefitDetail
import sk.gov.renrilio.entities.Scheme
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.DropDownUtil

class BenefitDetailFragment : DialogFragment() {

    lateinit var benefitName: TextView
    lateinit var quantity: EditText
    lateinit var receivedDate: TextView
    lateinit var scheme: TextView
    lateinit var close: ImageView
    lateinit var edit: FloatingActionButton
    /**
     * Flipped by the edit button. It starts false, which matches the read-only start of an
     * existing record.
     */
    var editMode = false
    /**
     * Null only when there are no arguments. Bundle.getInt returns 0 when the key is absent.
     */
    var farmerId : Int? = null
    lateinit var progressBar: ProgressBar


    var benefitDetail: BenefitDetail? = null

    var dropDownUtil: DropDownUtil? = null
    lateinit var submit: Button
    /**
     * Holds the stored date string as received for an existing record, or a dd-MM-yyyy string once
     * the picker is used.
     */
    var selectedReceivedDate: String? = null
    var selectedBenefit: Benefit? = null
    var selectedScheme: Scheme? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_benefit_detail,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            benefitName = view.findViewById(R.id.benefit)
            quantity = view.findViewById(R.id.quantity)
            receivedDate = view.findViewById(R.id.receivedDate)
            scheme = view.findViewById(R.id.scheme)
            close = view.findViewById(R.id.close)
            edit = view.findViewById(R.id.edit)
            progressBar = view.findViewById(R.id.progressBar)
            // Every later scan reads this helper's benefits and schemes lists with !!, so both
            // lists must be non-null when a scan runs.
            dropDownUtil = DropDownUtil(
                activity as Context
            )
            submit = view.findViewById(R.id.submit)

            val extras = arguments
            val extraStr = extras?.getString("benefitDetail")
            farmerId = extras?.getInt("farmerId")

            close.setOnClickListener { dismiss() }

            edit.setOnClickListener {
                editMode = if (editMode) {
                    disableEdit()
                    false
                } else {
                    enableEdit()
                    true
                }
            }
            // A missing record string means a new entry: the fields start editable and the edit
            // toggle is hidden, since there is nothing to switch back to.
            if (extraStr == null) {
                isEdit = false
                enableEdit()
                edit.visibility = View.GONE
                setSchemePopup()
            } else {
                isEdit = true
                disableEdit()
                benefitDetail = Gson().fromJson(extraStr, BenefitDetail::class.java)
                // Stamps the farmer id from the arguments onto the parsed record, so a later save
                // carries it.
                benefitDetail?.farmerId = farmerId
                // Seeds the date with the stored value, so saving without opening the picker keeps
                // the original date.
                selectedReceivedDate = benefitDetail?.date
                display()
            }

            configureDatePicker(receivedDate)

            // These roles get no edit toggle, so an existing record stays read-only for them.
            if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY" || Constants.SELECTED_ROLE == "ROLE_EXECUTIVES" ||
                        Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN" ) {
                edit.hide()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The scheme is not read from the record. It is found by asking which dropdown scheme lists
     * the record's benefit id. The selected references are then replaced with the dropdown's own
     * instances. A record with no benefit throws at the !!, and the catch in onViewCreated absorbs
     * it.
     */
    private fun display() {
        scheme.visibility = View.VISIBLE
        benefitName.text = benefitDetail?.benefit?.name
        scheme.text = getScheme(benefitDetail?.benefit!!)?.name
        if (benefitDetail?.quantity != null) {
            quantity.setText(benefitDetail?.quantity)
        } else {
            quantity.setText("")
        }

        receivedDate.text = DatetimeUtil.getPrettyDate(benefitDetail?.date)
        selectedBenefit = getBenefit(benefitDetail?.benefit!!.id)
        selectedScheme = getScheme(selectedBenefit)
    }

    /**
     * Linear scan that returns the first benefit whose id matches, or null when none does.
     */
    fun getBenefit(benefitId: Int): Benefit? {
        for (benefit in dropDownUtil?.benefits!!) {
            if (benefitId == benefit.id) {
                return benefit
            }
        }
        return null
    }

    /**
     * Returns the first scheme whose benefit list contains the benefit's id. A benefit listed
     * under two schemes resolves to the earlier one. For a null benefit the compared id is null
     * and never equals an Int id, so the result is null.
     */
    private fun getScheme(benefit: Benefit?): Scheme? {
        for (scheme in dropDownUtil?.schemes!!) {
            for (b in scheme.benefits) {
                if (benefit?.id == b.id) {
                    return scheme
                }
            }
        }
        return null
    }

    private fun disableEdit() {
        // Removing the key listener stops the field from accepting typed input.
        quantity.keyListener = null
        quantity.setBackgroundResource(R.drawable.none)
        benefitName.setBackgroundResource(R.drawable.none)
        // Clearing the click listeners stops the benefit and scheme popups from opening.
        benefitName.setOnClickListener(null)
        receivedDate.setBackgroundResource(R.drawable.none)
        scheme.setBackgroundResource(R.drawable.none)
        scheme.setOnClickListener(null)
        submit.visibility = View.GONE
    }

    private fun enableEdit() {
        scheme.setBackgroundResource(R.drawable.edittext_rounded)
        benefitName.setBackgroundResource(R.drawable.edittext_rounded)
        receivedDate.setBackgroundResource(R.drawable.edittext_rounded)
        quantity.setBackgroundResource(R.drawable.edittext_rounded)
        // Only digits are accepted, so quantity is unsigned whole-number text with no sign or
        // decimal point.
        quantity.keyListener = DigitsKeyListener.getInstance("0123456789")
        submit.visibility = View.VISIBLE
        setBenefitPopup()
        setSchemePopup()

        // Each call replaces the previous submit listener. The checks run in order, and the first
        // one that fails shows its toast and stops the save.
        submit.setOnClickListener(View.OnClickListener {
            if (selectedScheme == null) {
                toast("Scheme not selected")
                return@OnClickListener
            }
            if (selectedBenefit == null) {
                toast("Benefit not selected")
                return@OnClickListener
            }
            if (quantity.text.toString().length < 1) {
                toast("Quantity cannot be empty")
                return@OnClickListener
            }

            if (receivedDate.text.toString().length < 1) {
                toast("Received date not selected")
                return@OnClickListener
            }
            saveBenefitDetail()
        })
    }

    private fun toast(message: String) {
        Toast.makeText(
            activity as Context, message,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * A new entry gets a fresh BenefitDetail carrying farmerId on first save. An existing record
     * is changed in place, with benefit, quantity and date overwritten.
     */
    private fun setBenefitDetailValue() {
        if (benefitDetail == null) {
            benefitDetail = BenefitDetail(null, null, null, null, null, farmerId)
        }
        benefitDetail?.benefit = selectedBenefit
        benefitDetail?.quantity = quantity.text.toString()
        benefitDetail?.date = selectedReceivedDate
    }

    /**
     * No break, so a duplicate id resolves to the last match. With no match, selectedBenefit keeps
     * its previous value.
     */
    private fun setSelectedBenefit(benefitId: Int) {
        for (benefit in dropDownUtil?.benefits!!) {
            if (benefit.id == benefitId) {
                selectedBenefit = benefit
            }
        }
    }

    private fun setSelectedScheme(schemeId: Int) {
        for (scheme in dropDownUtil?.schemes!!) {
            if (scheme.id == schemeId) {
                selectedScheme = scheme
                break
            }
        }
    }

    /**
     * The menu item id is the scheme id, which lets setSelectedScheme map a click back to the
     * scheme.
     */
    private fun setSchemePopup() {
        scheme.setOnClickListener { v ->
            val popup = PopupMenu(activity as Context, v)
            for (scheme in dropDownUtil?.schemes!!) {
                popup.menu.add(1, scheme.id, 1, scheme.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item: MenuItem ->
                setSelectedScheme(item.itemId)
                setBenefitPopup()
                // Picking a scheme clears the benefit, because the earlier benefit may not belong
                // to the new scheme.
                selectedBenefit = null
                benefitName.text = ""
                scheme.text = item.title
                true
            }
        }
    }

    private fun setBenefitPopup() {
        benefitName.setOnClickListener { v ->
            val popup = PopupMenu(activity as Context, v)
            // The list is read when the view is clicked, from the scheme picked first.
            for (benefit in selectedScheme?.benefits ?: return@setOnClickListener toast("Scheme not selected")) {
                popup.menu.add(1, benefit.id, 1, benefit.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item: MenuItem ->
                setSelectedBenefit(item.itemId)
                benefitName.text = item.title
                true
            }
        }
    }

    private fun saveBenefitDetail() {
        setBenefitDetailValue()
        // The offline path skips the network and passes the local object itself to the listener.
        if (Constants.OFFLINE_MODE) {
            if (onBenefitDetailUpdate != null) {
                onBenefitDetailUpdate.onUpdate(benefitDetail!!, isEdit)
                dismiss()
            }
        } else {
            progressBar.visibility = View.VISIBLE
            val apiService = ApiClient.getClient(requireActivity()).create(
                ApiService::class.java
            )
            // The stored uid goes to the API as a string alongside the record.
            val uid: Int = SharedPref.getInt(requireContext(), "uid")
            val call = apiService.saveBenefitDetail(benefitDetail, uid.toString())
            call.enqueue(object : Callback<BenefitDetail?> {
                override fun onResponse(
                    call: Call<BenefitDetail?>,
                    response: Response<BenefitDetail?>
                ) {
                    // The reply can arrive after the dialog is gone. Touching views or the
                    // activity then would fail, so the reply is dropped.
                    if (!isAdded) return
                    // A non-2xx reply is routed into onFailure as an HttpException, so it shows
                    // the same snackbar as a network error.
                    if (!response.isSuccessful) return onFailure(call, HttpException(response))
                    progressBar.visibility = View.GONE
                    Toast.makeText(
                        activity as Context,
                        "FARMER detail saved successfully", Toast.LENGTH_SHORT
                    ).show()
                    // With an empty body the success toast still shows, but the listener is not
                    // called and the dialog stays open.
                    if (response.body() != null) {
                        if (onBenefitDetailUpdate != null) {
                            onBenefitDetailUpdate.onUpdate(response.body() !!, isEdit)
                            dismiss()
                        }
                        val detail = response.body()
                    }
                }

                override fun onFailure(call: Call<BenefitDetail?>?, t: Throwable?) {
                    progressBar.visibility = View.GONE
                    // The snackbar is anchored to the submit button and is the only sign of a
                    // failed save.
                    val snackbar = Snackbar
                        .make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG)
                    snackbar.show()
                }
            })
        }
    }

    private fun configureDatePicker(editText: TextView) {
        // The picker opens on today. Calendar.MONTH is zero-based, the same convention the dialog
        // expects.
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]
        var datePickerDialog: DatePickerDialog? = null
            val activity = activity
            if (activity != null) {
                datePickerDialog = DatePickerDialog(
                    activity,
                    { _, y, m, d ->
                        val month = m + 1
                        // The callback's m is zero-based, so one is added. Picking day 5 of the
                        // third month gives d=5, m=2, month 3, and a stored value of "05-03-"
                        // followed by the year.
                        val date = d.toString() + " " + Constants.getMonthName(month) + ", " + y
                        editText.text = date
                        if (editText.id == R.id.receivedDate) {
                            val nd = String.format("%02d", d)
                            val nm = String.format("%02d", month)
                            selectedReceivedDate = "$nd-$nm-$y"
                        }
                    }, year, month, day
                )
            }
            // Caps the picker at the current moment, so future days cannot be chosen.
            datePickerDialog?.datePicker?.maxDate = System.currentTimeMillis()

            // With no activity the dialog stays null, and tapping the date does nothing.
            editText.setOnClickListener { view: View? ->
                try {
                    datePickerDialog?.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
    }

    /**
     * isEdit tells the receiver whether the saved record existed before or was newly created.
     */
    interface OnBenefitDetailListener{
        fun onUpdate(benefitDetail: BenefitDetail, isEdit: Boolean)
    }

    /**
     * Static state: the last registered listener and the last isEdit value apply to whichever
     * instance saves next.
     */
    companion object{
        lateinit var onBenefitDetailUpdate: OnBenefitDetailListener
        var isEdit = true

        fun setOnBenefitDetailUpdateListener(onBenefitDetailUpdateListener: OnBenefitDetailListener){
            onBenefitDetailUpdate = onBenefitDetailUpdateListener
        }
    }
}
