/*
 * Shows a vertical list of employees fetched from the server's head office employee call when the
 * screen is created. onCreate binds the views and attaches an adapter over the employees list,
 * then fetchEmployees enqueues an asynchronous Retrofit request. Its callbacks hide the progress
 * bar and either report the failure or pass the body to handleResponse, which adds to that list
 * and tells the adapter to redraw. Tapping a row opens that employee's profile, and the options
 * menu opens the QR scanner.
 */
package sk.gov.renrilio.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class HeadOfficeEmployeeListActivity : AppCompatActivity() {
    lateinit var progressBar: ProgressBar
    /**
     * The one list given to the adapter in setRecyclerView; handleResponse adds to this same
     * instance in place and then notifies that adapter.
     */
    var employees = arrayListOf<Employee>()
    lateinit var error: TextView
    lateinit var employeeList: RecyclerView
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var employeeListAdapter: EmployeeListAdapter
    lateinit var btnGpu: TextView
    lateinit var btnBlock: TextView
    lateinit var btnDistrict: TextView
    lateinit var btnWard: TextView
    lateinit var search: TextView
    /**
     * When true, handleResponse clears the list before adding; onResponse sets it to false before
     * every call, so a fetched result is appended to whatever is already shown.
     */
    var isFilter = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_head_office_employee_list)
        progressBar = findViewById(R.id.progressBar)
        error = findViewById(R.id.error)
        employeeList = findViewById(R.id.list)
        // Must run before fetchEmployees because handleResponse uses the lateinit
        // employeeListAdapter.
        setRecyclerView()
        fetchEmployees()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.home_menu,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.qrScan -> {
                startActivity(Intent(this, CustomQRcodeActivity::class.java))
            }
        }
        // After the scanner is launched, the method still returns the superclass result rather
        // than true, and other items fall through to default handling.
        return super.onOptionsItemSelected(item)
    }

    private fun setRecyclerView() {
        employeeListAdapter = EmployeeListAdapter(employees,OnEmployeeClickImpl())
        linearLayoutManager = LinearLayoutManager(this@HeadOfficeEmployeeListActivity)
        employeeList.layoutManager = linearLayoutManager
        employeeList.adapter = employeeListAdapter
    }

    private fun fetchEmployees() {
        error.visibility = View.GONE
        val api: ApiService = ApiClient.getClient(this@HeadOfficeEmployeeListActivity).create(ApiService::class.java)

        // The callbacks run only after the request finishes, so the progress bar stays visible
        // until one of them hides it.
        api.headOfficeEmployee.enqueue(object : Callback<ArrayList<Employee>> {
            override fun onFailure(call: Call<ArrayList<Employee>>, t: Throwable) {
                progressBar.visibility = View.GONE
                // An empty list means nothing is on screen yet, so the failure goes into the error
                // view; otherwise the existing rows stay and only a toast is shown.
                if (employees.isEmpty()) {
                    error.visibility = View.VISIBLE
                    error.text = "Unable to load data"
                } else {
                    Toast.makeText(this@HeadOfficeEmployeeListActivity, "Unable to load more data", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call<ArrayList<Employee>>?, response: Response<ArrayList<Employee>>?) {
                progressBar.visibility = View.GONE
                isFilter = false
                // A null response or a null body reaches handleResponse as null and is shown as no
                // result.
                handleResponse(response?.body())
            }
        })
    }

    private fun handleResponse(employeeFromServer: ArrayList<Employee>?) {
        // Null and empty bodies are treated alike: the list view is hidden and "Result not found"
        // is shown, even if earlier rows are still held in employees.
        if (employeeFromServer != null && employeeFromServer.isNotEmpty()) {
            employeeList.visibility = View.VISIBLE
            error.visibility = View.GONE

            if (isFilter) employees.clear()

            employeeFromServer.forEach {
                employees.add(it)
            }
            employeeListAdapter.notifyDataSetChanged()
        } else {
            employeeList.visibility = View.GONE
            error.visibility = View.VISIBLE
            error.text = "Result not found"
            if (employees.isEmpty()) {
                error.visibility = View.VISIBLE
            }
        }
    }

    inner class OnEmployeeClickImpl: EmployeeListAdapter.OnCallClick {
        override fun onClick(employee: Employee) {
            val intent = Intent(this@HeadOfficeEmployeeListActivity, ViewEmployeeProfileActivity::class.java)
            // If employee.user is null, the extra carries null instead of an id.
            intent.putExtra("uid",employee.user?.id)
            startActivity(intent)
        }
    }
}
