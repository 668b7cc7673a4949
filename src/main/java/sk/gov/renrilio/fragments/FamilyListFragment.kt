/*
 * Shows one farmer's family members in a list and lets the user add or edit them through a
 * FamilyMemberFragment dialog. The list comes from the offline farmer store in offline mode;
 * otherwise it is read from JSON in the saved state or the fragment arguments. Both the add button
 * and a row tap open the dialog, and its update callback either appends the member or replaces a
 * matching one in updateObject, then redraws the whole list. On save, the list is written back to
 * JSON together with a resume flag, so a recreated fragment restores its own edited copy.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.FamilyListAdapter
import sk.gov.renrilio.entities.FamilyDetail
import sk.gov.renrilio.entities.offline.OfflineFarmer

class FamilyListFragment:Fragment() {

    /**
     * Backs the adapter directly, so every change here must be followed by notifyDataSetChanged.
     * It is assigned in onViewCreated, before any dialog can call back.
     */
    lateinit var familyDetails : ArrayList<FamilyDetail>
    /** The member last opened; an edited member without an id (added offline) replaces this one. */
    private var openedMember: FamilyDetail? = null
    lateinit var recyclerView : RecyclerView
    lateinit var fab : FloatingActionButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_family_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        fab = view.findViewById(R.id.fab)

        //pridaj člena
        fab.setOnClickListener {
            var familyFragment = FamilyMemberFragment()

            var bundle = Bundle()
            // A new member is opened with isEditable set to true, while the row path passes the
            // member's JSON instead.
            bundle.putBoolean("isEditable", true)

            if (arguments != null)
            {
                // The farmerId is forwarded only when arguments exist; a missing key reads as 0.
                bundle.putInt("farmerId", arguments!!.getInt("farmerId"))
            }

            familyFragment.arguments = bundle

            familyFragment.show(childFragmentManager, "")
        }

        // Registered with the list, so a member edited from a row click comes back here too.
        FamilyMemberFragment.setOnFamilyMemberUpdateListener(object :
            FamilyMemberFragment.OnFamilyMemberUpdateListener {
            override fun onUpdate(familyDetail: FamilyDetail, isEdit: Boolean)
            {
                // When isEdit is true, a matching member is replaced; when false, the member is
                // appended as new.
                if (isEdit)
                    updateObject(familyDetail)
                else
                {
                    familyDetails.add(familyDetail)
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            }

        })

        // With no stored list, an empty list is created and handed to the offline farmer so later
        // additions have a home.
        if (Constants.OFFLINE_MODE)
        {
            if (OfflineFarmer.offlineFarmer.getFamilyMembers() != null)
                familyDetails = OfflineFarmer.offlineFarmer.getFamilyMembers()!!
            else
            {
                familyDetails = ArrayList()
                OfflineFarmer.offlineFarmer.setFamilyMembers(familyDetails)
            }
        }else
        {
            // Only onSaveInstanceState sets this flag, so a recreated fragment keeps the edits it
            // made rather than reloading the original arguments.
            var isResume = savedInstanceState?.getBoolean("resume")
            var listType = object : TypeToken<ArrayList<FamilyDetail>>() {}.type

            if (isResume != null && isResume == true)
                familyDetails = Gson().fromJson(savedInstanceState?.getString("familyDetails"), listType)
            else
                familyDetails = Gson().fromJson(arguments?.getString("familyDetails"), listType)
        }

        var adapter = FamilyListAdapter(familyDetails, OnFamilyClick())

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        // These two roles cannot add members, but they can still open rows.
        if (Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN")
            fab.hide()
    }

    fun updateObject(familyDetail: FamilyDetail)
    {
        var matchingMember : FamilyDetail? = null

        for (member in familyDetails)
        {
            // Members are matched by id. When both ids are null, only the exact object that was
            // opened matches. For example, of two offline-added members, the second one tapped is
            // the one replaced, not the first in the list.
            if (member.id == familyDetail.id && (member.id != null || member === openedMember))
            {
                matchingMember = member
                break
            }
        }

        // The edited member is removed and re-added, so it moves to the end of the list. A member
        // without an id matches only the one that was opened. If none matches, remove(null)
        // changes nothing and the member is just appended.
        familyDetails.remove(matchingMember)

        familyDetails.add(familyDetail)

        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)

        outState.putBoolean("resume", true)
        // This JSON is read back under the same key when the view is created again.
        outState.putString("familyDetails", Gson().toJson(familyDetails))
    }

    inner class OnFamilyClick : FamilyListAdapter.OnCallClick {
        override fun onClick(familyDetail: FamilyDetail)
        {
            // Records the tapped row so updateObject can find a member that has no id.
            openedMember = familyDetail
            var familyFragment = FamilyMemberFragment()

            var bundle = Bundle()
            bundle.putString("familyDetail", Gson().toJson(familyDetail))

            if (arguments != null)
            {
                bundle.putInt("farmerId", arguments!!.getInt("farmerId"))
            }

            familyFragment.arguments = bundle

            familyFragment.show(childFragmentManager, "")
        }

    }
}
