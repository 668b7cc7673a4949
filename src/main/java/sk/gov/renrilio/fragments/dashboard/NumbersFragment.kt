/*
 * Builds a list of dashboard count rows from two network requests whose payload is the user's
 * assigned place, read as JSON from SharedPref. Each onResume clears the list, then starts the
 * farmer-count request and, for every role except approving authority, the employee-count request.
 * Both callbacks append rows to linearParent as they arrive, so the row order follows response
 * order. Tapping an employee row opens DashboardEmployeeList with a type code. Tapping a farmer
 * row replaces the activity's frame with ReportHostFragment, using a filter built by getFilter.
 * onDestroy cancels any call still in flight.
 */
package sk.gov.renrilio.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.DashboardResponse
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.response.CountResponse
import sk.gov.renrilio.fragments.report.Filter
import sk.gov.renrilio.fragments.report.ReportHostFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class NumbersFragment : Fragment() {
    lateinit var linearParent: LinearLayout
    lateinit var progressBar: ProgressBar
    /**
     * These hold the latest employee and farmer requests so onDestroy can cancel them.
     */
    var call: Call<DashboardResponse>? = null
    var call2: Call<CountResponse>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard_numbers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        linearParent = view.findViewById(R.id.linearParent)
        progressBar = view.findViewById(R.id.progressBar)
        progressBar.visibility = View.GONE
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        // Rows are only ever appended, so clearing here keeps a return to this screen from showing
        // each row twice.
        if (linearParent.childCount > 0) {
            linearParent.removeAllViews()
        }
        if (Constants.SELECTED_ROLE != "ROLE_APPROVING_AUTHORITY") {
            downloadEmployeesCount()
        }
        downloadFarmersCount()
        super.onResume()
    }

    /**
     * If no assigned place is stored, nothing is requested, and the progress bar stays visible
     * until the other request finishes.
     */
    private fun downloadEmployeesCount() {
        progressBar.visibility = View.VISIBLE
        val dropDownUtil = DropDownUtil(activity)
        val s = activity?.let { SharedPref.getString(it,  "assignedPlace") }
        if (s != null) {
            val assignedPlace2 = Gson().fromJson(s, AssignedPlace2::class.java)
            // A super admin sends every district from DropDownUtil with blocks set to null. A
            // district admin sends a one-item list holding its own district. Any other role sends
            // the stored place unchanged.
            if (Constants.SELECTED_ROLE == "ROLE_SUPER_ADMIN") {
                val districts = dropDownUtil.districts
                for (district in districts) {
                    district.blocks = null
                }
                assignedPlace2.districts = districts
            }else if (Constants.SELECTED_ROLE == "ROLE_DISTRICT_ADMIN") {
                val districts = ArrayList<District>()
                assignedPlace2.district?.let {districts.add(it)}
                assignedPlace2.districts = districts
            }
            val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
            call = apiService.fetchDashboard(assignedPlace2)
            if (call != null) {
                call!!.enqueue(object : Callback<DashboardResponse?>{
                    override fun onResponse(
                        call: Call<DashboardResponse?>,
                        response: Response<DashboardResponse?>
                    ) {
                        // Both requests share one progress bar, so the first response or failure
                        // to arrive hides it.
                        progressBar.visibility = View.GONE
                        // A row is added only for a group present in the body. A null body adds no
                        // rows.
                        var dashboard = response.body()?.districtAdmins
                        dashboard?.let { showView(it.count, "District Admins", DashboardEmployeeList.TYPE_DISTRICT_ADMINS) }
                        dashboard = response.body()?.blockOfficers
                        dashboard?.let { showView(it.count, "Block Officers", DashboardEmployeeList.TYPE_BLOCK_OFFICER) }
                        dashboard = response.body()?.fieldOfficers
                        dashboard?.let { showView(it.count, "Field Officers", DashboardEmployeeList.TYPE_FIELD_OFFICER) }
                        dashboard = response.body()?.dataEntrys
                        dashboard?.let { showView(it.count, "Data Entry Operator", DashboardEmployeeList.TYPE_DATA_ENTRY) }
                    }
                    override fun onFailure(call: Call<DashboardResponse?>, t: Throwable) {
                        progressBar.visibility = View.GONE
                    }
                })
            }
        }
    }

    /**
     * This works like downloadEmployeesCount, except that approving authorities also get the
     * all-districts payload, and the single district's blocks are cleared before sending.
     */
    private fun downloadFarmersCount() {
        progressBar.visibility = View.VISIBLE
        val dropDownUtil = DropDownUtil(activity)
        val s = activity?.let { SharedPref.getString(it,
            "assignedPlace"
        ) }
        if (s != null) {
            val assignedPlace2 = Gson().fromJson(s, AssignedPlace2::class.java)
            if (Constants.SELECTED_ROLE == "ROLE_SUPER_ADMIN" || Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY") {
                val districts = dropDownUtil.districts
                for (district in districts) {
                    district.blocks = null
                }
                assignedPlace2.districts = districts
            }else if (Constants.SELECTED_ROLE == "ROLE_DISTRICT_ADMIN") {
                val districts = ArrayList<District>()
                assignedPlace2.district?.let {districts.add(it)}
                assignedPlace2.districts = districts
            }
            val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
            // This also removes blocks from the stored district, not only from the entries in the
            // districts list.
            assignedPlace2.district?.blocks = null
            call2 = apiService.fetchFarmersCount(assignedPlace2)
            if (call2 != null) {
                call2!!.enqueue(object : Callback<CountResponse?>{
                    override fun onResponse(
                        call: Call<CountResponse?>,
                        response: Response<CountResponse?>
                    ) {
                        progressBar.visibility = View.GONE
                        val registeredCount = response.body()?.registeredCount
                        val verifiedCount = response.body()?.verifiedCount
                        // The last argument becomes Filter.FarmerFilter.verificationStatus when
                        // the row is tapped: 3 for registered, 1 for verified and 0 for
                        // non-verified.
                        showFarmersCount(registeredCount, "Registered Farmers", 3)
                        showFarmersCount(verifiedCount, "Verified Farmers", 1)
                        try {
                            // Non verified count is only known when both counts are present
                            showFarmersCount(verifiedCount?.let { verified -> registeredCount?.minus(verified) }, "Non verified Farmers", 0)
                        }catch (e: Exception) {}
                    }
                    override fun onFailure(call: Call<CountResponse?>, t: Throwable) {
                        progressBar.visibility = View.GONE
                    }
                })
            }
        }
    }

    /**
     * A null count is shown as the text "null", because the nullable Int is converted with
     * toString.
     */
    private fun showFarmersCount(count: Int?, title: String, isVerified: Int){
        val inflate = layoutInflater.inflate(sk.gov.renrilio.R.layout.row_dashboard_farmer_report, null, false)
        val textCount = inflate.findViewById<TextView>(sk.gov.renrilio.R.id.count)
        val textTitle = inflate.findViewById<TextView>(sk.gov.renrilio.R.id.title)
        textTitle.text = title
        textCount.text = count.toString()
        linearParent.addView(inflate)
        inflate.setOnClickListener {
            val frag = ReportHostFragment()
            val bundle = Bundle()
            // The filter and a one-item list of checkbox ids travel as JSON strings under the keys
            // "filter" and "checkBoxes".
            bundle.putString("filter", Gson().toJson(getFilter(isVerified)))
            val checkBoxIds: ArrayList<Int> = ArrayList()
            checkBoxIds.add(sk.gov.renrilio.R.id.farmerRadio)
            bundle.putString("checkBoxes", Gson().toJson(checkBoxIds))
            frag.arguments = bundle
            val supportFrag = activity?.supportFragmentManager
            val ft = supportFrag?.beginTransaction()
            // commitNow runs the replace at once. If the activity is gone, ft is null and the tap
            // does nothing.
            ft?.replace(sk.gov.renrilio.R.id.frame, frag)
            ft?.commitNow()
        }
    }


    /**
     * The type code is forwarded unchanged in the "type" argument. The dialog is shown through
     * childFragmentManager with an empty tag.
     */
    private fun showView(count: Int, title: String, type: Int) {
        val inflate = layoutInflater.inflate(sk.gov.renrilio.R.layout.row_dashboard_report, null, false)
        val textCount = inflate.findViewById<TextView>(sk.gov.renrilio.R.id.count)
        val textTitle = inflate.findViewById<TextView>(sk.gov.renrilio.R.id.title)
        textTitle.text = title
        textCount.text = count.toString()
        linearParent.addView(inflate)
        inflate.setOnClickListener {
            val dashboardEmployeeList = DashboardEmployeeList()
            val bundle = Bundle()
            bundle.putInt("type", type)
            dashboardEmployeeList.arguments = bundle
            dashboardEmployeeList.show(childFragmentManager, "")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops callbacks from touching views after the fragment is destroyed. The safe
        // calls cover requests that never started.
        call?.cancel()
        call2?.cancel()
    }

    /**
     * Without a stored place, the filter carries only verificationStatus, and its place and date
     * fields keep their defaults.
     */
    private fun getFilter(verificationStatus: Int): Filter.FarmerFilter {
        val dropDownUtil = DropDownUtil(activity)
        val farmerFilter = Filter.FarmerFilter()
        val s = activity?.let {
            SharedPref.getString(it,
                "assignedPlace"
            )
        }
        farmerFilter.verificationStatus = verificationStatus
        if (s != null) {
            val assignedPlace2 = Gson().fromJson(s, AssignedPlace2::class.java)
            // A null isHeadOffice counts as not head office. In that case only the DropDownUtil
            // district whose id matches the assigned district is kept, with its blocks intact, so
            // the list holds zero or one entry.
            if (assignedPlace2.isHeadOffice != true) {
                val districts = ArrayList<District>()
                for (district in dropDownUtil.districts) {
                    if (assignedPlace2.district?.id == district.id) {
                        districts.add(district)
                        break
                    }
                }
                assignedPlace2.districts = districts
            }else {
                // For a head office, every district is listed, and blocks are cleared on the
                // objects that are then assigned.
                val districts = dropDownUtil.districts
                for (district in districts) {
                    district.blocks = null
                }
                assignedPlace2.districts = dropDownUtil.districts
            }
            farmerFilter.district = assignedPlace2.district
            // The cast assumes districts is an ArrayList. Both branches above assign a list that
            // this cast accepts here.
            farmerFilter.districts = assignedPlace2.districts as ArrayList<District>?
            farmerFilter.blocks = assignedPlace2.blocks
            farmerFilter.wards = assignedPlace2.wards
            farmerFilter.gpus = assignedPlace2.gpus
            // Dates are cleared so the report opens without a date range.
            farmerFilter.startDate = null
            farmerFilter.endDate = null
        }
        return farmerFilter
    }
}
