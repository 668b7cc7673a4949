/*
 * Drives a phone-number login. The submit button first requests an OTP, and is then rebound to
 * send the phone number and password field to the login endpoint. A successful login stores the
 * uid, token, phone number and pin in SharedPref and hands the returned roles to redirect.
 * redirect records a role and either opens DrawerActivity directly or first downloads the assigned
 * place or the farmer configuration. When the screen opens with isTokenExpired and a saved uid, it
 * skips the form and either redirects with the stored role or, with no internet and one of five
 * officer roles, enters offline mode.
 */
package sk.gov.renrilio.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.FarmerConfiguration
import sk.gov.renrilio.entities.response.CheckTrnResponse
import sk.gov.renrilio.entities.response.LoginResponse
import sk.gov.renrilio.entities.response.OtpResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil
import sk.gov.renrilio.util.NetworkUtil

class LoginActivity2Backup : AppCompatActivity() {
    lateinit var btnText : TextView
    lateinit var btnSubmit : RelativeLayout
    /**
     * Made visible only after generateOTP gets a reply it accepts as successful.
     */
    lateinit var otpLayout : View
    lateinit var dropDownUtil: DropDownUtil
    lateinit var userName: EditText  // phone Number
    /**
     * Its text is sent as the login password with otpLogin set to true, and is saved under the key
     * pin after a successful login.
     */
    lateinit var password: EditText
    lateinit var employeeRegister: TextView
    lateinit var farmerRegister: TextView
    lateinit var progressBar: ProgressBar
    /**
     * Request body for the login call; this screen only ever builds it with otpLogin true,
     * username from the phone field and password from the password field.
     */
    data class Login(
        var otpLogin: Boolean,
        var username: String?,
        var password: String?
    )

    /**
     * Body of the OTP request, carrying the raw text of the phone field with no trimming or
     * formatting.
     */
    data class Otp(
        var phone: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login2)
        btnSubmit = findViewById(R.id.submit)
        dropDownUtil = DropDownUtil(this)
        userName = findViewById(R.id.phoneNumber)
        password = findViewById(R.id.password)
        otpLayout = findViewById(R.id.otp_layout)
        btnText = findViewById(R.id.btn_text)
        employeeRegister = findViewById(R.id.employeeRegister)
        farmerRegister = findViewById(R.id.farmerRegister)
        progressBar = findViewById(R.id.progressBar)

        val phoneNumber = SharedPref.getString(this, "phoneNumber")
        val uid = SharedPref.getInt(this, "uid")
        /**
         * Any stored uid other than 0 counts as an earlier login.
         */
        val isLoggedIn = uid != 0
        val role = SharedPref.getString(this, "role")
        /**
         * Only these five roles may enter offline mode; ROLE_FARMER, ROLE_EMPLOYEE and the other
         * roles handled by redirect are not included.
         */
        val isValidRole = role == "ROLE_DATA_ENTRY" || role == "ROLE_FIELD_OFFICER" || role == "ROLE_BLOCK_OFFICER" || role == "ROLE_DISTRICT_ADMIN"
                || role == "ROLE_SUPER_ADMIN"
        /**
         * Set by whoever starts this screen and false when absent, so a normal launch always shows
         * the login form.
         */
        var isTokenExpired: Boolean = intent.getBooleanExtra("isTokenExpired", false)
        /**
         * If either the saved uid or the expiry flag is missing, the form is shown. It is also
         * shown when there is no network and the stored role is outside the five.
         */
        if (isLoggedIn && isTokenExpired ) {
            if (NetworkUtil.isInternetAvailable(this)) {
                Constants.SELECTED_ROLE = role
                val roles = arrayListOf<String>()
                // A missing role leaves the list empty, so redirect only stores the uid and the
                // screen stays on the form.
                role?.let { roles.add(it) }
                // Reuses the stored uid without a new login call; the saved token is left
                // untouched.
                redirect(roles, uid)
            } else if (isValidRole && !NetworkUtil.isInternetAvailable(this)) {
                loginOffline()
            }
        }




        employeeRegister.setOnClickListener {
            val intent = Intent(this, AddEmployee2Activity::class.java)
            startActivity(intent)
        }

        farmerRegister.setOnClickListener {
            val intent = Intent(this, FarmerRegistrationActivity::class.java)
            startActivity(intent)
        }



