/*
 * A screen with two text fields and a submit button. A result is set only through
 * validateAndReturn, which parses both fields, checks them against the coordinate ranges one at a
 * time and finishes on success.
 */
package sk.gov.renrilio.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import sk.gov.renrilio.R

/**
 * Lets the user enter a land parcel's latitude and longitude and returns them to the caller as the
 * Double extras "latitude" and "longitude" with RESULT_OK.
 */
class LocationPickerActivity : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var latitude: EditText
    lateinit var longitude: EditText
    lateinit var submit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_picker)
        toolbar = findViewById(R.id.toolbar)
        latitude = findViewById(R.id.latitude)
        longitude = findViewById(R.id.longitude)
        submit = findViewById(R.id.submit)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "Land Location"
            setDisplayHomeAsUpEnabled(true)
        }

        submit.setOnClickListener { validateAndReturn() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Leaving through the up arrow sets no result, so the caller gets RESULT_CANCELED.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun validateAndReturn() {
        // Empty or non-numeric text parses to null and fails the check below.
        val lat = latitude.text.toString().toDoubleOrNull()
        val lng = longitude.text.toString().toDoubleOrNull()
        // The bounds are inclusive: 90 passes and 90.5 fails.
        if (lat == null || lat < -90 || lat > 90) {
            Toast.makeText(this, "Latitude must be between -90 and 90", Toast.LENGTH_SHORT).show()
        } else if (lng == null || lng < -180 || lng > 180) {
            Toast.makeText(this, "Longitude must be between -180 and 180", Toast.LENGTH_SHORT).show()
        } else {
            setResult(RESULT_OK, Intent().putExtra("latitude", lat).putExtra("longitude", lng))
            finish()
        }
    }
}
