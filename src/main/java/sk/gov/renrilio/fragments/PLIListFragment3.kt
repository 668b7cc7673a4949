/*
 * Lists a farmer's crop details as PLI rows and opens dialogs for the chosen entry. The fragment
 * reads the list from its arguments as JSON or, in offline mode, from the shared OfflineFarmer
 * object. It hands that same ArrayList to an inner RecyclerView adapter. Each row shows crop,
 * quantity, amount and a status label naming the acting user; taps open an employee dialog, a
 * profile activity or a PliDetail2Fragment dialog. That dialog reports edits back through a
 * listener registered on PliDetail2Fragment, which swaps the edited entry into the shared list and
 * redraws the rows.
 */
package sk.gov.renrilio.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.entities.CropDetail
import sk.gov.renrilio.entities.PLI
import sk.gov.renrilio.entities.User
import sk.gov.renrilio.entities.offline.OfflineFarmer

class PLIListFragment3 : Fragment(){
    lateinit var recyclerView: RecyclerView
    var farmerId: Int? = null
    /**
     * The adapter is given this same list object, so replacements made in onUpdate show up in the
     * rows without building a new adapter.
     */
    var cropDetails = arrayListOf<CropDetail>()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pli_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)

        val cropDetailsJson = arguments?.getString("cropDetails")
        // This local value shadows the field and is the one passed to the adapter; Bundle.getInt
        // returns 0 when the key is absent, so it is null only when there are no arguments at all.
        val farmerId = arguments?.getInt("farmerId")
        val plis = arrayListOf<CropDetail>()
        if (Constants.OFFLINE_MODE){
            if (OfflineFarmer.offlineFarmer.plis != null){
                // The offline list is used as it is, without the filter that keeps only entries
                // with a PLI.
                cropDetails = OfflineFarmer.offlineFarmer.cropDetails
            }
        }else{
            if (cropDetailsJson != null){
                val myType = object : TypeToken<ArrayList<CropDetail>>() {}.getType()
                val list = Gson().fromJson<ArrayList<CropDetail>>(cropDetailsJson, myType)
                // list and cropDetails are the same object, so the clear and refill below also
                // filter cropDetails; for example, three parsed entries of which one has a PLI
                // leave cropDetails with size 1.
                cropDetails = list
                // Keep only the entries that carry a PLI
                for (cropDetail in list){
                    if (cropDetail.pli != null){
                        plis.add(cropDetail)
                    }
                }
                list.clear()
                list.addAll(plis)
            }
        }
        if (cropDetails!= null){
            val activity = activity
            // The adapter is built only while the fragment is attached to an activity; otherwise
            // the RecyclerView gets no adapter and shows no rows.
            val pliListAdapter = if (activity != null) PLIListAdapter(cropDetails,activity , OnPliClickImpl(), farmerId) else null
            val linearLayoutManager = LinearLayoutManager(activity)
            recyclerView.layoutManager = linearLayoutManager
            recyclerView.adapter = pliListAdapter
            // The listener is registered through the PliDetail2Fragment type rather than through a
            // dialog instance, so it is in place before any dialog opens.
            PliDetail2Fragment.setOnPliUpdateListener(object : PliDetail2Fragment.OnPliUpdateListener {
                override fun onUpdate(cropDetail: CropDetail,isEdit: Boolean) {
                    var prevObject: CropDetail? = null
                    // Entries are matched by PLI id and the last match wins; two entries whose PLI
                    // or id is null also count as equal.
                    for (existingDetail in cropDetails){
                        if (existingDetail.pli?.id == cropDetail.pli?.id){
                            prevObject = existingDetail
                        }
                    }
                    if (prevObject != null){
                        // Removing and then appending moves the edited entry to the end, so
                        // editing the first of three rows makes it the third. When nothing
                        // matches, the incoming entry is not added and only the redraw happens.
                        cropDetails.remove(prevObject)
                        cropDetails.add(cropDetail)
                    }
                    recyclerView.adapter?.notifyDataSetChanged()
                }

            })
        }
    }
    interface OnPliClick {
        fun onClick(pli: PLI, activity: FragmentActivity, farmerId: Int?)
    }
    inner class PLIListAdapter(
        val cropDetails: List<CropDetail>,
        val activity: FragmentActivity,
        val onPliClick: OnPliClick,
        val farmerId: Int?
    ) : RecyclerView.Adapter<PLIListAdapter.SearchPersonViewHolder>() {
        /**
         * Set in onCreateViewHolder, which RecyclerView runs before any onBindViewHolder, so bind
         * never reads it unset.
         */
        lateinit var context: Context

        inner class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val crop: TextView = view.findViewById(R.id.crop)
            private val qty: TextView = view.findViewById(R.id.qty)
            private val amount: TextView = view.findViewById(R.id.amount)
            private val status: TextView = view.findViewById(R.id.status)
            private val user: TextView = view.findViewById(R.id.user)

            fun bind(cropDetail: CropDetail,context: Context) {
                this.crop.text = cropDetail.crop?.name
                this.qty.text = "${cropDetail.pli?.quantity} KG"
                this.amount.text = "Rs ${cropDetail.pli?.amount}"
                // The status label names the updater when there is one. Codes map 1 to Created, 2
                // to Verified, 3 to Approved and 0 to Rejected, and any other code to no label;
                // for example, status 2 shows "Verified By " beside the updater's first name.
                if (cropDetail.pli?.updatedBy != null){
                    this.user.text = cropDetail.pli?.updatedBy!!.firstName
                    if (cropDetail.pli?.status == 2){
                        this.status.text = "Verified By "
                    }else if (cropDetail.pli?.status == 1){
                        this.status.text = "Created By "
                    }
                    else if (cropDetail.pli?.status == 3){
                        this.status.text = "Approved By "
                    }
                    else if (cropDetail.pli?.status == 0){
                        this.status.text = "Rejected By "
                    }
                    else {
                        this.status.text = ""
                    }
                }else{
                    // With no updater, the row always reads as created and names the creator.
                    this.status.text = "Created By "
                    this.user.text = cropDetail.pli?.createdBy?.firstName
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.listview_row_pli, parent, false)
            context = parent.context
            return SearchPersonViewHolder(view)
        }


        override fun getItemCount(): Int {
            return cropDetails.size
        }

        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            holder.bind(cropDetails[position],context)
            // Click handlers capture position at bind time; the notifyDataSetChanged after each
            // update rebinds every row, so they keep pointing at the reordered list.
            holder.itemView.setOnClickListener {
                val fragment = SingleEmployeeFragment()
                val bundle = Bundle()
                val pli = cropDetails[position].pli
                // The employee id comes from the updater first and from the creator otherwise;
                // when neither is set, the dialog gets an empty bundle.
                if (pli?.updatedBy != null) pli?.updatedBy?.let { bundle.putInt("employeeId", it.id) }
                else pli?.createdBy?.let { bundle.putInt("employeeId", it.id) }
                fragment.arguments = bundle
                fragment.show(requireActivity().supportFragmentManager, "")
            }
            holder.itemView.findViewById<TextView>(R.id.user).setOnClickListener {
                val pli = cropDetails[position].pli
                if (pli?.updatedBy != null){
                    val intent = Intent(context, ViewEmployeeProfileActivity::class.java)
                    intent.putExtra("uid",pli?.updatedBy?.id)
                    // startActivity belongs to the enclosing fragment, which this inner adapter
                    // can reach.
                    startActivity(intent)
                }else  if (pli?.createdBy != null){
                    val intent = Intent(context, ViewEmployeeProfileActivity::class.java)
                    intent.putExtra("uid",pli?.createdBy?.id)
                    startActivity(intent)
                }
            }

            val call = holder.itemView.findViewById<View>(R.id.call)
            val call2 = holder.itemView.findViewById<View>(R.id.call2)
            // Both call views open the same PLI popup for the row.
            call2.setOnClickListener {
                showPopup(cropDetails[position])
            }
            call.setOnClickListener {
                showPopup(cropDetails[position])
            }

        }

         fun showPopup(cropDetail: CropDetail){
             if (onPliClick != null){
                 val fragment = PliDetail2Fragment()
                 val bundle = Bundle()
                 bundle.putString("cropDetail", Gson().toJson(cropDetail))
                 bundle.putString("pli", Gson().toJson(cropDetail.pli))
                 // PliDetail2Fragment writes this farmerId into the PIS it saves.
                 farmerId?.let { bundle.putInt("farmerId", it) }
                 fragment.arguments = bundle
                 // The child fragment manager makes the dialog a child of this fragment.
                 fragment.show(childFragmentManager, "")
             }
        }
    }
    /**
     * Opens a PliDetailFragment on the activity's fragment manager, passing the PLI as JSON and
     * the farmer id only when it is non-null.
     */
    class OnPliClickImpl : OnPliClick {
        override fun onClick(pli: PLI, activity: FragmentActivity,farmerId: Int?) {
            val fragment = PliDetailFragment()
            val bundle = Bundle()
            bundle.putString("pli", Gson().toJson(pli))
            if (farmerId != null) bundle.putInt("farmerId", farmerId)
            fragment.arguments = bundle
            fragment.show(activity.supportFragmentManager,"")
        }
    }
}
