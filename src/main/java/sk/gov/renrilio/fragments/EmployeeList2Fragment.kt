/*
 * Shows a paged, searchable list of employees fetched from a filter endpoint, with a filter form
 * hosted as a child fragment. An instance without a "filter" argument only shows the form. When a
 * filter is chosen, a new instance carrying the filter as JSON replaces the form in the same frame
 * and loads page one. The fetch method, the scroll listener and the search listener share the
 * employees list, pageNo and the adapter: paging appends rows, while a search edit resets pageNo
 * to 1 and clears them. Tapping a row's call button opens that employee's profile screen.
 */
package sk.gov.renrilio.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.fragments.report.EmployeeFilter
import sk.gov.renrilio.fragments.report.EmployeeReportFilterFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class EmployeeList2Fragment : Fragment(){

    /**
     * Backing list handed to the adapter by reference, so rows added here appear once
     * notifyDataSetChanged is called.
     */
    var employees:ArrayList<Employee> = arrayListOf()
    /**
     * Next page to request; starts at 1, grows by one after each non-empty reply and is reset to 1
     * by a search edit.
     */
    var pageNo = 1
    lateinit var search: EditText
    lateinit var dropDownUtil: DropDownUtil
    var assignedplace: AssignedPlace2? = null
    var filter: EmployeeFilter? = null
    /**
     * Set when a drag starts and cleared when a page load fires, so one drag triggers at most one
     * load.
     */
    var isScrolling = false
    /**
     * These three are snapshots of the layout manager taken in onScrolled: visible rows, all rows,
     * and the index of the first visible row.
     */
    var currentItems = 0
    var totalItems = 0
    var scrollOutItems = 0
    lateinit var error: TextView
    lateinit var fab: FloatingActionButton
    lateinit var progressBar: ProgressBar
    lateinit var employeeList: RecyclerView
    var isFilter = false
    lateinit var employeeListAdapter: EmployeeListAdapter
    lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false because the fragment manager attaches the view; the
        // layout must hold the frame that the child filter form is placed in.
        return inflater.inflate(R.layout.activity_employee_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // activity is null when the fragment is detached, in which case the JSON is null and Gson
        // returns null for assignedplace.
        val assignedPlaceJson = activity?.let{
            SharedPref.getString(
                it,
                "assignedPlace"
            )
        }
        assignedplace = Gson().fromJson(
            assignedPlaceJson, AssignedPlace2::class.java)

        search = view.findViewById(R.id.search)
        dropDownUtil = DropDownUtil(activity)
        fab = view.findViewById(R.id.filter)
        progressBar = view.findViewById(R.id.progressBar)
        error = view.findViewById(R.id.error)
        employeeList = view.findViewById(R.id.list)


        // This key is written by OnFilterSelected.onSet, and its presence decides between listing
        // employees and showing the form.
        val filterString = arguments?.getString("filter")
        if(filterString != null) {
            filter = Gson().fromJson(filterString, EmployeeFilter::class.java)
            // The adapter must exist before filter runs, since handleResponse notifies it.
            setRecyclerView()
            filter(false)
        } else {
            showFilterFragment()
        }


        fab.setOnClickListener {
            showFilterFragment()
        }

        setSearchListener()

    }


    fun setSearchListener() {
        search.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // Edits restart from page one and empty the list at once, so rows for the previous
                // term vanish while the new request runs.
                pageNo = 1
                filter?.searchTerm = s.toString()
                employees.clear()
                // The adapter only exists in an instance created with a filter, so this check
                // avoids touching an uninitialized lateinit.
                if(this@EmployeeList2Fragment::employeeListAdapter.isInitialized) {
                    employeeListAdapter.notifyDataSetChanged()
                }
                // Passing true makes handleResponse replace rather than append the rows it
                // receives.
                filter(true)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    fun showFilterFragment(){
        // The listener is registered through the EmployeeReportFilterFragment class before the
        // form is created, so the chosen filter reaches this instance's OnFilterSelected.
        EmployeeReportFilterFragment.setOnFilterDataSetListener(OnFilterSelected())
        val fragment = EmployeeReportFilterFragment()
        val transaction = childFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.card_flip_left_in,
            R.anim.card_flip_left_out)
        // commitNow applies the swap synchronously, replacing whatever child occupies the frame,
        // including a list instance shown earlier.
        transaction.replace(R.id.frame, fragment)
            .commitNow()

    }

    private fun setRecyclerView(){
        employeeListAdapter = EmployeeListAdapter(employees, OnEmployeeClickImpl())

        linearLayoutManager = LinearLayoutManager(activity)
        employeeList.layoutManager = linearLayoutManager
        employeeList.adapter = employeeListAdapter
        employeeList.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(employeeList, newState)
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    isScrolling = true
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                currentItems = linearLayoutManager.childCount
                totalItems = linearLayoutManager.itemCount
                // Example: 10 rows visible starting at index 40 with 50 loaded gives 10 + 40 ==
                // 50, so the next page is requested.
                scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()
                // Load the next page once the user has scrolled to the end of the list
                if(isScrolling && (currentItems + scrollOutItems  == totalItems)) {
                    // Cleared first so further onScrolled calls during the same drag don't send
                    // duplicate requests.
                    isScrolling = false
                    filter(false)
                }
            }

        })
    }


    private data class CustomFilter(var wards:ArrayList<Ward>?, var gpus:ArrayList<GPU>?,
                               var blocks: ArrayList<Block>?, var districts: ArrayList<District>?)


    private fun handleResponse(employeeFromServer: ArrayList<Employee>?, isSearch: Boolean){
        /**
         * A null body, which Retrofit gives for an unsuccessful status, or an empty page leaves
         * pageNo unchanged, so later scrolls ask for the same page again.
         */
        if(employeeFromServer != null && employeeFromServer.isNotEmpty()){
            // A search reply replaces the rows and a paging reply appends them. Both advance
            // pageNo, so the next request asks for the following page.
            if (isSearch) {
                employees.clear()
            }
            ++pageNo

            // Both views are reset here because an earlier empty reply may have shown the error
            // text.
            employeeList.visibility = View.VISIBLE
            error.visibility = View.GONE

            for (employee in employeeFromServer) {
                employees.add(employee)
            }
            employeeListAdapter.notifyDataSetChanged()
        } else if(employees.isEmpty()) {
            // The message only appears when nothing is listed; an empty page after earlier rows is
            // silent and those rows stay.
            error.visibility = View.VISIBLE
            error.text = "Result not found"
        }
    }



    /**
     * Instead of reloading in place, each chosen filter builds a fresh instance of this fragment
     * and swaps it into the child frame, passing the filter as JSON under the "filter" key.
     */
    inner class OnFilterSelected: EmployeeReportFilterFragment.OnFilterDataSetListener {
        override fun onSet(filter: EmployeeFilter) {
            val fragment = EmployeeList2Fragment()

            val bundle = Bundle()
            bundle.putString("filter", Gson().toJson(filter))
            fragment.arguments = bundle

            // commit is asynchronous here, unlike the commitNow in showFilterFragment.
            childFragmentManager
                .beginTransaction()
                .replace(R.id.frame, fragment)
                .commit();
        }
    }

    private fun filter(isSearch: Boolean){
        progressBar.visibility = View.VISIBLE
        // A service is created on every request from the client that ApiClient returns.
        val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)

        // The term is read from the box on every request, so scroll-triggered pages keep the
        // current search.
        filter?.searchTerm = search.text.toString()
        // Retrofit runs the request in the background and on Android delivers the callbacks on the
        // main thread, which lets them touch views.
        val call = apiService.filterEmployee(filter, pageNo.toString())

        call.enqueue(object : Callback<ArrayList<Employee>> {
            override fun onResponse(
                call: Call<ArrayList<Employee>>,
                response: Response<ArrayList<Employee>>?
            ) {
                progressBar.visibility = View.GONE

                isFilter = true
                handleResponse(response?.body(), isSearch)
            }

            override fun onFailure(call: Call<ArrayList<Employee>>?, t: Throwable?) {
                // A failed request leaves pageNo and the list unchanged, so the same page is
                // requested on the next trigger.
                progressBar.visibility = View.GONE
                Toast.makeText(activity, "Unable to fetch data", Toast.LENGTH_SHORT).show()
            }
        })
    }


    /**
     * Renders the list it is given by reference, holding no copy of the rows, and routes each
     * row's call button to onCallClick.
     */
    class EmployeeListAdapter(val employees: ArrayList<Employee>,
                              var onCallClick: OnCallClick)
        :RecyclerView.Adapter<EmployeeListAdapter.SearchPersonViewHolder>(){

        lateinit var context: Context
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SearchPersonViewHolder {
            // The parent's context is kept for bind, which hands it to Glide.
            context = parent.context
            return SearchPersonViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.listview_row_employee, parent, false)
            )
        }
        override fun getItemCount(): Int {
            return employees.size
        }

        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            holder.bind(employees[position], context)

            holder.itemView.setOnClickListener {
            }

            // The listener is set again on each bind and reads employees[position] with the
            // position captured at bind time.
            holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
                onCallClick.onClick(employees[position])
            }
        }


        class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val name = view.findViewById<TextView>(R.id.name)
            private val phoneNumber = view.findViewById<TextView>(R.id.phoneNumber)
            private val designation = view.findViewById<TextView>(R.id.designation)
            private val face = view.findViewById<ImageView>(R.id.face)

            fun bind(employee: Employee, context: Context) {
                name.text = employee.name
                phoneNumber.text = employee.phoneNumber
                designation.text = employee.designation.name
                // centerCrop followed by circleCrop gives a round, filled avatar. The same
                // drawable serves while loading and on failure, and DiskCacheStrategy.ALL caches
                // both the downloaded and the transformed image.
                val options = RequestOptions()
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.employee)
                    .error(R.drawable.employee)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                // With no user the name is "null" and Glide shows the error image. The picture
                // name is appended to the base path as it is.
                val url = "https://records.example/uploads/profile-picture/" + employee.user?.profilePicture
                Glide.with(context)
                    .load(url)
                    .apply(options)
                    .into(face)
            }
        }
        interface OnEmployeeClick{
            fun onClick(employee: Employee)
        }

        interface OnCallClick {
            fun onClick(employee: Employee)
        }
    }

    /**
     * Although named for row clicks, it implements OnCallClick, so it is what the adapter's call
     * button triggers. It opens the profile screen with the user id under "uid", which is null
     * when the employee has no user.
     */
    inner class OnEmployeeClickImpl: EmployeeListAdapter.OnCallClick {
        override fun onClick(employee: Employee) {
            val intent = Intent(activity, ViewEmployeeProfileActivity::class.java)
            intent.putExtra("uid", employee.user?.id)
            startActivity(intent)
        }
    }
}