        btnSubmit.setOnClickListener {
            // Any entry shorter than 10 characters is rejected, not only an empty one; for
            // example, a 9-digit number shows this toast and sends nothing.
            if (userName.text.length < 10) {
                Toast.makeText(this, "Username cannot be empty", Toast.LENGTH_SHORT).show()
            } else {
                // On success generateOTP replaces this listener, so the same button then performs
                // the login instead.
                generateOTP()
            }
        }

    }

    /**
     * Sends the credentials and, when the body's status is true, persists the session before
     * redirect picks the next screen. A null body or a false status shows the message and error
     * joined by a newline; any missing part prints as the text null.
     */
    private fun login(request: Login?) {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(this).create(ApiService::class.java)
        val call = apiService.login(request)

        call.enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                progressBar.visibility = View.GONE
                Toast.makeText(
                    this@LoginActivity2Backup,
                    "Yike!!! Something's not right. Maybe internet",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>?
            ) {
                // Cleared before the status check, so a previous user's place never survives this
                // reply, whether the login succeeds or not.
                SharedPref.putString(this@LoginActivity2Backup, "assignedPlace", null)
                progressBar.visibility = View.GONE
                val loginResponse = response?.body()
                if (loginResponse != null && loginResponse.status) {
                    SharedPref.putInt(
                        this@LoginActivity2Backup,
                        "uid",
                        loginResponse.user
                    ) //login api -> user is the uid
                    Constants.UID = loginResponse.user
                    SharedPref.putString(
                        this@LoginActivity2Backup,
                        "token",
                        loginResponse.token
                    )
                    // Phone number and pin come from the request that was sent, not from the
                    // server's reply.
                    SharedPref.putString(
                        this@LoginActivity2Backup,
                        "phoneNumber",
                        request?.username
                    )
                    SharedPref.putString(this@LoginActivity2Backup, "pin", request?.password)
                    redirect(loginResponse.roles, loginResponse.user)

                } else {
                    Toast.makeText(
                        this@LoginActivity2Backup,
                        loginResponse?.message + '\n' + loginResponse?.error,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }

    /**
     * Reached only when the token has expired, a uid is stored, there is no internet and the role
     * is one of the five officer roles. Finishing this screen keeps Back from returning to the
     * login form.
     */
    private fun loginOffline() {
        Constants.OFFLINE_MODE = true
        Constants.SELECTED_ROLE = SharedPref.getString(this, "role")
        val intent = Intent(this, OfflineActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Asks the server about the registration for a phone number and shows the server's message in
     * a dialog. A true status also clears the stored phone number; a failure only hides the
     * progress bar.
     */
    private fun checkRegistrationStatus(phoneNumber: String) {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(this).create(ApiService::class.java)
        val call = apiService.checkTrnStatus(phoneNumber)

        call.enqueue(object : Callback<CheckTrnResponse> {
            override fun onFailure(call: Call<CheckTrnResponse>, t: Throwable) {
                progressBar.visibility = View.GONE
            }

            override fun onResponse(
                call: Call<CheckTrnResponse>,
                response: Response<CheckTrnResponse>?
            ) {
                progressBar.visibility = View.GONE
                // The if governs only the next statement; the dialog below is shown for every
                // reply, with a null message when there is no body.
                if (response?.body()?.status == true)
                    SharedPref.putString(this@LoginActivity2Backup, "phoneNumber", null)
                AlertDialog.Builder(this@LoginActivity2Backup)
                    .setMessage(response?.body()?.message)
                    .setPositiveButton("Ok") { dialog, which ->
                        dialog.dismiss()
                    }.show()
            }
        })
    }

    /**
     * Clears offline mode, stores the uid and scans roles in list order. Farmer, super admin,
     * organic data entry, approving authority and executives end the scan. The four officer roles
     * start a download and let the scan continue, so a later role in the list can overwrite the
     * stored role. Roles not named here are ignored, and a list without any of them leaves this
     * screen open.
     */
    private fun redirect(roles: ArrayList<String>, user: Int) {
        Constants.OFFLINE_MODE = false
        SharedPref.putInt(
            this,
            "uid",
            user
        )

        roles.forEach { role ->
            SharedPref.putInt(this, "userId", user)
            if (role == "ROLE_FARMER") {
                setRole("ROLE_FARMER")
                // For a farmer, DrawerActivity opens only after this download replies with a body.
                downloadOfficersId(user)
                return
            }
            if (role == "ROLE_SUPER_ADMIN") {
                setRole("ROLE_SUPER_ADMIN")
                // Super admin needs no download: a fixed place whose only non-null argument is
                // true is saved instead, and DrawerActivity opens at once.
                val assignedPlace = AssignedPlace2(
                    null,
                    true,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )
                SharedPref.putString(
                    this@LoginActivity2Backup,
                    "assignedPlace",
                    Gson().toJson(assignedPlace)
                )
                val intent = Intent(this@LoginActivity2Backup, DrawerActivity::class.java)
                startActivity(intent)
                finish()
                return // Exit from the function
            }
            if (role == "ROLE_DATA_ENTRY") {
                setRole("ROLE_DATA_ENTRY")
                // Each of these four roles fetches its place by the uid as text; DrawerActivity
                // opens only when that reply arrives with a body.
                downloadAssignedPlace(user.toString())
            }
            if (role == "ROLE_DISTRICT_ADMIN") {
                setRole("ROLE_DISTRICT_ADMIN")
                downloadAssignedPlace(user.toString())
            }
            if (role == "ROLE_BLOCK_OFFICER") {
                setRole("ROLE_BLOCK_OFFICER")
                downloadAssignedPlace(user.toString())
            }
            if (role == "ROLE_FIELD_OFFICER") {
                setRole("ROLE_FIELD_OFFICER")
                downloadAssignedPlace(user.toString())
            }
            if (role == "ROLE_EMPLOYEE") {
                setRole("ROLE_EMPLOYEE")
                // Finishes the screen but does not return, so later roles in the list are still
                // examined.
                val intent = Intent(this, DrawerActivity::class.java)
                startActivity(intent)
                finish()
            }
            if (role == "ROLE_ORGANIC_ADMIN") {
                setRole("ROLE_ORGANIC_ADMIN")
                val intent = Intent(this, DrawerActivity::class.java)
                startActivity(intent)
                // Moves on to the next role in the list and leaves this screen open behind
                // DrawerActivity.
                return@forEach
            }
            if (role == "ROLE_ORGANIC_ADMIN") {
                setRole("ROLE_ORGANIC_ADMIN")
                val intent = Intent(this, DrawerActivity::class.java)
                startActivity(intent)
                finish()
                return
            }
            if (role == "ROLE_ORGANIC_DATA_ENTRY") {
                setRole("ROLE_ORGANIC_DATA_ENTRY")
                val intent = Intent(this, DrawerActivity::class.java)
                startActivity(intent)
                finish()
                return
            }
            if (role == "ROLE_APPROVING_AUTHORITY") {
                setRole("ROLE_APPROVING_AUTHORITY")
                val intent = Intent(this, DrawerActivity::class.java)
                startActivity(intent)
                finish()
                return
            }
            if (role == "ROLE_EXECUTIVES") {
                setRole("ROLE_EXECUTIVES")
                val intent = Intent(this, DrawerActivity::class.java)
                startActivity(intent)
                finish()
                return
            }
        }
    }


    /**
     * Keeps the role in both SharedPref and Constants; onCreate and loginOffline read the
     * SharedPref copy back on a later launch.
     */
    private fun setRole(roleName: String) {
        SharedPref.putString(this, "role", roleName)
        Constants.SELECTED_ROLE = roleName
    }

    /**
     * Fetches the user's assigned place and saves it as JSON, together with its notificationCount,
     * then opens DrawerActivity and finishes. A network failure only hides the progress bar.
     */
    private fun downloadAssignedPlace(userId: String) {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(this).create(ApiService::class.java)
        val call = apiService.downloadAssignedPlace2(userId)

        call.enqueue(object : Callback<AssignedPlace2> {
            override fun onFailure(call: Call<AssignedPlace2>, t: Throwable) {
                progressBar.visibility = View.GONE
            }

            override fun onResponse(
                call: Call<AssignedPlace2>,
                response: Response<AssignedPlace2>?
            ) {
                progressBar.visibility = View.GONE
                // An error reply stays on this screen, as a failure does.
                if (response?.body() == null) return
                SharedPref.putString(
                    this@LoginActivity2Backup,
                    "assignedPlace",
                    Gson().toJson(response?.body())
                )
                SharedPref.putInt(
                    this@LoginActivity2Backup,
                    "notificationCount",
                    response?.body()?.notificationCount!!
                )
                val intent = Intent(this@LoginActivity2Backup, DrawerActivity::class.java)
                startActivity(intent)
                finish()
            }
        })
    }

    /**
     * Fetches the farmer's configuration and stores its officers, district, block, gpu and ward as
     * separate JSON strings, plus the notification count, before opening DrawerActivity and
     * finishing.
     */
    private fun downloadOfficersId(userId: Int) {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(this).create(ApiService::class.java)
        val call = apiService.downloadOfficersId(userId)
        call.enqueue(object : Callback<FarmerConfiguration> {
            override fun onFailure(call: Call<FarmerConfiguration>, t: Throwable) {
                progressBar.visibility = View.GONE
                Log.v("test", "hello world")
            }

            override fun onResponse(
                call: Call<FarmerConfiguration>,
                response: Response<FarmerConfiguration>?
            ) {
                progressBar.visibility = View.GONE
                // An error reply stays on this screen, as a failure does.
                if (response?.body() == null) return
                SharedPref.putString(
                    this@LoginActivity2Backup,
                    "officers",
                    Gson().toJson(response?.body()?.employees)
                )
                SharedPref.putString(
                    this@LoginActivity2Backup,
                    "district",
                    Gson().toJson(response?.body()?.district)
                )
                SharedPref.putString(
                    this@LoginActivity2Backup,
                    "block",
                    Gson().toJson(response?.body()?.block)
                )
                SharedPref.putString(
                    this@LoginActivity2Backup,
                    "gpu",
                    Gson().toJson(response?.body()?.gpu)
                )
                SharedPref.putString(
                    this@LoginActivity2Backup,
                    "ward",
                    Gson().toJson(response?.body()?.ward)
                )

                SharedPref.putInt(
                    this@LoginActivity2Backup,
                    "notificationCount",
                    response?.body()?.notificationCount!!
                )

                val intent =
                    Intent(this@LoginActivity2Backup, DrawerActivity::class.java)
                startActivity(intent)
                finish()

            }
        })
    }

    /**
     * Requests an OTP for the phone field's text. A reply counts as success only if it is
     * HTTP-successful and its error field is null or empty. Anything else goes through onFailure,
     * so a server rejection and a network failure show the same toast and reset the button text.
     */
    private fun generateOTP(){
        progressBar.visibility = View.VISIBLE
        btnText.text = "Generating OTP"
        val apiService = ApiClient.getClient(this).create(ApiService::class.java)
        val call = apiService.generateOtp(Otp(userName.text.toString()))

        call.enqueue(object : Callback<OtpResponse>{
            override fun onFailure(call: Call<OtpResponse>, t: Throwable) {
                Toast.makeText(
                    this@LoginActivity2Backup,
                    "Unable to generate OTP",
                    Toast.LENGTH_SHORT
                ).show()
                progressBar.visibility = View.GONE
                btnText.text = "Generate OTP"
                // The submit listener is untouched here, so tapping again sends a new OTP request.
                btnSubmit.visibility = View.VISIBLE
            }

            override fun onResponse(
                call: Call<OtpResponse>,
                response: Response<OtpResponse>?
            ) {
                // The progress bar and button label set above stay as they are until one of these
                // two branches resets them.
                if (response?.isSuccessful != true || !response.body()?.error.isNullOrEmpty()) return onFailure(call, Exception(response?.message()))
                Toast.makeText(this@LoginActivity2Backup, "OTP generated successfully and sent to your phone", Toast.LENGTH_SHORT).show()
                otpLayout.visibility = View.VISIBLE
                progressBar.visibility =View.GONE
                btnText.text = "Verity OTP"
                // Replacing the listener switches the button from requesting to verifying. It
                // stays bound to login for the life of this screen, even after a failed login, so
                // a fresh OTP needs the screen reopened.
                btnSubmit.setOnClickListener {
                    // Both fields are read at tap time, so editing the phone number after the OTP
                    // was sent changes the username sent to login.
                    login(Login(true, userName.text.toString(), password.text.toString()))
                }
            }
        })
    }

}
