/*
 * Shows a list of livestock entries and opens a detail dialog to add or edit one. In offline mode
 * the list is the one held by OfflineFarmer. Otherwise it is parsed from a JSON argument or from
 * saved state. Results come back through a listener registered on LivestockDetailFragment: they
 * are appended, or swapped in by updateObject, and then the adapter redraws. openLivestockDetail
 * records the opened entry before the dialog shows, because updateObject needs it to match entries
 * without an id.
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
import sk.gov.renrilio.adapter.LivestockListAdapter
import sk.gov.renrilio.entities.LivestockDetail
import sk.gov.renrilio.entities.offline.OfflineFarmer

class LivestockListFragment : Fragment() {

    lateinit var recyclerView: RecyclerView
    lateinit var add: FloatingActionButton
    var livestockDetails: ArrayList<LivestockDetail> = ArrayList()
    /** The entry last opened; an edited entry without an id replaces this one. */
    private var openedLivestock: LivestockDetail? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_livestock_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        recyclerView = view.findViewById(R.id.recyclerView)

        // Offline mode uses the OfflineFarmer list by reference, so adds and edits made here
        // change that shared list directly. A farmer without a list gets this empty one.
        if (Constants.OFFLINE_MODE) {
            if (OfflineFarmer.offlineFarmer.livestockDetails != null) {
                livestockDetails = OfflineFarmer.offlineFarmer.livestockDetails
            } else {
                OfflineFarmer.offlineFarmer.livestockDetails = livestockDetails
            }
        } else {
            // Gson needs the full parameterized type here so that it builds LivestockDetail
            // objects rather than generic maps.
            val type = object : TypeToken<ArrayList<LivestockDetail?>?>() {}.type
            val json = arguments?.getString("livestockDetails")
            livestockDetails = Gson().fromJson(json, type)
            // Restore the list saved in onSaveInstanceState, otherwise take it from the arguments
            if (savedInstanceState?.getBoolean("resume") != null && savedInstanceState.getBoolean(
                            "resume"
                    ) == true
            ) {
                val savedJson = savedInstanceState.getString("livestockDetails")
                livestockDetails = Gson().fromJson(savedJson, type)

            } else {

                val argumentsJson = arguments?.getString("livestockDetails")
                livestockDetails = Gson().fromJson(argumentsJson, type)

            }
        }
        add = view.findViewById(R.id.fab)
        // Passing null opens the dialog for a new entry, and no opened entry is recorded.
        add.setOnClickListener { openLivestockDetail(null) }

        // These two roles can still tap rows to open details, but they cannot add entries because
        // the button is hidden.
        if(Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN"){
            add.hide()
        }

        val adapter = LivestockListAdapter(livestockDetails, OnCropDetailClick())

        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // The isEdit flag from the dialog decides between replacing an existing row and appending
        // a new one.
        LivestockDetailFragment.setOnLivestockDetailUpdateListener(object : LivestockDetailFragment.OnLivestockDetailUpdateListener {
            override fun onUpdate(livestockDetail: LivestockDetail, isEdit: Boolean) {
                if (isEdit) {
                    updateObject(livestockDetail)
                } else {
                    livestockDetails.add(livestockDetail)
                }
                // The whole list is redrawn because an edit removes one row and appends another at
                // the end.
                recyclerView.adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * The old entry is removed and the edited one appended, so an edited row moves to the bottom.
     * An entry without an id (added offline) matches only the one that was opened. With no match
     * it is simply appended.
     */
    fun updateObject(selectedLivestockDetail: LivestockDetail){
        var oldEntry: LivestockDetail? = null
        // For example, an edited copy with id 5 replaces the entry with id 5. When the id is null,
        // only the object identical to openedLivestock matches. The edited copy is a separate
        // object parsed from JSON, so identity with the opened entry is the only link back to it,
        // and other entries without an id stay untouched.
        oldEntry = livestockDetails.find { it -> it.id == selectedLivestockDetail.id && (it.id != null || it === openedLivestock) }
        if(oldEntry != null){
            livestockDetails.remove(oldEntry)
        }
        livestockDetails.add(selectedLivestockDetail)
    }

    private fun openLivestockDetail(livestockDetail: LivestockDetail?){
        // This is set before the dialog opens so that updateObject can later find the entry by
        // identity.
        openedLivestock = livestockDetail
        val livestockDetailFragment = LivestockDetailFragment()
        val bundle = Bundle()
        bundle.putString("livestockDetail", Gson().toJson(livestockDetail))
        // The farmer id is forwarded only when this fragment has arguments. Bundle.getInt returns
        // 0 if the key is absent.
        arguments?.let {
            val farmerId = it.getInt("farmerId")
            bundle.putInt("farmerId", farmerId)
        }
        livestockDetailFragment.arguments = bundle
        // The detail is shown as a dialog on this fragment's child fragment manager.
        livestockDetailFragment.show(childFragmentManager, "")
    }

    /**
     * Tapping a row opens that entry for editing.
     */
    inner class OnCropDetailClick : LivestockListAdapter.OnCallClick {
        override fun onClick(livestockDetail: LivestockDetail) {
            openLivestockDetail(livestockDetail)
        }

    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The resume flag makes onViewCreated read this saved JSON instead of the arguments,
        // outside offline mode.
        outState.putBoolean("resume", true)
        outState.putString("livestockDetails", Gson().toJson(livestockDetails))
    }

}
