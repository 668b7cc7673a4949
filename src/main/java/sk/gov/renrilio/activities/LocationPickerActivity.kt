package sk.gov.renrilio.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import sk.gov.renrilio.R

/**
 * Lets the user enter a land parcel's latitude and longitude, prefilled from the device's last
 * known location when location permission is granted, and returns them to the caller as the Double
 * extras "latitude" and "longitude" with RESULT_OK.
 */
class LocationPickerActivity : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var latitude: EditText
    lateinit var longitude: EditText
    lateinit var submit: Button

    private val locationPermissions =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private val permissionCallback =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.containsValue(true)) showLastKnownLocation()
        }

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

        if (locationPermissions.any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            showLastKnownLocation()
        } else {
            permissionCallback.launch(locationPermissions)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /** Fills the fields with the newest location any permitted provider has; leaves them as they are if none has one. */
    @SuppressLint("MissingPermission")
    private fun showLastKnownLocation() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // getProviders lists only the providers this app is permitted to use.
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: return
        latitude.setText(location.latitude.toString())
        longitude.setText(location.longitude.toString())
    }

    private fun validateAndReturn() {
        val lat = latitude.text.toString().toDoubleOrNull()
        val lng = longitude.text.toString().toDoubleOrNull()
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
