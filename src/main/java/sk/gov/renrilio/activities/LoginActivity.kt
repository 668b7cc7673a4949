/*
 * Signs a user in by phone number and one-time password, or skips the form when a saved session
 * exists. At start, a stored uid with no expired-token flag sends an online user straight to role
 * routing, and one of five staff roles with no connection goes to the offline screen. The submit
 * button first requests an OTP and is then rebound to send phone and OTP to login. On success,
 * login stores uid, token, phone and pin and hands the returned roles to redirect, which saves the
 * role and may download per-role data before opening the drawer. The tokenExpired field is shared
 * by every network callback: once a 401 sets it, the download steps send no request or just finish
 * the screen.
 */
package sk.gov.renrilio.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.evsavex.mla.util.Hashing
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.FarmerConfiguration
import sk.gov.renrilio.entities.newsfeed.NewsFeed
import sk.gov.renrilio.entities.response.CheckTrnResponse
import sk.gov.renrilio.entities.response.LoginResponse
import sk.gov.renrilio.entities.response.OtpResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiClient3
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil
import sk.gov.renrilio.util.NetworkUtil

class LoginActivity : AppCompatActivity() {

    lateinit var dropDownUtil: DropDownUtil

    lateinit var userName: EditText
    lateinit var password: EditText

    lateinit var btnSubmit: RelativeLayout
    /**
     * Holds the OTP entry. It is shown only after an OTP request succeeds and is hidden again when
     * the typed phone changes.
     */
    lateinit var otpLayout: View
    /**
     * The label shows which action the submit button performs: Generate OTP, Generating OTP while
     * a request runs, or Verify OTP.
     */
    lateinit var btnText: TextView

    lateinit var employeeRegister: TextView
    lateinit var farmerRegister: TextView

    lateinit var progressBar: ProgressBar

    /**
     * Set true by any 401 and false by a successful login. While it is true,
     * downloadAssignedPlace, downloadOfficersId and checkTokenExpiryAndRedirect send no request.
     */
    var tokenExpired = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Read before the session checks below, because the download steps that redirect starts
        // consult this field.
        tokenExpired = intent.getBooleanExtra("isTokenExpired",false)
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

        val savedPhone = SharedPref.getString(this,"phoneNumber")

