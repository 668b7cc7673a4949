/*
 * Decides at launch whether the app can continue, based on network state and on whether reference
 * data was cached by an earlier run. Online, it downloads a Configuration with Retrofit, stores
 * each of its lists as a JSON string in SharedPref, then shows either the privacy policy fragment
 * or the update fragment. Offline, it goes straight to LoginActivity only if cached data exists,
 * and otherwise blocks with an Exit dialog. Constants.OFFLINE_MODE is set on both paths before any
 * further step runs.
 */
package sk.gov.renrilio.activities

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Configuration
import sk.gov.renrilio.fragments.AppUpdateFragment
import sk.gov.renrilio.fragments.PrivacyPolicyFragment
import sk.gov.renrilio.network.ApiClient3
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.NetworkUtil

class SplashScreenActivity : AppCompatActivity() {

    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        // Forces the light theme for the whole app process, whatever the device's dark mode
        // setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        progressBar = findViewById(R.id.progressBar)
        if (NetworkUtil.isInternetAvailable(this)) {
            Constants.OFFLINE_MODE = false
            fetchConfigurations()
        } else {
            Constants.OFFLINE_MODE = true
            // The "designations" key serves as the marker of an earlier successful fetch: it is
            // written together with all the other lists in onResponse, so a null value means
            // nothing was cached and the app cannot run offline.
            if (SharedPref.getString(this, "designations") == null) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Oops! Something went wrong")
                builder.setMessage("A working internet connection is required for first time launch!!!")
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                // Not cancelable, so back presses and outside taps cannot dismiss it; the Exit
                // button is the only way out and it closes the activity.
                builder.setCancelable(false)
                builder.setNeutralButton("Exit") { dialog, which ->
                    this.finish()
                }
                // Hides the spinner, since no loading happens on this path.
                progressBar.visibility = View.GONE
                builder.show()
            } else {
                Constants.OFFLINE_MODE = true
                // Cached lists exist, so login proceeds with them; finish() removes the splash
                // screen from the back stack.
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Requests the configuration asynchronously while the spinner is visible; the outcome is
     * either stored data plus a dialog fragment, or a blocking Exit dialog.
     */
    private fun fetchConfigurations() {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient3.getClient().create(ApiService::class.java)
        val call = apiService.getConfiguration()

        // Retrofit runs the call off the main thread and delivers onFailure or onResponse on the
        // main thread, which is why both callbacks can touch views and show dialogs directly.
        call.enqueue(object : Callback<Configuration> {
            // Reached for network or parsing errors, and also from onResponse when no body
            // arrived; both cases show the same blocking Exit dialog.
            override fun onFailure(call: Call<Configuration>, t: Throwable) {
                val builder = android.app.AlertDialog.Builder(this@SplashScreenActivity)
                builder.setTitle("Oops! Something went wrong")
                builder.setMessage("Unable to load configurations!!!")
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                builder.setCancelable(false)
                builder.setNeutralButton("Exit") { dialog, which ->
                    finish()
                }
                builder.show()
            }

            override fun onResponse(call: Call<Configuration>, response: Response<Configuration>?) {
                // An unsuccessful HTTP response has a null body, so it caches nothing and shows
                // the same Exit dialog as a failure.
                if (response?.body() != null) {
                    val configuration = response.body()

                    // Each list is serialized with Gson and stored as a string under its own key,
                    // overwriting any earlier cached value. A null list is stored as the text
                    // "null", which still counts as present for the offline check in onCreate.
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "designations", Gson().toJson(it.designations)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "qualifications", Gson().toJson(it.qualifications)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "modeOfAppointments", Gson().toJson(it.modeOfAppointments)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "pesticides", Gson().toJson(it.pesticides)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "fertilizers", Gson().toJson(it.fertilizers)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "familyRelations", Gson().toJson(it.familyRelations)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "districts", Gson().toJson(it.districts)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "workplaces", Gson().toJson(it.workplaces)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "genders", Gson().toJson(it.genders)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "maritalStatuses", Gson().toJson(it.maritalStatuses)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "cultivationTypes", Gson().toJson(it.cultivationTypes)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "manPowers", Gson().toJson(it.manPowers)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "landTypes", Gson().toJson(it.landTypes)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "crops", Gson().toJson(it.crops)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "livestocks", Gson().toJson(it.livestocks)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "familyRelations", Gson().toJson(it.familyRelations)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "documents", Gson().toJson(it.documents)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "benefits", Gson().toJson(it.benefits)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "departments", Gson().toJson(it.departments)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "marketingCompanies", Gson().toJson(it.marketingCompanies)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "pliRates", Gson().toJson(it.pliRates)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "schemes", Gson().toJson(it.schemes)) }
                    configuration?.let { SharedPref.putString(this@SplashScreenActivity, "seedUnits", Gson().toJson(it.seedUnits)) }

                    // The privacy policy dialog appears when the server's appVersion is 14 or
                    // lower, the update dialog when it is newer. The field must be present because
                    // of the !! assertion.
                    if (14 >= configuration?.appVersion!!)
                        // Both fragments are shown with an empty tag, so the tag cannot be used to
                        // find them later.
                        PrivacyPolicyFragment().show(supportFragmentManager, "")
                    else
                        AppUpdateFragment().show(supportFragmentManager, "")
                } else onFailure(call, Exception("HTTP ${response?.code()}"))
            }
        })
    }

    private fun updateApp() {
        val appPackageName = getPackageName()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

}
