/*
 * Loads one employee from the server when created, then fills the name, the role and a details
 * text built from the non-empty fields, and swaps in a profile-picture fragment. employee holds
 * the last loaded record, and the assign-role button does nothing until it is set. A role assigned
 * in the dialog comes back through a static listener on EmployeeRole4Fragment, which updates the
 * role label and loads the profile again.
 */
package sk.gov.renrilio.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.fragments.EmployeeProfilePicFragment
import sk.gov.renrilio.fragments.EmployeeRole4Fragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.ActivityUtil
import sk.gov.renrilio.util.DatetimeUtil

/**
 * An employee's profile, loaded by the user id in "uid" or else the employee id in "eid". The
 * staff who manage employees (the roles given "View Employees") can also change the photo and
 * assign the employee a role and places (EmployeeRole4Fragment).
 */
class ViewEmployeeProfileActivity : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var name: TextView
    lateinit var role: TextView
    lateinit var details: TextView
    lateinit var assignRole: Button
    lateinit var progressBar: ProgressBar
    /**
     * Null until the first load returns.
     */
    var employee: Employee? = null

    private val managers = listOf("ROLE_SUPER_ADMIN", "ROLE_DISTRICT_ADMIN", "ROLE_BLOCK_OFFICER", "ROLE_FIELD_OFFICER")
    /**
     * A getter, so the role is read each time it is used rather than once when the screen opens.
     */
    private val canManage get() = Constants.SELECTED_ROLE in managers

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_employee_profile)
        toolbar = findViewById(R.id.toolbar)
        name = findViewById(R.id.name)
        role = findViewById(R.id.role)
        details = findViewById(R.id.details)
        assignRole = findViewById(R.id.btnAssignRole)
        progressBar = findViewById(R.id.progressBar)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "Employee Profile"
            setDisplayHomeAsUpEnabled(true)
        }
        // Set before the load; a tap before the employee arrives is ignored by showRoleDialog.
        assignRole.setOnClickListener { showRoleDialog() }
        fetchEmployee()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun fetchEmployee() {
        val apiService = ApiClient.getClient(this).create(ApiService::class.java)
        // The callers put an Int? through putExtra's Serializable overload; null or absent reads as 0.
        val uid = intent.getIntExtra("uid", 0)
        val eid = intent.getIntExtra("eid", 0)
        // uid takes precedence: with uid 5 and eid 9, the call is getEmployeeByUid("5").
        val call = when {
            uid != 0 -> apiService.getEmployeeByUid(uid.toString())
            eid != 0 -> apiService.getEmployeeById(eid.toString())
            else -> {
                // With neither id there is nothing to load, so the screen closes. The return keeps
                // the code below from running on a finishing activity.
                showToast("No employee to show")
                finish()
                return
            }
        }
        // The spinner stays up until either callback runs.
        progressBar.visibility = View.VISIBLE
        call.enqueue(object : Callback<Employee> {
            override fun onResponse(call: Call<Employee>, response: Response<Employee>) {
                // The reply can arrive after the screen is gone, and the views are then left
                // alone.
                if (!ActivityUtil().isRunning(this@ViewEmployeeProfileActivity)) return
                progressBar.visibility = View.GONE
                val body = response.body()
                // An error status and an empty body both count as a failed load.
                if (response.isSuccessful && body != null) showEmployee(body)
                else showToast("Unable to load employee")
            }

            override fun onFailure(call: Call<Employee>, t: Throwable) {
                if (!ActivityUtil().isRunning(this@ViewEmployeeProfileActivity)) return
                progressBar.visibility = View.GONE
                showToast("Unable to load employee, server error")
            }
        })
    }

    private fun showEmployee(employee: Employee) {
        this.employee = employee
        name.text = employee.name
        // Only the first of the user's roles is shown; with no roles the label is "".
        role.text = Constants.getRoleName(employee.user?.roles?.firstOrNull())
        // placeOfPosting is matched by id against the fixed list, so 2 gives "Block"; an unknown
        // id gives null.
        val posting = Constants.getPlaceOfPosting().find { it.id == employee.placeOfPosting }?.name
        // With posting "Block", district D and block B, the entry reads "Place of posting: Block:
        // D, B". With neither part it is "" and is dropped by the filter below.
        val postedAt = listOfNotNull(employee.district?.name, employee.block?.name, employee.gpu?.name, employee.ward?.name)
        // Assigned blocks come first, then GPUs, then wards, all on one comma-separated line.
        val assigned = employee.assignedBlocks.orEmpty().map { it.name } +
            employee.assignedGpus.orEmpty().map { it.name } + employee.assignWards.orEmpty().map { it.name }
        // Fields the employee lacks are left out.
        details.text = listOf(
            "Designation" to employee.designation?.name,
            "Phone" to employee.phoneNumber,
            "E-mail" to employee.emailId,
            "Place of posting" to listOfNotNull(posting, postedAt.joinToString(", ").ifEmpty { null }).joinToString(": "),
            "Assigned places" to assigned.joinToString(", "),
            "Guardian" to employee.guardianName,
            "Date of birth" to DatetimeUtil.getPrettyDate(employee.dateOfBirth),
            "Qualification" to employee.qualification?.name,
            "Professional qualification" to employee.professionalQualification,
            "Mode of appointment" to Constants.getModeOfAppointment(employee.modeOfAppointment),
            "Unique id" to employee.uniqueId,
            "Address" to employee.permanentAddress
        ).filter { !it.second.isNullOrEmpty() }.joinToString("\n") { "${it.first}: ${it.second}" }
        // Set on every load, so a change of the signed-in role between loads is picked up.
        assignRole.visibility = if (canManage) View.VISIBLE else View.GONE

        val profilePicFragment = EmployeeProfilePicFragment()
        profilePicFragment.arguments = Bundle().apply {
            // The fragment gets the user as JSON, and may change the photo only under the same
            // rights as the assign-role button.
            putString("user", Gson().toJson(employee.user))
            putBoolean("canChangePhoto", canManage)
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.profilePicContainer, profilePicFragment)
            .commitAllowingStateLoss()
    }

    private fun showRoleDialog() {
        val employee = employee ?: return
        // The listener is static on EmployeeRole4Fragment, so it is set again before each show to
        // point at this activity.
        EmployeeRole4Fragment.setOnRoleAssignedListener(OnRoleAssigned())
        val roleFragment = EmployeeRole4Fragment()
        // The dialog gets the whole loaded employee as JSON.
        roleFragment.arguments = Bundle().apply { putString("employee", Gson().toJson(employee)) }
        roleFragment.show(supportFragmentManager, "")
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    inner class OnRoleAssigned : EmployeeRole4Fragment.OnRoleAssignedListener {
        override fun onSuccess(roleName: String?) {
            // The label changes at once, before the reload returns.
            role.text = Constants.getRoleName(roleName)
            // Reloads the profile, so the places just assigned show too.
            fetchEmployee()
        }
    }
}
