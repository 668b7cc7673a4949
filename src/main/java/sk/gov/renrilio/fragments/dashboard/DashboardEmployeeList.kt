/*
 * Shows, in a dialog, the employees of one category taken from the dashboard request.
 * onViewCreated reads the "type" argument and the stored "assignedPlace" JSON, binds the views,
 * builds the adapter over the shared employees list and starts downloadEmployee. downloadEmployee
 * builds the request body from the same stored JSON and widens its districts according to the
 * selected role. On response it appends the matching section's employees to the list the adapter
 * reads, then refreshes the list. Each row shows name, phone, designation and picture, and its
 * buttons open the profile screen, the dialer or a chat link.
 */
package sk.gov.renrilio.fragments.dashboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.entities.AssignedPlace
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.DashboardResponse
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class DashboardEmployeeList : DialogFragment() {
    lateinit var close: ImageView
    /**
     * Stays null until onViewCreated. Bundle.getInt returns 0 when the key is absent, so arguments
     * without "type" select TYPE_DATA_ENTRY.
     */
    var type: Int? = null
    lateinit var progressBar: ProgressBar
    lateinit var error: TextView
    lateinit var employeeList: RecyclerView
    lateinit var adapter: EmployeeListAdapter
    /**
     * Gson returns null for a null JSON string, so this is null when nothing is stored under
     * "assignedPlace". Here it only decides whether the "Select District" message is shown.
     */
    var assignedplace: AssignedPlace? = null
    var isScrolling: Boolean = false
    var currentItems: Int = 0
    var totalItems: Int = 0
    var scrollOutItems: Int = 0

    companion object {
        /**
         * Each value picks one section of DashboardResponse in onResponse: 0 dataEntrys, 1
         * fieldOfficers, 2 blockOfficers, 3 districtAdmins.
         */
        var TYPE_DATA_ENTRY = 0
        var TYPE_FIELD_OFFICER = 1
        var TYPE_BLOCK_OFFICER = 2
        var TYPE_DISTRICT_ADMINS = 3
    }

    /**
     * This same ArrayList instance is handed to EmployeeListAdapter, so items appended in the
     * network callback appear once notifyDataSetChanged runs.
     */
    var employees = ArrayList<Employee>()
    var pageNo = 1
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dashboard_employee_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        close = view.findViewById(R.id.close)

        close.setOnClickListener {
            dismiss()
        }
        assignedplace = Gson().fromJson(
            activity?.let { SharedPref.getString(it, "assignedPlace") },
            AssignedPlace::class.java
        )

        type = arguments?.getInt("type")
        progressBar = view.findViewById(R.id.progressBar)
        error = view.findViewById(R.id.error)
        employeeList = view.findViewById(R.id.list)
        // Must run before downloadEmployee, because the response callback calls methods on the
        // lateinit adapter.
        setRecyclerView()
        downloadEmployee()
        // With nothing stored, downloadEmployee sends no request and leaves its progress bar
        // visible, so it is hidden here and the message replaces it.
        if (assignedplace == null){
            progressBar.visibility = View.GONE
            error.visibility = View.VISIBLE
            error.text = "Select District to View Result"
        }
        super.onViewCreated(view, savedInstanceState)
    }

    interface OnEmployeeClick {
        fun onClick(employee: Employee)
    }


    private fun setRecyclerView() {
        // OnEmployeeClickImpl implements OnCallClick, which is the type the adapter expects, not
        // OnEmployeeClick.
        adapter = EmployeeListAdapter(employees, OnEmployeeClickImpl())
        val linearLayoutManager = LinearLayoutManager(activity)
        employeeList.layoutManager = linearLayoutManager
        employeeList.adapter = adapter
    }

    fun downloadEmployee() {

        // Shown before the stored-data check, so when no JSON is stored the caller has to hide it
        // again.
        progressBar.visibility = View.VISIBLE
        val dropDownUtil = DropDownUtil(activity)
        val jsonData = activity?.let { SharedPref.getString(it, "assignedPlace") }
        if (jsonData != null) {
            // The request body is parsed as AssignedPlace2 from the same JSON that onViewCreated
            // read as AssignedPlace.
            val assignedPlace2 = Gson().fromJson(jsonData, AssignedPlace2::class.java)

            // A super admin sends every district from DropDownUtil. A district admin sends a
            // one-item list holding its own district, or an empty list when that district is null.
            // Any other role sends the districts exactly as stored.
            if (Constants.SELECTED_ROLE == "ROLE_SUPER_ADMIN") {

                assignedPlace2.districts = dropDownUtil.districts
            } else if (Constants.SELECTED_ROLE == "ROLE_DISTRICT_ADMIN") {
                val districtList = ArrayList<District>()
                assignedPlace2.district?.let { districtList.add(it) }
                assignedPlace2.districts = districtList
            }

            val apiService =
                ApiClient.getClient(activity).create(ApiService::class.java)
            val call =
                apiService.fetchDashboard(assignedPlace2)

            // Retrofit on Android runs these callbacks on the main thread, so they can change
            // views directly.
            call.enqueue(object : Callback<DashboardResponse> {
                override fun onFailure(
                    call: Call<DashboardResponse>, t: Throwable
                ) {
                    progressBar.visibility = View.GONE
                    // The toast needs an attached fragment, but the progress bar is hidden either
                    // way.
                    if (activity != null && isAdded)
                        Toast.makeText(activity, "error occured", Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(
                    call: Call<DashboardResponse>,
                    response: Response<DashboardResponse>?
                ) {
                    // A null response gives null here, which is not 401, so control still enters
                    // this branch and the safe calls inside it find nothing. A 401 skips the list
                    // update and only hides the progress bar.
                    if (response?.code() != 401) {
                        // Each category is shown when its own section is present
                        if (type != null && type == TYPE_DATA_ENTRY) {
                            // Example: type 2 skips this branch and the next, then reads
                            // blockOfficers. Its employees are appended after any already in the
                            // list instead of replacing them.
                            response?.body()?.dataEntrys?.let { dataEntry ->
                                response.body()?.dataEntrys!!.employee.let { sectionEmployees ->
                                    for (employee in sectionEmployees) {
                                        employees.add(employee)
                                    }
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        } else if (type != null && type == TYPE_FIELD_OFFICER) {
                            response?.body()?.fieldOfficers?.let { fieldOfficers ->
                                response.body()?.fieldOfficers!!.employee.let { sectionEmployees ->
                                    for (employee in sectionEmployees) {
                                        employees.add(employee)
                                    }
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        } else if (type != null && type == TYPE_BLOCK_OFFICER) {
                            response?.body()?.blockOfficers?.let { blockOfficers ->
                                response.body()?.blockOfficers!!.employee.let { sectionEmployees ->
                                    for (employee in sectionEmployees) {
                                        employees.add(employee)
                                    }
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        } else if (type != null && type == TYPE_DISTRICT_ADMINS) {
                            response?.body()?.districtAdmins?.let { districtAdmins ->
                                response.body()?.districtAdmins!!.employee.let { sectionEmployees ->
                                    for (employee in sectionEmployees) {
                                        employees.add(employee)
                                    }
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                        // Runs even when no section matched or type was null, so the list is
                        // refreshed in every non-401 case.
                        adapter.notifyDataSetChanged()
                    }
                    progressBar.visibility = View.GONE
                }
            })
        }

    }

    interface OnCallClick {
        fun onClick(employee: Employee)
    }

    inner class OnEmployeeClickImpl : OnCallClick {
        override fun onClick(employee: Employee) {
            // The profile screen receives the employee's user id under "uid", or null when the
            // employee has no user.
            val intent = Intent(activity, ViewEmployeeProfileActivity::class.java)
            intent.putExtra("uid", employee.user?.id)
            startActivity(intent)
        }
    }

    inner class EmployeeListAdapter(
        val employees: ArrayList<Employee>,
        var onCallClick: OnCallClick
    ) : RecyclerView.Adapter<EmployeeListAdapter.SearchPersonViewHolder>() {

        /**
         * Set in onCreateViewHolder. That always runs for a holder before it is bound, so the
         * value is assigned by the time bind reads it.
         */
        lateinit var context: Context
        inner class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val name = view.findViewById<TextView>(R.id.name)
            private val phoneNumber = view.findViewById<TextView>(R.id.phoneNumber)
            private val designation = view.findViewById<TextView>(R.id.designation)
            private val face = view.findViewById<ImageView>(R.id.face)
            fun bind(employee: Employee, context: Context) {
                name.text = employee.name
                phoneNumber.text = employee.phoneNumber
                // designation is read without a null check, unlike user below.
                designation.text = employee.designation.name

                // The row picture is center-cropped, then cut to a circle. The same drawable
                // serves as placeholder and error image, and results are cached on disk.
                val options = RequestOptions()
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.employee)
                    .error(R.drawable.employee)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                // The picture address is formed by appending the user's profilePicture value to a
                // fixed path. A missing user inserts the text "null".
                Glide.with(context)
                    .load("https://portal.example/uploads/profile-picture/${employee.user?.profilePicture}") // image url
                    .apply(options)
                    .into(face)
            }

        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): SearchPersonViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.listview_row_employee_dialog, parent, false)
            context = parent.context
            return SearchPersonViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return employees.size
        }

        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            val employee = employees[position]
            holder.bind(employee, context)
            holder.itemView.setOnClickListener {

            }
            // The call, chat and view buttons are looked up on every bind, and their listeners are
            // replaced each time the holder is reused.
            val openDialer = holder.itemView.findViewById<View>(R.id.call)
            val openWhatsapp = holder.itemView.findViewById<View>(R.id.whatsapp)
            val view = holder.itemView.findViewById<View>(R.id.view)
          // The listeners capture the bind-time position and read employees[position] again when
          // clicked.
          view.setOnClickListener {
              onCallClick.onClick(employees[position])
          }
            openDialer.setOnClickListener {
                // ACTION_DIAL only opens the dialer with the number filled in. It does not place
                // the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${employees[position].phoneNumber}")
                startActivity(intent)
            }
            openWhatsapp.setOnClickListener {
                // The stored phone number is appended after the fixed prefix "91" as the phone
                // query parameter.
                val url = "https://api.whatsapp.com/send?phone=" + "91" + (employees[position].phoneNumber)
                val intent = Intent(Intent.ACTION_VIEW)
                // Setting the package sends the link only to that app, not to a browser chooser.
                intent.setPackage("com.whatsapp")
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }
    }
}
