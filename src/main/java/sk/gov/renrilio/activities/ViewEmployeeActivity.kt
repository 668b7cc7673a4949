/*
 * Shows employees in a RecyclerView that grows page by page from the API. onCreate wires up the
 * adapter and scroll listener, then requests page 1. Each non-empty response appends to the
 * employees list, which the adapter holds by reference, and advances pageNo. A user drag that
 * reaches the last row requests the next page. Errors show an inline message while the list is
 * empty and a toast once it has rows, and tapping a row opens AddEmployee2Activity.
 */
package sk.gov.renrilio.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.EmployeeListAdapter
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class ViewEmployeeActivity : AppCompatActivity() {

    /**
     * Backing list shared with the adapter; this code only ever appends rows and never removes
     * them.
     */
    var employees = ArrayList<Employee>()
    lateinit var employeeList: RecyclerView
    /**
     * Next page to request. It starts at 1 and moves up only after a non-empty page, so a failed
     * or empty page is requested again on the next load.
     */
    var pageNo = 1
    /**
     * Set by a touch drag and cleared when a load starts, so each new request needs a fresh drag.
     */
    var isScrolling = false
    lateinit var progressBar: ProgressBar
    /**
     * currentItems, totalItems and scrollOutItems are refreshed on every scroll event for the
     * end-of-list check.
     */
    var currentItems = 0
    var totalItems = 0
    var scrollOutItems: Int = 0
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var error: TextView
    lateinit var employeeListAdapter: EmployeeListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_employee)

        employeeList = findViewById(R.id.list)
        progressBar = findViewById(R.id.progressBar)
        error = findViewById(R.id.error)

        setRecyclerView()
        fetchEmployees()
    }

    private fun setRecyclerView() {
        employeeListAdapter = EmployeeListAdapter(employees, OnEmployeeClickImpl())
        linearLayoutManager = LinearLayoutManager(this)
        employeeList.layoutManager = linearLayoutManager
        employeeList.adapter = employeeListAdapter

        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(employeeList, newState)
                // The AbsListView touch-scroll constant has the same value, 1, as RecyclerView's
                // dragging state, so this fires when the user starts dragging; scrolls not started
                // by a drag do not set the flag.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    isScrolling = true
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                currentItems = linearLayoutManager.childCount
                totalItems = linearLayoutManager.itemCount
                // For example, with 10 rows on screen, the first at position 40 and 50 rows in
                // total, 10 + 40 equals 50, so the end has been reached.
                scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()
                // Load more once the user has scrolled to the end of the list
                if (isScrolling && (currentItems + scrollOutItems == totalItems)) {
                    // Cleared before the request so that further scroll events before the next
                    // drag cannot start another load.
                    isScrolling = false
                    fetchEmployees()
                }
            }
        }
        employeeList.addOnScrollListener(scrollListener)
    }

    private fun fetchEmployees() {
        val apiService = ApiClient.getClient(this).create(ApiService::class.java)
        val call = apiService.getEmployee(pageNo)

        call.enqueue(object : Callback<ArrayList<Employee>> {
            override fun onFailure(call: Call<ArrayList<Employee>>, t: Throwable) {
                progressBar.visibility = View.GONE
                // With nothing on screen, the failure shows an error text in place of the list;
                // otherwise the loaded rows stay and only a toast appears.
                if (employees.isEmpty()) {
                    error.visibility = View.VISIBLE
                    error.text = "Unable to load data"
                } else
                    Toast.makeText(
                        this@ViewEmployeeActivity,
                        "Unable to load more data",
                        Toast.LENGTH_SHORT
                    ).show()
            }

            override fun onResponse(
                call: Call<ArrayList<Employee>>,
                response: Response<ArrayList<Employee>>?
            ) {
                progressBar.visibility = View.GONE
                // This local name hides the RecyclerView property of the same name inside
                // onResponse.
                val employeeList = response?.body()
                if (employeeList != null && !employeeList.isEmpty()) {
                    error.visibility = View.GONE
                    pageNo++
                    for (employee in employeeList)
                        employees.add(employee)
                    // Redraws the whole list, because the new rows were added directly to the list
                    // the adapter shares.
                    employeeListAdapter.notifyDataSetChanged()
                } else if (employees.isEmpty()) {
                    error.visibility = View.VISIBLE
                    error.text = "Unable to load data"
                } else
                    Toast.makeText(
                        this@ViewEmployeeActivity,
                        "Unable to load more data",
                        Toast.LENGTH_SHORT
                    ).show()
            }
        })
    }

    /**
     * An inner class, so it can use the activity as the Intent's context.
     */
    inner class OnEmployeeClickImpl : EmployeeListAdapter.OnCallClick {
        /**
         * The selected employee is passed to AddEmployee2Activity as JSON under the "employee"
         * extra.
         */
        override fun onClick(employee: Employee) {
            val intent = Intent(this@ViewEmployeeActivity, AddEmployee2Activity::class.java)
            intent.putExtra("employee", Gson().toJson(employee))
            startActivity(intent)

        }
    }
}
