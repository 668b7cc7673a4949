/*
 * Shows a farmer's land records in a scrolling list and lets the user open, add, check soil health
 * for, or delete them. The farmer and the starting records arrive as JSON strings in the fragment
 * arguments. In offline mode the records come from the shared offline farmer instead, and after
 * recreation they come from the saved state. One mutable list backs the adapter, so updates from
 * the listener and successful server deletions change that list in place and then refresh the
 * view.
 */
package sk.gov.renrilio.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.LandDetailActivity
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.entities.LandDetail
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.ProgressAlertDialog

class LandDetailsFragment : Fragment() {
    /**
     * The adapter is built on this list. Code below changes this same instance rather than
     * replacing it after display, so notifyDataSetChanged shows each change.
     */
    var landDetails: ArrayList<LandDetail> = ArrayList()
    lateinit var progressBar: ProgressBar
    var farmer: Farmer? = null
    lateinit var recyclerView: RecyclerView
    var farmerId: Int? = null
    lateinit var addNew: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_land_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.recyclerView)
        // Parsed from the "farmer" argument; farmerId follows it and is null when the argument is
        // absent.
        farmer = Gson().fromJson(arguments?.getString("farmer"), Farmer::class.java)
        farmerId = farmer?.id
        if (Constants.OFFLINE_MODE) {
            landDetails = OfflineFarmer.offlineFarmer.landDetails
        } else {
            // Only onSaveInstanceState sets this to true, so it tells a recreated fragment apart
            // from a first start.
            var resume = savedInstanceState?.getBoolean("resume")
            val type = object : TypeToken<ArrayList<LandDetail>>() {}.type
            if (resume == true) {
                val savedJson = savedInstanceState?.getString("landDetails")
                // Gson writes a null list as the text "null", and that text is checked here before
                // parsing.
                if (savedJson != "null") landDetails = Gson().fromJson(savedJson, type)
                landDetails = Gson().fromJson(savedJson, type)
            } else {
                val landDetailsStr = arguments?.getString("landDetails")
                // On first start the records come from the "landDetails" argument. When that
                // argument is the text "null", the empty list from the field initializer stays.
                if (landDetailsStr != "null") landDetails = Gson().fromJson(landDetailsStr, type)
            }
        }
        addNew = view.findViewById(R.id.addNew)
        display()
        addNew.setOnClickListener {
            val intent = Intent(requireContext(), LandDetailActivity::class.java)
            intent.putExtra("farmer", Gson().toJson(farmer))
            startActivity(intent)
        }
        // Farmers and organic admins cannot add land records; every other role sees the add
        // button.
        if (Constants.SELECTED_ROLE == "ROLE_FARMER") {
            addNew.visibility = View.GONE
        } else if (Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN") {
            addNew.visibility = View.GONE
        } else {
            addNew.visibility = View.VISIBLE
        }
        // The same handler type is registered with both the soil health dialog and the detail
        // activity, so changes from either one reach this fragment's list.
        SoilHealthFragment.setOnLandDetailUpdateListener(OnLandDetailUpdate())
        LandDetailActivity.setOnLandDetailUpdateListener(OnLandDetailUpdate())
    }

    /**
     * Removes the record with the same id and appends the given one at the end. For example,
     * editing the first of ids [4, 7, 9] leaves [7, 9, 4]. When no id matches, it only adds.
     */
    fun updateObject(selectedLandDetail: LandDetail) {
        val objToRemove = landDetails.find { it.id == selectedLandDetail.id }
        objToRemove?.let {
            landDetails.remove(it)
        }
        landDetails.add(selectedLandDetail)
    }

    /**
     * Must run after landDetails holds its final instance, because the adapter keeps that
     * reference.
     */
    fun display() {
        val landDetailAdapter = LandDetailAdapter(landDetails, OnLandDetailClickImpl(), activity)
        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = landDetailAdapter
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onViewCreated reads both values back when the fragment is recreated.
        outState.putBoolean("resume", true)
        outState.putString("landDetails", Gson().toJson(landDetails))
    }

    inner class LandDetailAdapter(val landDetails: ArrayList<LandDetail>,
                                  val onLandDetailClick: OnLandDetailClick,
                                  val activity: FragmentActivity?) :
        RecyclerView.Adapter<LandDetailAdapter.SearchPersonViewHolder>() {

        /**
         * Set from the parent in onCreateViewHolder, which runs for a holder before that holder is
         * bound.
         */
        lateinit var context: Context

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandDetailAdapter.SearchPersonViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.listview_row_land_detail, parent, false)
            context = parent.context
            return SearchPersonViewHolder(view)
        }

        override fun getItemCount(): Int {
            return landDetails.size
        }

        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            holder.bind(landDetails[position], context)
            holder.itemView.setOnClickListener {

            }
            // Each bind wires the three row buttons to the record at the bound position.
            val call: View = holder.itemView.findViewById(R.id.call)
            val soilHealth: View = holder.itemView.findViewById(R.id.soilHealth)
            val delete: View = holder.itemView.findViewById(R.id.delete)
            call.setOnClickListener {
                onLandDetailClick.onClick(landDetails[position], activity)
            }
            soilHealth.setOnClickListener {
                val soilHealthFragment = SoilHealthFragment()
                val bundle = Bundle()
                bundle.putString("landDetail", Gson().toJson(landDetails[position]))
                soilHealthFragment.arguments = bundle
                // The dialog is hosted by this fragment's child fragment manager and gets the
                // record as JSON under "landDetail".
                soilHealthFragment.show(childFragmentManager, "")
            }
            delete.setOnClickListener {
                deleteLandDetail(landDetails[position])
            }
        }

        inner class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val totalArea: TextView = view.findViewById(R.id.totalArea)
            private val parchaNo: TextView = view.findViewById(R.id.parchaNo)
            private val soilPh: TextView = view.findViewById(R.id.soilPh)

            fun bind(landDetail: LandDetail, context: Context) {
                parchaNo.text = landDetail.parchaNo
                // Shows the acreage with a unit, so 2.5 becomes "2.5 acres".
                totalArea.text = "${landDetail.totalLandInAcre} acres"
                // Stays blank when the record has no soil health data.
                soilPh.text = landDetail.soilHealth?.ph
            }
        }
    }

    interface OnLandDetailClick {
        fun onClick(landDetail: LandDetail, activity: FragmentActivity?)
    }

    /**
     * Starts the detail activity with both the farmer and the tapped record as JSON extras, while
     * the add button sends only the farmer.
     */
    inner class OnLandDetailClickImpl : OnLandDetailClick {
        override fun onClick(landDetail: LandDetail, activity: FragmentActivity?) {
            val intent = Intent(requireContext(), LandDetailActivity::class.java)
            val gson = Gson()
            intent.putExtra("farmer", gson.toJson(farmer))
            intent.putExtra("landDetail", gson.toJson(landDetail))
            startActivity(intent)
        }
    }

    inner class OnLandDetailUpdate : LandDetailActivity.OnLandDetailUpdateListener {
        /**
         * isEdit chooses between replacing by id and appending. In both cases the whole list is
         * redrawn.
         */
        override fun onUpdate(landDetail: LandDetail, isEdit: Boolean) {
            if (isEdit) {
                updateObject(landDetail)
            } else {
                landDetails.add(landDetail)
            }
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    // Asks for confirmation before deleting the land record on the server
    fun deleteLandDetail(landDetail: LandDetail) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage("Are you sure you want to delete this land record?")

        // Add buttons to the dialog
        builder.setPositiveButton("Yes") { dialog, which ->
            deleteLandRecordFromServer(landDetail)
        }
        builder.setNegativeButton("No") { dialog, which ->
        }
        // Show the confirmation dialog
        builder.show()
    }

    /**
     * Shows a blocking progress dialog while the request runs. The dialog is dismissed on success,
     * on an error status and on a network failure.
     */
    private fun deleteLandRecordFromServer(landDetail: LandDetail) {
        val progressAlertDialog = ProgressAlertDialog().getCustom(requireContext(), "Deleting...")
        progressAlertDialog.show()

        val networkApi = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        val call: Call<ResponseBody> = networkApi.deleteLandDetail(landDetail.id)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Removes the same instance that was bound to the row, so it is found whether
                // LandDetail compares by value or by identity. An error status keeps the row.
                if (response.isSuccessful) {
                    landDetails.remove(landDetail)
                    recyclerView.adapter?.notifyDataSetChanged()
                }
                progressAlertDialog.dismiss()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Handle failure or network error
                progressAlertDialog.dismiss()
                // After a network failure the record stays in the list.
                progressBar.visibility = View.GONE
            }
        })
    }
}
