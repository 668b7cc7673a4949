/*
 * Shows a farmer's crop details as a list and keeps that list in step with edits made in dialogs
 * opened from it. In offline mode the list comes from the shared offline record. Otherwise it is
 * read as JSON from the saved state or the arguments, and onSaveInstanceState writes it back with
 * a "resume" flag. A row click opens a crop dialog, the add button opens a new-crop dialog, and
 * the PLI action opens a PLI dialog only for crops with a yield. Each dialog reports back through
 * a listener set on its class, which replaces or appends an entry and refreshes the adapter.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.CropListAdapter
import sk.gov.renrilio.adapter.CropListAdapter.OnCallClick
import sk.gov.renrilio.adapter.CropListAdapter.OnPliClick
import sk.gov.renrilio.entities.CropDetail
import sk.gov.renrilio.entities.PLI
import sk.gov.renrilio.entities.offline.OfflineFarmer

class CropListFragment : Fragment() {


    /**
     * Starts empty and is replaced in onViewCreated. The adapter holds this same list object, so
     * changes made to it show after notifyDataSetChanged.
     */
    var cropDetails: ArrayList<CropDetail> = arrayListOf()
    /** The crop last opened; an edited crop without an id (added offline) replaces this one. */
    private var openedCrop: CropDetail? = null


    var savedInstanceState: Bundle? = null
    lateinit var recyclerView: RecyclerView
    lateinit var addNew:View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_crop_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.savedInstanceState = savedInstanceState;
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        addNew = view.findViewById(R.id.addNew)

        if (Constants.OFFLINE_MODE) {
            // In offline mode the list object is shared with OfflineFarmer, so adds and updates
            // here change that record too. When it is null, the record gets this empty list.
            if (OfflineFarmer.offlineFarmer.cropDetails != null)
                this@CropListFragment.cropDetails = OfflineFarmer.offlineFarmer.cropDetails
            else
                OfflineFarmer.offlineFarmer.cropDetails = this@CropListFragment.cropDetails
        } else {

            // True only when onSaveInstanceState ran for an earlier instance. On first creation it
            // is null, so the JSON in the arguments is used.
            val isReOpen = savedInstanceState?.getBoolean("resume")
            val type = object : TypeToken<ArrayList<CropDetail>>() {}.type
            if (isReOpen != null && isReOpen) {
                this@CropListFragment.cropDetails = Gson().fromJson(
                    savedInstanceState?.getString("cropDetails"),
                    type
                )
            } else {
                this@CropListFragment.cropDetails = Gson().fromJson(
                    this.arguments?.getString("cropDetails"),
                    type
                )
            }
        }


        // Built after the list is chosen, because the adapter keeps the list object it is given;
        // built earlier, it would hold the discarded empty list.
        val adapter =
            CropListAdapter(this@CropListFragment.cropDetails, OnCropDetailClick(), PliClick());

        val layoutManager = LinearLayoutManager(this.activity)
        recyclerView.layoutManager = layoutManager;
        recyclerView.adapter = adapter;


        // The listener is set on both crop dialog classes, not on one dialog. An update replaces
        // the entry by id, otherwise the detail is appended; both change the list, so the whole
        // adapter is refreshed.
        val onCropDetailUpdate = object :
            CropDetail2Fragment.OnCropDetailUpdateListener, CropDetailFragment.OnCropDetailUpdateListener {
            override fun onUpdate(cropDetail: CropDetail, update: Boolean) {
                if (update) {
                    updateObject(cropDetail)
                } else {
                    this@CropListFragment.cropDetails.add(cropDetail)
                }
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
        // Registered on the classes, not on a dialog instance, and before any dialog is shown, so
        // dialogs opened from the add button or a row click report to this object.
        CropDetail2Fragment.setOnCropDetailUpdateListener(onCropDetailUpdate)
        CropDetailFragment.setOnCropDetailUpdateListener(onCropDetailUpdate)


        addNew.setOnClickListener{ v ->
            val cropDetail2 = CropDetail2Fragment();
            val bundle = Bundle()
            // Bundle.getInt returns 0 when the key is absent, so arguments without "farmerId" pass
            // 0 to the dialog.
            if (this@CropListFragment.arguments != null) bundle.putInt(
                "farmerId",
                this@CropListFragment.arguments?.getInt("farmerId") as Int
            )
            cropDetail2.arguments = bundle;
            cropDetail2.show(this@CropListFragment.childFragmentManager, "")
        }

        // Farmers and organic admins see the list without the add button; any other role value
        // shows it.
        if (Constants.SELECTED_ROLE == "ROLE_FARMER" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN") {
            addNew.visibility = View.GONE
        } else {
            addNew.visibility = View.VISIBLE
        }
    }


    // Replaces the first entry with the same id by the given one, moving it to the end of the list.
    fun updateObject(selectedCropDetail: CropDetail) {
        var matchingDetail: CropDetail? = null
        for (cropDetail in this@CropListFragment.cropDetails) {
            // Two entries added offline both have a null id, so an id match alone would pick the
            // first one. For example, editing the second of two such crops matches only when that
            // entry is the very object stored in openedCrop.
            if (cropDetail.id == selectedCropDetail.id && (cropDetail.id != null || cropDetail === openedCrop)) {
                matchingDetail = cropDetail
                break
            }
        }

        // An entry without an id matches only the crop that was opened. When no entry matches,
        // matchingDetail stays null, remove(null) removes nothing, and the given detail is only
        // appended.
        this@CropListFragment.cropDetails.remove(matchingDetail)
        this@CropListFragment.cropDetails.add(selectedCropDetail)
    }

    inner class OnCropDetailClick : OnCallClick {
        override fun onClick(cropDetail: CropDetail) {
            // Recorded before the dialog opens, so updateObject can find this entry even if it has
            // no id.
            openedCrop = cropDetail
            val cropDetailFragment = CropDetailFragment();
            val bundle = Bundle();
            // The dialog gets a JSON copy, so edits there leave the list entry untouched until
            // onUpdate hands a detail back.
            bundle.putString("cropDetail", Gson().toJson(cropDetail))
            if (this@CropListFragment.arguments != null) bundle.putInt(
                "farmerId",
                this@CropListFragment.arguments?.getInt("farmerId") as Int
            )
            cropDetailFragment.arguments = bundle;
            cropDetailFragment.show(this@CropListFragment.childFragmentManager, "")
        }

    }

    /**
     * Ignores the update flag and always goes through updateObject. When nothing matches, the
     * returned detail is appended.
     */
    inner class OnPliUpdate : PliDetail2Fragment.OnPliUpdateListener {
        override fun onUpdate(cropDetail: CropDetail, update: Boolean) {
            updateObject(cropDetail)
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    inner class PliClick : OnPliClick {
        override fun onClick(cropDetail: CropDetail) {
            openedCrop = cropDetail
            // Only crops with a yield get a PLI dialog; otherwise a short toast is shown and
            // nothing opens.
            if (cropDetail.yieldInKg != null) {
                val pliDetail2 = PliDetail2Fragment();
                // A fresh OnPliUpdate is registered on every click, before the dialog is shown.
                PliDetail2Fragment.setOnPliUpdateListener(OnPliUpdate());
                val bundle = Bundle();
                // A crop without a PLI gets a blank one that carries only the crop's farmerId.
                val pli = cropDetail.pli ?: PLI(
                    null, null, null, null, null, null, null, cropDetail.farmerId, null, null, null,
                    null, null, null, null
                )
                if (cropDetail.farmerId != null) bundle.putInt("farmerId", cropDetail.farmerId!!);
                bundle.putString("pli", Gson().toJson(pli));
                bundle.putString("cropDetail", Gson().toJson(cropDetail))
                // When arguments exist, this overwrites the farmerId put from the crop above, so
                // the fragment's value wins. For example, crop farmerId 7 with argument farmerId 3
                // sends 3.
                if (this@CropListFragment.arguments != null) bundle.putInt(
                    "farmerId",
                    this@CropListFragment.arguments?.getInt("farmerId") as Int
                )
                pliDetail2.arguments = bundle;
                pliDetail2.show(this@CropListFragment.childFragmentManager, "")
            } else {
                Toast.makeText(
                    this@CropListFragment.requireActivity(),
                    "The crop is not harvested yet!!", Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag makes onViewCreated read "cropDetails" from this bundle instead of the
        // arguments; in offline mode neither is read.
        outState.putBoolean("resume", true)
        outState.putString("cropDetails", Gson().toJson(this@CropListFragment.cropDetails))
    }

}
