/*
 * Shows a dialog of eleven numeric soil-test fields for one land record and saves what is entered.
 * The caller passes the record as JSON under the "landDetail" argument and registers a listener
 * through the companion object. onViewCreated binds the views, turns on numeric entry, fills the
 * fields from any stored soil-health data and wires submit. Submit requires every field to be
 * non-empty and builds a SoilHealth. In offline mode it writes that into the local record;
 * otherwise saveSoilHealth posts it. Either way the listener gets the updated LandDetail and the
 * dialog closes, but only when a listener is set.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.util.ArrayList
import java.util.Collections

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.LandDetailActivity
import sk.gov.renrilio.entities.LandDetail
import sk.gov.renrilio.entities.SoilHealth
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class SoilHealthFragment : DialogFragment() {
    /**
     * Parsed from the "landDetail" argument in onViewCreated, and stays null when that argument is
     * missing.
     */
    var landDetail: LandDetail? = null
    /**
     * Holds the eleven inputs, with soilPh last. It drives the empty-field check on submit and the
     * setup loop in enableEdit.
     */
    var editTexts: ArrayList<EditText> = arrayListOf()

    lateinit var progressBar: ProgressBar
    lateinit var nitrogen: EditText
    lateinit var phosphorus: EditText
    lateinit var potassium: EditText
    lateinit var soilPh: EditText
    lateinit var boron: EditText
    lateinit var sulphur: EditText
    lateinit var iron: EditText
    lateinit var copper: EditText
    lateinit var zinc: EditText
    lateinit var manganese: EditText
    lateinit var organicMatter: EditText
    lateinit var submit: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_soil_health, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every lateinit view must be bound here before enableEdit or a click touches it, or
        // Kotlin throws UninitializedPropertyAccessException.
        progressBar = view.findViewById(R.id.progressBar)
        nitrogen = view.findViewById(R.id.nitrogen)
        phosphorus = view.findViewById(R.id.phosphorus)
        potassium = view.findViewById(R.id.potassium)
        soilPh = view.findViewById(R.id.soilPh)
        boron = view.findViewById(R.id.boron)
        sulphur = view.findViewById(R.id.sulphur)
        iron = view.findViewById(R.id.iron)
        copper = view.findViewById(R.id.copper)
        zinc = view.findViewById(R.id.zinc)
        manganese = view.findViewById(R.id.manganese)
        organicMatter = view.findViewById(R.id.organicMatter)
        submit = view.findViewById(R.id.submit)
        Collections.addAll(
            this.editTexts,
            nitrogen,
            phosphorus,
            potassium,
            boron,
            sulphur,
            iron,
            copper,
            zinc,
            manganese,
            organicMatter,
            soilPh
        )
        // Runs once the fields are listed, so each takes the numeric input and submit is shown.
        enableEdit()
        // The argument is a JSON string that Gson maps onto LandDetail.
        val data = arguments?.getString("landDetail")
        if (data != null) {
            landDetail = Gson().fromJson(data, LandDetail::class.java)
            // Stored values are copied into the fields only when the record already carries
            // soil-health data, so a new record starts with empty inputs.
            if (landDetail?.soilHealth != null) displayData()
        } else {
            Toast.makeText(activity, "land detail is null", Toast.LENGTH_SHORT).show()
            childFragmentManager.beginTransaction().remove(this)
        }
        // The listener is attached only if submit is shown, which enableEdit above has done.
        if (submit.visibility == View.VISIBLE)
            submit.setOnClickListener {
                // The first blank field stops the save. For example, ten filled fields and one
                // empty one show the toast and send nothing.
                for (editText in editTexts)
                    if (editText.text.toString().equals("")) {
                        Toast.makeText(activity, "All fields are mandatory", Toast.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener
                    }
                // Values are sent as the typed text and are not parsed into numbers.
                val nitrogenValue = nitrogen.text.toString()
                val phosphorusValue = phosphorus.text.toString()
                val potassiumValue = potassium.text.toString()
                val boronValue = boron.text.toString()
                val sulphurValue = sulphur.text.toString()
                val ironValue = iron.text.toString()
                val copperValue = copper.text.toString()
                val zincValue = zinc.text.toString()
                val manganeseValue = manganese.text.toString()
                val organicMatterValue = organicMatter.text.toString()
                val ph = soilPh.text.toString()
                // The arguments are positional, and ph goes before organicMatterValue here, the reverse of the
                // reads above. The id comes from the stored record and is null when there was
                // none.
                val soilHealth = SoilHealth(
                    landDetail?.soilHealth?.id,
                    nitrogenValue,
                    phosphorusValue,
                    potassiumValue,
                    boronValue,
                    sulphurValue,
                    ironValue,
                    copperValue,
                    zincValue,
                    manganeseValue,
                    ph,
                    organicMatterValue
                )
                // Only a true flag takes the local path, which makes no network call.
                if (Constants.OFFLINE_MODE == true) {
                    // With no listener registered, the offline path stores nothing and leaves the
                    // dialog open.
                    if (onLandDetailUpdate != null) {
                        landDetail?.soilHealth = soilHealth
                        landDetail?.let { onLandDetailUpdate?.onUpdate(it, true) }
                        dismiss()
                    }
                } else {
                    // The record id is converted to text for the request.
                    saveSoilHealth(landDetail?.id.toString(), soilHealth)
                }
            }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun enableEdit() {
        for (editText in editTexts) {
            // Only digits and the dot can be typed. Combined with the decimal number input type,
            // the field accepts values such as 6.5.
            editText.keyListener = DigitsKeyListener.getInstance(".0123456789")
            editText.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            editText.setBackgroundResource(R.drawable.edittext_rounded)
            submit.visibility = View.VISIBLE
        }
    }

    private fun canEdit(): Boolean {
        // Matches five role names by exact, case-sensitive comparison with the selected role.
        return Constants.SELECTED_ROLE.equals("ROLE_SUPER_ADMIN") ||
                Constants.SELECTED_ROLE.equals("ROLE_DISTRICT_ADMIN") ||
                Constants.SELECTED_ROLE.equals("ROLE_BLOCK_OFFICER") ||
                Constants.SELECTED_ROLE.equals("ROLE_DATA_ENTRY") ||
                Constants.SELECTED_ROLE.equals("ROLE_FIELD_OFFICER")
    }

    private fun disableEdit() {
        for (editText in editTexts) {
            // Restores a plain background and hides submit. The key listener and input type set by
            // enableEdit are not undone.
            editText.setBackgroundResource(R.drawable.none)
            editText.setOnClickListener(null)
        }
        submit.visibility = View.GONE
    }

    private fun displayData() {
        // A missing value arrives as null, and setText(null) leaves that field empty.
        soilPh.setText(landDetail?.soilHealth?.ph)
        nitrogen.setText(landDetail?.soilHealth?.nitrogen)
        phosphorus.setText(landDetail?.soilHealth?.phosphorus)
        potassium.setText(landDetail?.soilHealth?.potassium)
        boron.setText(landDetail?.soilHealth?.boron)
        sulphur.setText(landDetail?.soilHealth?.sulphur)
        iron.setText(landDetail?.soilHealth?.iron)
        copper.setText(landDetail?.soilHealth?.copper)
        zinc.setText(landDetail?.soilHealth?.zinc)
        manganese.setText(landDetail?.soilHealth?.manganese)
        organicMatter.setText(landDetail?.soilHealth?.organicMatter)
    }

    private fun saveSoilHealth(landDetailId: String, soilHealth: SoilHealth) {
        // The spinner stays visible until one of the two callbacks hides it.
        progressBar.visibility = View.VISIBLE
        // requireActivity throws if the fragment is no longer attached when saving starts.
        val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        val call: Call<LandDetail> = apiService.saveSoilHealth(landDetailId, soilHealth)
        call.enqueue(object : Callback<LandDetail> {
            override fun onResponse(call: Call<LandDetail>, response: Response<LandDetail>) {
                progressBar.visibility = View.GONE
                // An error status ends as onFailure does, and the dialog stays open.
                if (!response.isSuccessful) {
                    Snackbar.make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG).show()
                    return
                }
                Toast.makeText(activity, "Soil Health saved successfully", Toast.LENGTH_SHORT)
                    .show()
                if (onLandDetailUpdate != null) {
                    // The listener receives the LandDetail the server returned, not the local
                    // copy.
                    onLandDetailUpdate?.onUpdate(response.body()!!, true)
                    dismiss()
                }
            }

            override fun onFailure(call: Call<LandDetail>, t: Throwable) {
                // On a transport failure the typed values stay in the fields, so the user can
                // press submit again.
                progressBar.visibility = View.GONE
                Snackbar.make(submit, "Unable to save farmer detail", Snackbar.LENGTH_LONG).show()
            }
        })
    }

    companion object {
        /**
         * A single static listener is shared by every instance and outlives any one dialog. It
         * must be set before submit for either save path to close the dialog.
         */
        var onLandDetailUpdate: LandDetailActivity.OnLandDetailUpdateListener? = null
        fun setOnLandDetailUpdateListener(listener: LandDetailActivity.OnLandDetailUpdateListener) {
            onLandDetailUpdate = listener
        }
    }
}
