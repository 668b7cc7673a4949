/*
 * Shows a farmer's PLI records in a RecyclerView and opens PliDetailFragment dialogs to add or
 * edit them. In offline mode the list is the same ArrayList object held by
 * OfflineFarmer.offlineFarmer, so changes made here also appear there. Otherwise the list is
 * parsed from the "plis" JSON argument. Saved PLIs come back through the listener registered on
 * PliDetailFragment: new ones are appended, and edited ones replace their match through
 * updateObject. openedPli lets a PLI with no id find the row it was opened from.
 */
package sk.gov.renrilio.fragments

import android.content.Context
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

import java.util.ArrayList

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.PLI
import sk.gov.renrilio.entities.offline.OfflineFarmer

class PLIListFragment: Fragment() {

    lateinit var recyclerView: RecyclerView
    lateinit var addNew: View
    var farmerId: Int? = null
    /**
     * The adapter holds this same object and the update listener changes it in place, so it must
     * not be reassigned after the adapter is built.
     */
    var plis: ArrayList<PLI> = ArrayList()
    /** The PLI last opened; an edited PLI without an id (added offline) replaces this one. */
    private var openedPli: PLI? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pli_list, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        addNew = view.findViewById(R.id.addNew)
        var plisString: String? = arguments?.getString("plis")
        // getInt yields 0 when the key is absent and null only when there are no arguments; the
        // adapter and add button use this local, not the farmerId property.
        val farmerId: Int? = arguments?.getInt("farmerId")
        if (Constants.OFFLINE_MODE) {
            if (OfflineFarmer.offlineFarmer.plis != null) {
                // Shares the reference, so additions and replacements here change the offline
                // farmer's list too.
                plis = OfflineFarmer.offlineFarmer.plis!!
            } else {
                // Hands the empty list to OfflineFarmer so both refer to one object from now on.
                OfflineFarmer.offlineFarmer.plis = plis
            }
        } else if (plisString != null) {
            val listType = object : TypeToken<ArrayList<PLI>>() {}.type
            plis = Gson().fromJson(plisString, listType)
        }

