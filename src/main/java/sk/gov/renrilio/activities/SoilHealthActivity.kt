/*
 * Shows and collects eleven soil test values for one land record, which arrives as JSON in the
 * intent extra "landDetail" and is parsed with Gson in onCreate. If the record already has soil
 * health, the values are shown locked and the edit link unlocks them; otherwise unlocking is tried
 * at once. Unlocking depends on the role in Constants.SELECTED_ROLE: the four listed roles get
 * digit-only fields and a visible submit button, while other roles get everything locked. Submit
 * checks that every field is filled, builds a SoilHealth and passes it to saveSoilHealth.
 */
package sk.gov.renrilio.activities

import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson

import java.util.Collections

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.LandDetail
import sk.gov.renrilio.entities.SoilHealth
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class SoilHealthActivity : AppCompatActivity() {

    lateinit var submit: Button
    lateinit var edit: TextView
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
    /**
     * Validation, unlocking and locking all loop over this one list, so a new field must be added
     * here as well as bound in onCreate, or none of the three will touch it.
     */
    var editTexts : ArrayList<EditText> = ArrayList()
    /**
     * Stays null when the intent has no landDetail extra; then neither setup branch runs and the
     * fields keep their layout state.
     */
    var landDetail : LandDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_soil_health)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.title = "Farmer Detail"
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        edit = findViewById(R.id.edit);
        progressBar = findViewById(R.id.progressBar)
        nitrogen = findViewById(R.id.nitrogen)
        phosphorus = findViewById(R.id.phosphorus)
        potassium = findViewById(R.id.potassium)
        soilPh = findViewById(R.id.soilPh)
        boron = findViewById(R.id.boron)
        sulphur = findViewById(R.id.sulphur)
        iron = findViewById(R.id.iron)
        copper = findViewById(R.id.copper)
        zinc = findViewById(R.id.zinc)
        manganese = findViewById(R.id.manganese)
        organicMatter = findViewById(R.id.organicMatter)
        submit = findViewById(R.id.submit)

        Collections.addAll(
            editTexts,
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

        intent?.getStringExtra("landDetail")?.let { landDetailString ->
            landDetail = Gson().fromJson(landDetailString, LandDetail::class.java)
            // Saved values are filled in first and then locked, so they stay visible but cannot be
            // changed until the edit link calls makeEditable.
            if(landDetail?.soilHealth != null) {
                displayData()
                disableEdit()
                submit.visibility = View.GONE
                // The edit listener is bound only in this branch; in the else branch the edit link
                // may become visible but has no click action.
                edit.setOnClickListener {  makeEditable() }
            } else {
                makeEditable()
            }
        } ?: run {
            Toast.makeText(this, "land detail is null", Toast.LENGTH_SHORT).show()
        }

        // The submit handler is bound if submit is still visible once the setup above has run,
        // which happens when no saved soil health arrived and the role allows entry, or if a saved
        // one arrived, whose edit link may show submit later.
        if(submit.visibility == View.VISIBLE || landDetail?.soilHealth != null) {
            submit.setOnClickListener {
                for (editText in editTexts) {
                    // The first empty field stops the handler with a toast, so nothing reaches
                    // saveSoilHealth unless all eleven fields hold text.
                    if (editText.text.toString().equals("")) {
                        Toast.makeText(this, "All fields are mandatory", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }
                // Values are passed on as the typed strings, without conversion to numbers.
                val soilHealth = SoilHealth(
                    nitrogen = nitrogen.text.toString(),
                    phosphorus = phosphorus.text.toString(),
                    potassium = potassium.text.toString(),
                    boron = boron.text.toString(),
                    sulphur = sulphur.text.toString(),
                    iron = iron.text.toString(),
                    copper = copper.text.toString(),
                    zinc = zinc.text.toString(),
                    manganese = manganese.text.toString(),
                    ph = soilPh.text.toString(),
                    organicMatter = organicMatter.text.toString()
                )

                // The id is passed as text; for example, an id of 42 becomes "42".
                saveSoilHealth(landDetail?.id.toString(), soilHealth)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The only action handled is the up arrow enabled in onCreate, which closes the screen and
     * still returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The edit link is shown first and hidden again for roles outside the four listed; in that
     * case every field is also locked and submit is hidden.
     */
    private fun makeEditable() {
        edit.visibility = View.VISIBLE
        if(Constants.SELECTED_ROLE.equals("ROLE_SUPER_ADMIN")
            || Constants.SELECTED_ROLE.equals("ROLE_DISTRICT_ADMIN")
            || Constants.SELECTED_ROLE.equals("ROLE_BLOCK_OFFICER")
            || Constants.SELECTED_ROLE.equals("ROLE_FIELD_OFFICER")
        ) {
            for (editText in editTexts) {
                // This key listener accepts only the characters 0 to 9, so a decimal point or sign
                // cannot be typed into any field.
                editText.keyListener = DigitsKeyListener.getInstance("0123456789")
                editText.setBackgroundResource(R.drawable.edittext_rounded)
            }
            submit.visibility = View.VISIBLE
        } else {
            edit.visibility = View.GONE
            disableEdit()
        }
    }

    /**
     * Locks the fields by removing the rounded background and any click listener, and hides
     * submit; the key listener set by makeEditable is left in place.
     */
    private fun disableEdit() {
        for (editText in editTexts) {
            editText.setBackgroundResource(R.drawable.none)
            editText.setOnClickListener(null)
        }
        submit.visibility = View.GONE
    }

    /**
     * Uses let rather than ?.let, so the block runs even when soilHealth is null; onCreate calls
     * it only after checking that soilHealth is set.
     */
    private fun displayData() {
        landDetail?.soilHealth.let {
            soilPh.setText(it?.ph)
            nitrogen.setText(it?.nitrogen)
            phosphorus.setText(it?.phosphorus)
            potassium.setText(it?.potassium)
            boron.setText(it?.boron)
            sulphur.setText(it?.sulphur)
            iron.setText(it?.iron)
            copper.setText(it?.copper)
            zinc.setText(it?.zinc)
            manganese.setText(it?.manganese)
            organicMatter.setText(it?.organicMatter)
        }
    }

    private fun saveSoilHealth(landDetailId: String, soilHealth: SoilHealth) {
        // The progress bar is shown before the API service is created from ApiClient, with this
        // activity as the context.
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(this).create(ApiService::class.java)
    }
}
