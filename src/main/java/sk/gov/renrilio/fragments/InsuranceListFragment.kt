/*
 * Shows a farmer's insurance entries in a scrolling list and lets some roles add or edit them
 * through an InsuranceDetailFragment dialog. In offline mode the list is the offline farmer's own
 * list; otherwise it comes as JSON from the arguments, or from the state onSaveInstanceState wrote
 * before a recreate. Tapping a row records the opened entry and opens the dialog. A listener
 * registered in onViewCreated takes the result, adds or replaces the entry, and redraws the list.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.InsuranceListAdapter
import sk.gov.renrilio.entities.InsuranceDetail
import sk.gov.renrilio.entities.offline.OfflineFarmer

class InsuranceListFragment: Fragment() {

    lateinit var recyclerView: RecyclerView
    lateinit var edit: View
    /**
     * Starts empty; onViewCreated replaces it before the adapter is built.
     */
    var insuranceDetails = arrayListOf<InsuranceDetail>()
    /**
     * Stays null in offline mode, so neither dialog bundle then gets a farmerId.
     */
    var farmerId: Int? = null
    /** The entry last opened; an edited entry without an id (added offline) replaces this one. */
    private var openedInsurance: InsuranceDetail? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_insurance_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        edit = view.findViewById(R.id.edit)

        if (Constants.OFFLINE_MODE) {
            if (OfflineFarmer.offlineFarmer.insuranceDetail != null) {
                // This is the offline farmer's own list, not a copy, so later adds and edits also
                // change the offline data. If it is null, the record gets this empty list.
                insuranceDetails = OfflineFarmer.offlineFarmer.insuranceDetail
            } else {
                OfflineFarmer.offlineFarmer.insuranceDetail = insuranceDetails
            }
        } else {
            farmerId = arguments?.getInt("farmerId")
            // Only onSaveInstanceState sets this flag, so it is true only when the fragment is
            // recreated, and then the saved list is used instead of the arguments.
            val isRotated = savedInstanceState?.getBoolean("resume")
            // Gson needs the full generic type to build InsuranceDetail items instead of plain
            // maps.
            val arrayType = object : TypeToken<ArrayList<InsuranceDetail>>() {}.type
            insuranceDetails = if (isRotated == true) {
                val savedData = savedInstanceState?.getString("insuranceDetails")
                Gson().fromJson(savedData, arrayType)
            } else {
                val savedData = arguments?.getString("insuranceDetails")
                Gson().fromJson(savedData, arrayType)
            }
        }

        val adapter = InsuranceListAdapter(insuranceDetails, OnInsuranceClick())
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        edit.setOnClickListener {
            val insuranceDetailFragment = InsuranceDetailFragment()
            val bundle = Bundle()
            // Unlike a row tap, neither insuranceDetail nor farmerName goes into this bundle.
            farmerId?.let { bundle.putInt("farmerId", it) }
            insuranceDetailFragment.arguments = bundle
            insuranceDetailFragment.show(childFragmentManager, "")
        }

        // The add button is hidden for these two roles and shown for any other role.
        if (Constants.SELECTED_ROLE == "ROLE_FARMER"
            || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN") {
            edit.visibility = View.GONE
        } else {
            edit.visibility = View.VISIBLE
        }

        // The listener is set through the class, not an instance, and is set again each time this
        // view is created.
        InsuranceDetailFragment.setOnInsuranceDetailUpdateListener(object : InsuranceDetailFragment.OnInsuranceDetailUpdateListener {
            override fun onUpdate(insuranceDetail: InsuranceDetail, isEdit: Boolean) {
                if (isEdit) {
                    updateObject(insuranceDetail)
                } else {
                    insuranceDetails.add(insuranceDetail)
                }
                // The whole list is redrawn, since an edit may remove one row and append another
                // at the end.
                recyclerView.adapter?.notifyDataSetChanged()
            }
        })
    }

    fun updateObject(selectedInsuranceDetail: InsuranceDetail) {
        // Entries match by id, but a null id matches only the entry last tapped, so entries added
        // offline without ids are not mixed up. Example: the list holds A (id 5), B and C (both id
        // null), and B was tapped; an edit with id null removes only B, and an edit with id 5
        // removes A.
        insuranceDetails.find { it.id == selectedInsuranceDetail.id && (it.id != null || it === openedInsurance) }?.let {
            insuranceDetails.remove(it)
        }
        // The edited entry goes to the end, so it leaves its old place; with no match it is simply
        // appended.
        insuranceDetails.add(selectedInsuranceDetail)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Tells onViewCreated to read the list from this bundle rather than from the arguments.
        outState.putBoolean("resume", true)
        outState.putString("insuranceDetails", Gson().toJson(insuranceDetails))
    }

    /**
     * Row tap handler given to the adapter; it opens the dialog for the tapped entry.
     */
    inner class OnInsuranceClick: InsuranceListAdapter.OnCallClick {
        override fun onClick(insuranceDetail: InsuranceDetail) {
            // Kept so updateObject can find this entry by identity when it has no id.
            openedInsurance = insuranceDetail
            val insuranceDetailFragment = InsuranceDetailFragment()
            val bundle = Bundle()
            bundle.putString("farmerName", arguments?.getString("farmerName"))
            // The entry travels as JSON text, the same form the list uses in the arguments and
            // saved state.
            bundle.putString("insuranceDetail", Gson().toJson(insuranceDetail))
            farmerId?.let { bundle.putInt("farmerId", it) }
            insuranceDetailFragment.arguments = bundle
            insuranceDetailFragment.show(childFragmentManager, "")
        }

    }

}