        if (plis != null) {
            // Stays null if the fragment has no activity, leaving the list without an adapter.
            val adapter: PLIListAdapter? = activity?.let {
                PLIListAdapter(plis, it, OnPliClickImpl(), farmerId)
            }
            val layoutManager = LinearLayoutManager(activity)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            // notifyDataSetChanged redraws every row, because a replacement moves the PLI to the
            // end rather than keeping its position.
            PliDetailFragment.setOnPliUpdateListener(object : PliDetailFragment.OnPliUpdateListener {
                override fun onUpdate(pli: PLI, isEdit: Boolean) {
                    if (!isEdit) {
                        plis.add(pli)
                    } else {
                        updateObject(pli)
                    }
                    (recyclerView.adapter)?.notifyDataSetChanged()
                }
            })
        }
        // Opens an empty detail dialog carrying only farmerId, shown in the child fragment
        // manager.
        addNew.setOnClickListener(View.OnClickListener {
            val fragment = PliDetailFragment()
            val args = Bundle()
            fragment.arguments = args
            if (farmerId != null) {
                args.putInt("farmerId", farmerId!!)
            }
            fragment.show(childFragmentManager, "")
        })
        // The four listed roles keep the add button as the layout defines it; any other role hides
        // it.
        if (Constants.SELECTED_ROLE == "ROLE_DATA_ENTRY" || Constants.SELECTED_ROLE == "ROLE_FIELD_OFFICER" || Constants.SELECTED_ROLE == "ROLE_BLOCK_OFFICER" || Constants.SELECTED_ROLE == "ROLE_DISTRICT_ADMIN") {
            if (addNew.visibility == View.GONE || addNew.visibility == View.INVISIBLE) {
            }
        } else {
            addNew.visibility = View.GONE
        }
    }

    inner class PLIListAdapter(val plis: List<PLI>, val activity: FragmentActivity, val onPliClick: OnPliClick, val farmerId: Int?) :
        RecyclerView.Adapter<PLIListAdapter.SearchPersonViewHolder>() {
        lateinit var context: Context

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.listview_row_pli, parent, false)

            // Stored from the latest holder's parent and passed to bind.
            context = parent.context

            return SearchPersonViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return plis.size
        }

        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            holder.bind(plis[position], context)
            // Opens the employee who last updated the PLI, or the creator if there was no update;
            // with neither, employeeId is left out.
            holder.itemView.setOnClickListener {
                val fragment = SingleEmployeeFragment()
                val args = Bundle()
                if (plis[position].updatedBy != null) {
                    args.putInt("employeeId", plis[position].updatedBy!!.id)
                } else {
                    plis[position].createdBy?.let { args.putInt("employeeId", it.id) }
                }
                fragment.arguments = args
                fragment.show(requireActivity().supportFragmentManager, "")
            }
            val call: View = holder.itemView.findViewById(R.id.call)
            val user: TextView = holder.itemView.findViewById(R.id.user)
            user.setOnClickListener { v: View? -> }
            // Records the tapped PLI before opening it, so a later edit of an id-less entry can be
            // matched by identity.
            call.setOnClickListener { v: View? ->
                openedPli = plis[position]
                onPliClick.onClick(plis[position], activity, farmerId)
            }
        }

       inner class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(
            view
        ) {
            private val crop: TextView = view.findViewById(R.id.crop)
            private val qty: TextView = view.findViewById(R.id.qty)
            private val amount: TextView = view.findViewById(R.id.amount)
            private val status: TextView = view.findViewById(R.id.status)
            private val user: TextView = view.findViewById(R.id.user)
            /**
             * For example, quantity 50 and amount 1200 give "50 KG" and "Rs 1200". With updatedBy
             * set, status 2 shows "Verified By " and status 3 shows "Approved By ", and any other
             * status leaves the text unchanged.
             */
            fun bind(pli: PLI, context: Context) {
                qty.text = StringBuilder().append(pli.quantity).append(" KG").toString()
                amount.text = "Rs ${pli.amount}"
                if (pli.updatedBy != null) {
                    user.text = pli.updatedBy!!.firstName
                    if (pli.status != null && pli.status == 2) {
                        status.text = "Verified By "
                    } else if (pli.status != null && pli.status == 3) {
                        status.text = "Approved By "
                    }
                } else {
                    status.text = "Created By "
                    if (pli.createdBy != null) {
                        user.text = pli.createdBy!!.firstName
                    }
                }
            }
        }
    }

    fun updateObject(selectedPli: PLI) {
        // Matches an entry with the same non-null id, or, when both ids are null, only the exact
        // object in openedPli. For example, an edited PLI with id 7 replaces the entry with id 7.
        // With no match, the PLI is simply appended.
        val matchingPli = plis.firstOrNull { it.id == selectedPli.id && (it.id != null || it === openedPli) }
        if (matchingPli != null) {
            plis.remove(matchingPli)
        }
        plis.add(selectedPli)
    }

    /**
     * Serializes the PLI to JSON under "pli" and shows the detail dialog in the activity's
     * fragment manager rather than this fragment's.
     */
    class OnPliClickImpl: OnPliClick{
        override fun onClick(pli: PLI, activity: FragmentActivity, farmerId: Int?) {
            val fragment = PliDetailFragment()
            val args = Bundle()
            args.putString("pli", Gson().toJson(pli))
            if (farmerId != null) {
                args.putInt("farmerId", farmerId)
            }
            fragment.arguments = args
            fragment.show(activity.supportFragmentManager, "")
        }
    }

    /**
     * Called when a row's call view is tapped, with the adapter's activity and farmerId.
     */
    interface OnPliClick{
        fun onClick(pli: PLI, activity: FragmentActivity, farmerId: Int?)
    }
}
