/*
 * Shows a farmer's bank account details in read-only fields and lets permitted roles switch them
 * to an editable form and save them. In offline mode the detail is read from and written back to
 * the shared OfflineFarmer record. Otherwise it arrives as a JSON argument and is saved through
 * ApiService with a Retrofit callback. onViewCreated must run first, because it binds the views
 * and fills editTexts, which disableEdit, enableEdit and saveOffline all iterate. The edit button
 * toggles editMode between disableEdit and enableEdit, and the submit listener checks field
 * lengths before calling saveBankDetail.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.text.method.TextKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.evsavex.mla.util.SharedPref
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.BankDetail
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class BankDetailFragment : Fragment() {
    lateinit var bankName: EditText
    lateinit var ifscCode: EditText
    lateinit var accountNo: EditText
    lateinit var upiId: EditText
    lateinit var accountHolderName: EditText
    var farmerId: Int? = null
    lateinit var submit: Button
    lateinit var edit: View
    lateinit var progressBar: ProgressBar
    var bankDetail: BankDetail? = null
    /**
     * Holds the five input fields in the order onViewCreated adds them, so their editable state
     * can be switched together.
     */
    var editTexts: ArrayList<EditText> = ArrayList()
    /**
     * True while the fields are editable; only the edit button's listener flips it.
     */
    var editMode = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.bank_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bankName = view.findViewById(R.id.bankName)
        ifscCode = view.findViewById(R.id.ifscCode)
        accountNo = view.findViewById(R.id.accountNo)
        upiId = view.findViewById(R.id.upiId)
        accountHolderName = view.findViewById(R.id.accountHolderName)
        // A farmerName argument pre-fills the holder name, but a loaded bank detail later
        // overwrites it in showBankDetail.
        arguments?.getString("farmerName")?.let {
            accountHolderName.setText(it)
        }

        submit = view.findViewById(R.id.submit)
        edit = view.findViewById(R.id.edit)
        progressBar = view.findViewById(R.id.progressBar)

        editTexts.add(bankName)
        editTexts.add(ifscCode)
        editTexts.add(accountNo)
        editTexts.add(upiId)
        editTexts.add(accountHolderName)


        if (Constants.OFFLINE_MODE) {
            bankDetail = OfflineFarmer.offlineFarmer.bankDetail
        } else{
            val bankDetailJson = arguments?.getString("bankDetail")
            // The argument may hold the literal text "null" when no bank detail exists
            if (bankDetailJson != "null") {
                bankDetail = bankDetailJson?.let { Gson().fromJson(it, BankDetail::class.java) }
            }
        }
        // Bundle.getInt gives 0 when the key is absent, so farmerId is null only when there are no
        // arguments at all.
        farmerId = arguments?.getInt("farmerId")
        // Fields start read-only with the submit button hidden, whether or not a detail was
        // loaded.
        disableEdit()
        bankDetail?.let {
            showBankDetail(it)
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
        // These four roles never see the edit button, so for them the fields stay read-only.
        if(Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY" || Constants.SELECTED_ROLE == "ROLE_EXECUTIVES" || Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN") {
            edit.visibility = View.GONE
        } else {
            edit.visibility = View.VISIBLE
        }

    }

    private fun showBankDetail(bankDetail: BankDetail?) {
        bankName.setText(bankDetail?.bankName)
        ifscCode.setText(bankDetail?.ifscCode)
        accountNo.setText(bankDetail?.accountNo)
        upiId.setText(bankDetail?.upiId)
        accountHolderName.setText(bankDetail?.accountHolderName)

    }

    private fun disableEdit() {
        editTexts.forEach {
            // Removing the key listener stops keyboard input while the text stays visible;
            // enableEdit installs a new one.
            it.keyListener = null
            it.setBackgroundResource(R.drawable.default_rounded_edittext)
        }
        submit.visibility = View.GONE
    }

    private fun enableEdit() {
        editTexts.forEach {
            if(it.id == R.id.accountNo) {
                // The account number accepts digits only; the other fields take free text with
                // each word capitalized.
                it.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                it.keyListener = TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS)
            }
            it.setBackgroundResource(R.drawable.edittext_rounded)
        }

        try {
            submit.visibility = View.VISIBLE
            submit.setOnClickListener {
                // Checks run in this order and only the first failure is reported. For example, an
                // account number of 1234 has length 4, which is below 5, so the toast shows and
                // nothing is saved.
                if (accountNo.text.length < 5) {
                    Toast.makeText(activity, "Account Number Too Short", Toast.LENGTH_SHORT).show()
                } else if (bankName.text.length < 3) {
                    Toast.makeText(activity, "Bank name too short", Toast.LENGTH_SHORT).show()
                } else if (accountHolderName.text.length < 3) {
                    Toast.makeText(activity, "Account holder name too short", Toast.LENGTH_SHORT).show()
                } else if (ifscCode.text.length < 3) {
                    Toast.makeText(activity, "Invalid IFSC code", Toast.LENGTH_SHORT).show()
                } else {
                    saveBankDetail()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun getBankDetailData(): BankDetail{
        // The id comes from the loaded detail, so it is null when none was loaded; every other
        // value is read from the fields at call time.
        return BankDetail(
            id = bankDetail?.id, farmerId = farmerId, bankName = bankName.text
            .toString(), ifscCode = ifscCode.text.toString(), accountNo = accountNo.text
            .toString(), upiId = upiId.text.toString(), accountHolderName = accountHolderName.text.toString())
    }

    private fun saveBankDetail() {

        val bankDetailData = getBankDetailData()
        if (Constants.OFFLINE_MODE) {
            saveOffline()
        } else {
            // Both callbacks hide the progress bar again, except when the fragment is no longer
            // added.
            progressBar.visibility = View.VISIBLE
            val call =
                ApiClient.getClient(requireActivity()).create(ApiService::class.java)
                    .saveBankDetail(bankDetailData, SharedPref.getInt(requireContext(), "uid")
                        .toString())
            call.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody?>?, t: Throwable?) {
                    // The reply can arrive after the fragment is detached, and returning early
                    // keeps the callback from touching its views and activity then.
                    if (!isAdded) return
                    progressBar.visibility = View.GONE
                    val snackbar: Snackbar =
                        Snackbar.make(submit, "Unable to save Bank detail", Snackbar.LENGTH_LONG)
                    snackbar.show()
                }

                override fun onResponse(
                    call: Call<ResponseBody?>?,
                    response: Response<ResponseBody?>?
                ) {
                    if (!isAdded) return
                    // Retrofit calls this for every HTTP response, error statuses included, so an
                    // error status takes the failure path.
                    if (response?.isSuccessful != true) return onFailure(call, null)
                    progressBar.visibility = View.GONE
                    Toast.makeText(activity, "bank detail saved successfully",
                        Toast.LENGTH_SHORT).show()
                    if (response?.body() != null) {
                        val data = response.body()
                    }
                }
            })

        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun saveOffline() {
        // Stores straight into the shared offline record, then locks the fields and hides submit
        // the same way disableEdit does.
        OfflineFarmer.offlineFarmer.bankDetail = getBankDetailData()
        editTexts.forEach {
            it.keyListener = null
            it.setBackgroundResource(R.drawable.default_rounded_edittext)
        }
        submit.visibility = View.GONE
        Toast.makeText(requireContext(), "Saved successfully", Toast.LENGTH_SHORT).show()
    }

}
