/*
 * Lists a farmer's benefit entries and opens BenefitDetailFragment as a dialog to add or edit one.
 * In offline mode the list comes from the shared offline record. Otherwise it comes from JSON in
 * the saved state or in the benefitReceived argument. The adapter holds the same list instance
 * that add and update calls change, so notifyDataSetChanged is enough to refresh it. A listener
 * registered on BenefitDetailFragment reports each saved entry back, and updateObject places edits
 * using the row that the click handler recorded.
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
import sk.gov.renrilio.adapter.BenefitListAdapter
import sk.gov.renrilio.entities.BenefitDetail
import sk.gov.renrilio.entities.offline.OfflineFarmer

class BenefitListFragment : Fragment() {
    lateinit var recyclerView: RecyclerView
    lateinit var addNew: View
    /**
     * onViewCreated replaces this list, and the adapter is built after that so it shares the final
     * instance.
     */
    var benefitDetails: ArrayList<BenefitDetail> = ArrayList()
    /** The row last opened for editing; an edited entry without an id replaces this one. */
    private var openedBenefit: BenefitDetail? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_crop_list, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        addNew = view.findViewById(R.id.addNew)
        savedInstanceState?.putBoolean("resume", true)
        savedInstanceState?.putString("benefits", Gson().toJson(benefitDetails))
        // An offline record without a list gets this fragment's empty one, so adds reach the record.
        if (Constants.OFFLINE_MODE && OfflineFarmer.offlineFarmer.benefitReceived == null) {
            OfflineFarmer.offlineFarmer.benefitReceived = benefitDetails
        }
        // In offline mode the record's list is non-null by this point, so this branch uses that
        // list itself, and changes to benefitDetails change the record.
        if (Constants.OFFLINE_MODE && OfflineFarmer.offlineFarmer.benefitReceived != null) {
            benefitDetails = OfflineFarmer.offlineFarmer.benefitReceived
        } else {
            val isResume = savedInstanceState?.getBoolean("resume")
            val type = object : TypeToken<java.util.ArrayList<BenefitDetail>>() {}.type

            // A restored state carries the list that onSaveInstanceState wrote; a fresh start
            // parses the argument instead.
            if (isResume == true) {
                val benefitReceived = savedInstanceState?.getString("benefitReceived")
                benefitDetails = Gson().fromJson(benefitReceived, type)
            } else {
                val benefitReceived = arguments?.getString("benefitReceived")
                benefitDetails = Gson().fromJson(benefitReceived, type)
            }

        }
        val adapter = BenefitListAdapter(benefitDetails, OnBenefitDetailClick())
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        addNew.setOnClickListener {
            val benefitDetailFragment = BenefitDetailFragment()
            val b = Bundle()
            // The farmerId argument is forwarded to the dialog; getInt gives 0 when the key is
            // missing.
            arguments?.let {
                b.putInt("farmerId", it.getInt("farmerId"))
            }
            benefitDetailFragment.arguments = b
            benefitDetailFragment.show(childFragmentManager, "")
        }
        // Farmers and organic admins cannot add entries.
        if (Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN") {
            addNew.visibility = View.GONE
        } else {
            addNew.visibility = View.VISIBLE
        }

        BenefitDetailFragment.setOnBenefitDetailUpdateListener(object: BenefitDetailFragment.OnBenefitDetailListener {

            override fun onUpdate(benefitDetail: BenefitDetail, isEdit: Boolean) {
                // isEdit chooses between replacing a matching entry and appending a new one.
                if (isEdit) {
                    updateObject(benefitDetail)
                } else {
                    benefitDetails.add(benefitDetail)
                }
                recyclerView.adapter?.notifyDataSetChanged()
            }

        })
    }

    fun updateObject(selectedBenefitDetail: BenefitDetail) {
        // Matches by id; an item without an id (added offline) matches only the row that was
        // opened. With no match, the edited item is simply appended.
        val benefit = benefitDetails?.firstOrNull {
            it.id == selectedBenefitDetail.id && (it.id != null || it === openedBenefit)
        }
        // For example, with rows A (id 5) and B (no id) and B opened, an edited entry without an
        // id matches B by identity. B is removed and the edit is appended, which moves it to the
        // end of the list.
        benefit?.let {
            benefitDetails?.remove(it)
        }
        benefitDetails?.add(selectedBenefitDetail)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("resume", true)
        // Saved under the same key that onViewCreated reads when resume is true.
        outState.putString("benefitReceived", Gson().toJson(benefitDetails))
    }

    inner class OnBenefitDetailClick : BenefitListAdapter.OnCallClick {

        override fun onClick(benefitDetail: BenefitDetail) {
            // Remembered for updateObject, because the dialog receives the row only as JSON text,
            // not this object.
            openedBenefit = benefitDetail
            val benefitDetailFragment = BenefitDetailFragment()
            val b = Bundle()
            b.putString("benefitDetail", Gson().toJson(benefitDetail))
            arguments?.let {
                b.putInt("farmerId", it.getInt("farmerId"))
            }
            benefitDetailFragment.arguments = b
            benefitDetailFragment.show(childFragmentManager, "")
        }

    }
}