        userName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Compares the text with the phone saved by the last successful login on every
                // keystroke. Any other value hides the OTP field and rebinds the button to request
                // a new OTP, while typing exactly the saved number leaves the current step
                // untouched.
                if (s.toString() != SharedPref.getString(this@LoginActivity,"phoneNumber")) {
                    otpLayout.visibility = View.GONE
                    btnText.text = "Generate OTP"
                    setButtonListener()
                }
            }
        })

        // A stored uid of 0 is treated as having no saved session.
        val uid = SharedPref.getInt(this,"uid")

        val isLoggedIn = (uid != 0)
        val role = SharedPref.getString(this,"role")
        // Only these five staff roles may enter offline mode. A farmer or any other role with no
        // connection stays on the form.
        val offlineAllowedRole =
            role == "ROLE_DATA_ENTRY" || role == "ROLE_FIELD_OFFICER" || role == "ROLE_BLOCK_OFFICER" || role == "ROLE_DISTRICT_ADMIN" || role == "ROLE_SUPER_ADMIN"
        // This stored flag is separate from the tokenExpired field. Both gate auto-login, but at
        // different points.
        val isTokenExpired = SharedPref.getBoolean(this,"isTokenExpired")
        if (NetworkUtil.isInternetAvailable(this)) {
            // redirect takes a list, so the single stored role is wrapped. A null role gives an
            // empty list, and redirect then only records the uid.
            val roles = ArrayList<String>()
            if (role != null) {
                roles.add(role)
            }
            if (isLoggedIn && !isTokenExpired) {
                Constants.UID = uid
                // Super admin skips redirect and goes straight to the token probe. redirect would
                // reach the same call through its ROLE_SUPER_ADMIN branch.
                if(SharedPref.getString(this,"role") != "ROLE_SUPER_ADMIN") {
                    redirect(roles, uid)
                }
                else{
                    checkTokenExpiryAndRedirect()
                }
            }
        } else if (offlineAllowedRole && !NetworkUtil.isInternetAvailable(this)) {
            loginOffline()
        }

        employeeRegister.setOnClickListener {
            val i = Intent(this, AddEmployee2Activity::class.java)
            startActivity(i)
        }

        farmerRegister.setOnClickListener {
            val i = Intent(this, FarmerRegistrationActivity::class.java)
            startActivity(i)
        }


        // Installs the OTP-request handler. generateOTP later replaces it with the verify handler,
        // and the text watcher restores it.
        setButtonListener()
    }


    /**
     * Request body for apiService.login. From this screen otpLogin is always true, and password
     * carries what is typed in the password field once the OTP step is shown.
     */
    data class Login(var otpLogin: Boolean, var username: String?, var password: String?)

    /**
     * Request body for generateOtp, holding the typed phone number exactly as entered.
     */
    data class Otp(var phone: String)

    /**
     * Input shorter than 10 characters is rejected locally. Anything of 10 or more characters,
     * including longer input, goes to generateOTP unchanged.
     */
    private fun setButtonListener() {
        btnSubmit.setOnClickListener {
            if (userName.text.length < 10) {
                Toast.makeText(
                    this@LoginActivity,
                    "Phone Number Cannot Be Less Than 10 Digit",
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else {
                generateOTP()
            }
        }
    }

    /**
     * The Login object is changed in place so that its password becomes the Hashing.md5 value.
     * That same value is what gets stored as pin on success.
     */
    private fun login(login: Login) {
        // MD5 password
        login.password = login.password?.let { Hashing.md5(it) }
        progressBar.visibility = View.VISIBLE
        val apiService: ApiService =
            ApiClient3.getClient().create(ApiService::class.java)
        val call: Call<LoginResponse?> = apiService.login(login)
        call?.enqueue(object : Callback<LoginResponse?> {
            override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                progressBar.visibility = View.GONE
                Toast.makeText(
                    this@LoginActivity,
                    "Yike!!! Something's not right. Maybe internet",
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onResponse(
                call: Call<LoginResponse?>?,
                response: Response<LoginResponse?>?
            ) {
                progressBar.visibility = View.GONE
                // A 401 is read as a wrong OTP. It also sets tokenExpired, so the download steps
                // started by redirect stay blocked until a later successful login.
                if (response?.code() ==401) {
                    tokenExpired = true
                    Toast.makeText(this@LoginActivity,"Incorrect OTP... Unable to Log In",Toast.LENGTH_SHORT).show()
                }
                else if (response?.isSuccessful != true) {
                    Toast.makeText(this@LoginActivity, "Error: ${response?.message()}", Toast.LENGTH_SHORT).show()
                }
                else {
                    tokenExpired = false
                    // Clears any assignedPlace from an earlier session before routing. Without
                    // this, an earlier user's place would remain stored if the new download fails
                    // or returns an error.
                    SharedPref.putString(this@LoginActivity,"assignedPlace",null)
                    progressBar.visibility = View.GONE
                    val resp = response?.body()
                    // The uid is stored only when a body exists. With a null body, Constants.UID
                    // becomes null, the token is saved as null and no redirect happens.
                    resp?.let { SharedPref.putInt(this@LoginActivity, "uid", it.user) }
                    Constants.UID = resp?.user
                    SharedPref.putString(this@LoginActivity, "token", resp?.token)
                    SharedPref.putString(this@LoginActivity, "phoneNumber", login?.username)
                    SharedPref.putString(this@LoginActivity, "pin", login?.password)
                    // Routing needs both a body and a non-null roles list. Otherwise the screen
                    // stays on the form with the progress bar hidden.
                    resp?.let { r -> r.roles?.let { redirect(it, r.user) } }
                }
            }
        })
    }

    /**
     * Uses the role saved earlier with no server check. OFFLINE_MODE is set before OfflineActivity
     * starts, and finish removes this screen from the back stack.
     */
    private fun loginOffline() {
        Constants.OFFLINE_MODE = true
        Constants.SELECTED_ROLE = SharedPref.getString(this, "role")
        val i = Intent(this, OfflineActivity::class.java)
        startActivity(i)
        finish()
    }

    /**
     * Asks the server for the registration status of a phone. A true status clears the saved phone
     * number, after which the text watcher treats any typed number as new. The server message is
     * shown in a dialog whatever the status, with no message when the body is null.
     */
    private fun checkRegistrationStatus(phoneNumber: String) {
        progressBar.visibility = View.VISIBLE
        val apiService: ApiService = ApiClient.getClient(this@LoginActivity)
            .create(ApiService::class.java)
        val call: Call<CheckTrnResponse?>? = apiService.checkTrnStatus(phoneNumber)
        call?.enqueue(object : Callback<CheckTrnResponse?> {
            override fun onFailure(call: Call<CheckTrnResponse?>, t: Throwable) {
                progressBar.visibility = View.GONE
            }

            override fun onResponse(
                call: Call<CheckTrnResponse?>?,
                response: Response<CheckTrnResponse?>?
            ) {
                progressBar.visibility = View.GONE
                if (response?.body() != null) {
                    if (response.body()!!.status) SharedPref.putString(
                        this@LoginActivity,
                        "phoneNumber",
                        null
                    )
                }
                AlertDialog.Builder(this@LoginActivity).setMessage(response?.body()?.message)
                    .setPositiveButton(
                        "Ok"
                    ) { dialog, which -> dialog.dismiss() }.show()
            }
        })
    }

    /**
     * Walks the roles in list order. Branches that end in break stop the walk, while those without
     * break let later roles in the list be examined and start their own flow; unrecognised roles
     * are skipped.
     */
    private fun redirect(roles: ArrayList<String>, user: Int) {
        Constants.OFFLINE_MODE = false
        // The uid is written here too, so a restart finds the same value whether routing came from
        // a fresh login or from the saved session.
        SharedPref.putInt(this@LoginActivity, "uid", user)
        for (role in roles) {
            // userId is written with the same value as uid on every pass through the loop.
            SharedPref.putInt(this@LoginActivity, "userId", user)
            // A farmer gets officer and location configuration downloaded before the drawer opens.
            if (role == "ROLE_FARMER") {
                setRole("ROLE_FARMER")
                downloadOfficersId(user)
                break
            }
            // Super admin access is confirmed by a token check before redirecting
            else if(role == "ROLE_SUPER_ADMIN"){
                checkTokenExpiryAndRedirect()
                break
            }

            else if (role == "ROLE_DATA_ENTRY") {
                // Staff roles wait for their assigned place before the drawer opens. The activity
                // stays open until downloadAssignedPlace finishes it.
                setRole("ROLE_DATA_ENTRY")
                downloadAssignedPlace(user.toString())
            }else if (role == "ROLE_DISTRICT_ADMIN") {
                setRole("ROLE_DISTRICT_ADMIN")
                downloadAssignedPlace(user.toString())
            } else if (role == "ROLE_BLOCK_OFFICER") {
                setRole("ROLE_BLOCK_OFFICER")
                downloadAssignedPlace(user.toString())
            } else if (role == "ROLE_FIELD_OFFICER") {
                setRole("ROLE_FIELD_OFFICER")
                downloadAssignedPlace(user.toString())
            } else if (role == "ROLE_EMPLOYEE") {
                // This role and the ones below open the drawer directly, with no download.
                setRole("ROLE_EMPLOYEE")
                val i = Intent(this, DrawerActivity::class.java)
                startActivity(i)
                finish()
            } else if (role == "ROLE_ORGANIC_ADMIN") {
                setRole("ROLE_ORGANIC_ADMIN")
                val i = Intent(this, DrawerActivity::class.java)
                startActivity(i)
            }
            else if (role == "ROLE_ORGANIC_ADMIN") {
                setRole("ROLE_ORGANIC_ADMIN")
                val i = Intent(this, DrawerActivity::class.java)
                startActivity(i)
                finish()
                break
            }
            else if (role == "ROLE_ORGANIC_DATA_ENTRY") {
                setRole("ROLE_ORGANIC_DATA_ENTRY")
                val i = Intent(this, DrawerActivity::class.java)
                startActivity(i)
                finish()
                break
            } else if (role == "ROLE_APPROVING_AUTHORITY") {
                setRole("ROLE_APPROVING_AUTHORITY")
                val i = Intent(this, DrawerActivity::class.java)
                startActivity(i)
                finish()
                break
            } else if (role == "ROLE_EXECUTIVES") {
                setRole("ROLE_EXECUTIVES")
                val i = Intent(this, DrawerActivity::class.java)
                startActivity(i)
                finish()
                break
            }
        }
    }

    /**
     * Keeps the stored role and Constants.SELECTED_ROLE in step. The startup check and
     * loginOffline read the stored copy.
     */
    private fun setRole(role: String) {
        SharedPref.putString(this@LoginActivity, "role", role)
        Constants.SELECTED_ROLE = role
    }

    /**
     * Builds the client from the token saved by login, through getNewClient. No request is sent
     * while tokenExpired is set.
     */
    private fun downloadAssignedPlace(userId: String) {
        val token = SharedPref.getString(this,"token")
       if(!tokenExpired) {
           progressBar.visibility = View.VISIBLE
           val service: ApiService = ApiClient.getNewClient(this, token).create(ApiService::class.java)
           val call: Call<AssignedPlace2?> = service.downloadAssignedPlace2(userId)
           call?.enqueue(object : Callback<AssignedPlace2?> {
               override fun onFailure(call: Call<AssignedPlace2?>, t: Throwable) {
                   progressBar.visibility = View.GONE
               }

               override fun onResponse(
                   call: Call<AssignedPlace2?>,
                   response: Response<AssignedPlace2?>?
               ) {
                   // A 401 sets tokenExpired, so the early return below is skipped. The store step
                   // then runs on the error response and the screen finishes without opening the
                   // drawer.
                   if(response?.code() == 401){
                       tokenExpired = true
                   }
                   progressBar.visibility = View.GONE
                   // Any other error stays on this screen, as a failure does.
                   if (!tokenExpired && response?.isSuccessful != true) return
                   try {

                       SharedPref.putString(
                           this@LoginActivity, "assignedPlace",
                           Gson().toJson(response?.body())
                       )
                       // The !! throws when the body or its count is null. The catch keeps the
                       // assignedPlace string already written, and the flow still goes on to the
                       // drawer when the token is valid.
                       SharedPref.putInt(this@LoginActivity, "notificationCount", response?.body()?.notificationCount!!)
                   } catch (e: Exception) {
                       e.printStackTrace()
                   }
                   if(!tokenExpired) {
                       val i = Intent(this@LoginActivity, DrawerActivity::class.java)
                       startActivity(i)
                       finish()
                   }
                   else{
                       finish()
                   }
               }
           })
       }
    }

    // Online
    private fun downloadOfficersId(userId: Int) {
        // Farmer configuration is fetched with the client from getClient(this), not with the
        // saved-token client used for staff. Nothing is requested once tokenExpired is set.
        if(!tokenExpired) {
            progressBar.visibility = View.VISIBLE
            val service: ApiService = ApiClient.getClient(this@LoginActivity)
                .create(ApiService::class.java)
            val call: Call<FarmerConfiguration?>? = service.downloadOfficersId(userId)
            call?.enqueue(object : Callback<FarmerConfiguration?> {
                override fun onFailure(call: Call<FarmerConfiguration?>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Log.v("test", "hello world")
                }

                override fun onResponse(
                    call: Call<FarmerConfiguration?>?,
                    response: Response<FarmerConfiguration?>?
                ) {
                    progressBar.visibility = View.GONE
                    // As for staff, a refused token ends the auto-login instead of reading an
                    // empty body.
                    if (response?.code() == 401) {
                        tokenExpired = true
                        finish()
                        return
                    }
                    // Any other error stays on this screen, as a failure does.
                    if (response?.body() == null) return
                    // Each part of the configuration is saved as its own JSON string under its
                    // key: officers, district, block, gpu and ward.
                    SharedPref.putString(
                        this@LoginActivity,
                        "officers",
                        Gson().toJson(response?.body()?.employees)
                    )
                    SharedPref.putString(
                        this@LoginActivity,
                        "district",
                        Gson().toJson(response?.body()?.district)
                    )
                    SharedPref.putString(
                        this@LoginActivity,
                        "block",
                        Gson().toJson(response?.body()?.block)
                    )
                    SharedPref.putString(
                        this@LoginActivity,
                        "gpu",
                        Gson().toJson(response?.body()?.gpu)
                    )
                    SharedPref.putString(
                        this@LoginActivity,
                        "ward",
                        Gson().toJson(response?.body()?.ward)
                    )
                    SharedPref.putInt(
                        this@LoginActivity,
                        "notificationCount",
                        response?.body()?.notificationCount!!
                    )
                    // The drawer opens only after every key above and notificationCount have been
                    // written.
                    val intent = Intent(this@LoginActivity, DrawerActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            })
        }
    }

    /**
     * Shows progress and the Generating OTP label until either callback restores Generate OTP. The
     * typed phone is sent as entered, with no trimming.
     */
    private fun generateOTP() {
        progressBar.visibility = View.VISIBLE
        btnText.text = "Generating OTP"

        val apiService: ApiService = ApiClient3.getClient().create(ApiService::class.java)
        val call: Call<OtpResponse?> = apiService.generateOtp(Otp(userName.text.toString()))
        call.enqueue(object : Callback<OtpResponse?> {
            override fun onFailure(call: Call<OtpResponse?>, t: Throwable) {
                Toast.makeText(this@LoginActivity, "Unable to generate OTP", Toast.LENGTH_SHORT)
                    .show()
                progressBar.visibility = View.GONE
                btnText.text = "Generate OTP"
                btnSubmit.visibility = View.VISIBLE
            }

            override fun onResponse(
                call: Call<OtpResponse?>,
                response: Response<OtpResponse?>?
            ) {
                progressBar.visibility = View.GONE
                btnText.text = "Generate OTP"
                btnSubmit.visibility = View.VISIBLE
                if (response != null) {
                    if(response.isSuccessful) {
                        val otpResponse: OtpResponse? = response.body()

                        // Get "error" from JSON response
                        if (otpResponse?.error.isNullOrEmpty()) {
                            Toast.makeText(this@LoginActivity, "OTP generated successfully and sent to your phone", Toast.LENGTH_SHORT).show()
                            otpLayout.visibility = View.VISIBLE
                            btnText.text = "Verify OTP"
                            // Rebinds submit to the verify step. The text watcher puts the request
                            // handler back if the phone is edited to differ from the saved one.
                            btnSubmit.setOnClickListener {
                                val login =Login(true, userName.text.toString(), password.text.toString())
                                login(login)
                            }
                        } else {
                            Toast.makeText(this@LoginActivity, otpResponse?.error ?: "", Toast.LENGTH_SHORT).show()
                        }
                    }

                    else{
                        // On a 401 the error body is parsed as OtpResponse to show the server's
                        // error text. Unparseable JSON or a missing error field falls back to
                        // Unauthorized access.
                        if(response.code() == 401){
                            val errorJson: String? = response.errorBody()?.string()
                            var errorMessage: String?
                            try {
                                val gson = Gson()
                                val otpErrorResponse: OtpResponse? = gson.fromJson(errorJson, OtpResponse::class.java)
                                errorMessage =otpErrorResponse?.error
                            } catch (e: Exception) {
                                errorMessage = null
                            }

                            // Default error message if no error could be read
                            errorMessage = errorMessage ?: "Unauthorized access"

                            // Show error message
                            Toast.makeText(this@LoginActivity, errorMessage, Toast.LENGTH_SHORT).show()
                        }
                        else{
                            Toast.makeText(this@LoginActivity, "Error: ${response.message()}", Toast.LENGTH_SHORT).show()
                        }

                    }

                } else {
                    Toast.makeText(this@LoginActivity, "Error: ${response?.message()}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Calls newsFeedPublic(1) with the saved token only to test it. A 401 marks the token expired
     * and closes the screen, and any other response makes the user super admin and opens the
     * drawer. A network failure only hides progress, leaving the form shown.
     */
    fun checkTokenExpiryAndRedirect(){
        Constants.OFFLINE_MODE = false
        if(!tokenExpired) {
            val token = SharedPref.getString(this, "token")

            progressBar.visibility = View.VISIBLE
            val service: ApiService = ApiClient.getNewClient(this, token).create(ApiService::class.java)
            val call: Call<ArrayList<NewsFeed>?> = service.newsFeedPublic(1)
            call.enqueue(object : Callback<ArrayList<NewsFeed>?> {
                override fun onFailure(call: Call<ArrayList<NewsFeed>?>, t: Throwable) {
                    progressBar.visibility = View.GONE
                }

                override fun onResponse(
                    call: Call<ArrayList<NewsFeed>?>,
                    response: Response<ArrayList<NewsFeed>?>?
                ) {
                    progressBar.visibility = View.GONE
                    if (response?.code() == 401) {
                        tokenExpired = true
                        finish()
                    }
                    else{
                        setRole("ROLE_SUPER_ADMIN")
                        // Super admin has no downloaded place, so a built AssignedPlace2, with
                        // only its second argument set to true, is stored under assignedPlace as a
                        // JSON string, as downloadAssignedPlace does.
                        val assignedPlace = AssignedPlace2(
                           null, true, null, null, null, null, null, null, null
                        )
                        SharedPref.putString(this@LoginActivity, "assignedPlace", Gson().toJson(assignedPlace))
                        val i = Intent(this@LoginActivity, DrawerActivity::class.java)
                        startActivity(i)
                        finish()
                    }

                }
            })
        }
    }
}
