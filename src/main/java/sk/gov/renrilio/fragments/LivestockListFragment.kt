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
    var livestockDetail: ArrayList<LivestockDetail> = ArrayList()
    /** The entry last opened; an edited entry without an id replaces this one. */
    private var openedLivestock: LivestockDetail? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_livestock_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        recyclerView = view.findViewById(R.id.recyclerView)

        // Offline mode uses the OfflineFarmer list by reference, so adds and edits made here
        // change that shared list directly. A farmer without a list gets this empty one.
        if (Constants.OFFLINE_MODE) {
            if (OfflineFarmer.offlineFarmer.livestockDetails != null) {
                livestockDetail = OfflineFarmer.offlineFarmer.livestockDetails
            } else {
                OfflineFarmer.offlineFarmer.livestockDetails = livestockDetail
            }
        } else {
            val type_ = object : TypeToken<ArrayList<LivestockDetail?>?>() {}.type
            val json = arguments?.getString("livestockDetails")
            livestockDetail = Gson().fromJson(json, type_)
            // Restore the list saved in onSaveInstanceState, otherwise take it from the arguments
            if (savedInstanceState?.getBoolean("resume") != null && savedInstanceState.getBoolean(
                            "resume"
                    ) == true
            ) {
                // Saved state takes precedence over the arguments, so adds and edits made before
                // the view was recreated are kept.
                val json_ = savedInstanceState.getString("livestockDetails")
                livestockDetail = Gson().fromJson(json_, type_)

            } else {

                val json_ = arguments?.getString("livestockDetails")
                livestockDetail = Gson().fromJson(json_, type_)

            }
        }
        add = view.findViewById(R.id.fab)
        add.setOnClickListener { openLivestockDetail(null) }

        // These roles cannot add entries, but tapping a row still opens an existing one.
        if(Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN"){
            add.hide()
        }

        val adapter = LivestockListAdapter(livestockDetail, OnCropDetailClick())

        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // New entries are appended to the end; edits replace the entry with the same id.
        LivestockDetailFragment.setOnLivestockDetailUpdateListener(object : LivestockDetailFragment.OnLivestockDetailUpdateListener {
            override fun onUpdate(cropDetail: LivestockDetail, isEdit: Boolean) {
                if (isEdit) {
                    updateObject(cropDetail)
                } else {
                    livestockDetail.add(cropDetail)
                }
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
        var updateObject: LivestockDetail? = null
        updateObject = livestockDetail.find { it -> it.id == selectedLivestockDetail.id && (it.id != null || it === openedLivestock) }
        if(updateObject != null){
            livestockDetail.remove(updateObject)
        }
        livestockDetail.add(selectedLivestockDetail)
    }

    private fun openLivestockDetail(livestockDetail: LivestockDetail?){
        openedLivestock = livestockDetail
        val livestockDetailFragment = LivestockDetailFragment()
        val arguments_ = Bundle()
        // A null detail (the add button) is serialized by Gson as "null".
        arguments_.putString("livestockDetail", Gson().toJson(livestockDetail))
        arguments?.let {
            // getInt returns 0 when "farmerId" is absent from the arguments.
            val farmerId = it.getInt("farmerId")
            arguments_.putInt("farmerId", farmerId)
        }
        livestockDetailFragment.arguments = arguments_
        livestockDetailFragment.show(childFragmentManager, "")
    }

    inner class OnCropDetailClick : LivestockListAdapter.OnCallClick {
        override fun onClick(livestockDetail: LivestockDetail) {
            openLivestockDetail(livestockDetail)
        }

    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This flag tells onViewCreated to read the list from this bundle instead of the
        // arguments.
        outState.putBoolean("resume", true)
        outState.putString("livestockDetails", Gson().toJson(livestockDetail))
    }

}
