/*
 * Shows a dialog that loads grower groups from the API and, when a row's call view is tapped,
 * requests organic certification for the farmer from the arguments and the chosen group.
 * onViewCreated finds the views, reads farmerId and starts fetchGrowersGroup. That call fills the
 * list once a non-empty response arrives. Row taps go through onGrowerGroupClick to
 * certifyOrganic, and its outcome is passed as a Boolean to the listener kept in the companion
 * object. The progress bar is shown while each request is in flight and hidden in every callback.
 */
package sk.gov.renrilio.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.GrowerGroup
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class OrganicCertificationFragment : DialogFragment() {
    lateinit var recyclerView: RecyclerView
    var farmerId: Int? = null
    lateinit var onCallClick: OrganicCertificationAdapter.OnCallClick
    lateinit var progressBar: ProgressBar



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_organic_certification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        progressBar = view.findViewById(R.id.progressBar)



        // Bundle.getInt returns 0 when the key is absent, so farmerId is null only when there are
        // no arguments at all; for example, arguments without "farmerId" give 0.
        farmerId = arguments?.getInt("farmerId")

        // This must come after the views are found, because fetchGrowersGroup and its callbacks
        // use progressBar and recyclerView.
        fetchGrowersGroup()

    }



    fun fetchGrowersGroup() {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
        // Only exceptions thrown while the call is built and enqueued are caught here; the
        // callbacks run later, outside this try.
        try {
            val resultResponse = apiService.fetchGrowsersGroup()
            resultResponse.enqueue(object : Callback<ArrayList<GrowerGroup>> {
                // On a transport failure the progress bar is hidden and nothing else happens: no
                // toast and no list.
                override fun onFailure(call: Call<ArrayList<GrowerGroup>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                }

                override fun onResponse(call: Call<ArrayList<GrowerGroup>>, response: Response<ArrayList<GrowerGroup>>) {
                    progressBar.visibility = View.GONE
                    val growersGroup = response.body()
                    // An error status leaves the body null, so both that case and an empty list
                    // show the toast and leave the list unset.
                    if (growersGroup != null && growersGroup.size > 0) {
                        // Row taps go to onGrowerGroupClick and start certification for the chosen group.
                        val growerGroupAdapter = OrganicCertificationAdapter(growersGroup, onGrowerGroupClick)
                        val layoutManager = LinearLayoutManager(activity)
                        recyclerView.layoutManager = layoutManager
                        recyclerView.adapter = growerGroupAdapter
                    }else{
                        Toast.makeText(activity, "Unable to fetch Grower Group", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The property is initialized when the fragment is constructed, so it is ready before any
     * fetch callback passes it to the adapter.
     */
    var onGrowerGroupClick = object : OrganicCertificationAdapter.OnCallClick {
        override fun onClick(growerGroup: GrowerGroup) {
            certifyOrganic(growerGroup.id)
        }
    }

    fun certifyOrganic(growerGroupId: Int) {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
        // farmerId is passed as it is, so it may be null when the fragment had no arguments.
        val resultResponse = apiService.certifyOrganic(farmerId, growerGroupId)
        resultResponse.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                // listener is a lateinit companion field, so setOnOrganicCertifiedListener must
                // have been called first; if it was not, reading it throws instead of skipping
                // this branch.
                if (listener != null) {
                    listener.onCertified(false)
                }

            }

            // Retrofit calls this for any HTTP reply, whatever its status; only transport errors
            // reach onFailure. An error status ends as onFailure does.
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                progressBar.visibility = View.GONE
                if (!response.isSuccessful) {
                    if (listener != null) {
                        listener.onCertified(false)
                    }
                    return
                }
                // On success a toast is shown and the dialog is dismissed before true is reported
                // to the listener.
                Toast.makeText(activity, "Farmer certified Successfully", Toast.LENGTH_SHORT).show()
                dismiss()
                if (listener != null) {
                    listener.onCertified(true)
                }

            }
        })
    }

    fun setOnGrowerGroupClickListener(onCallClic: OrganicCertificationAdapter.OnCallClick) {
        onCallClick = onCallClic
    }

    interface OnOrganicCertifiedListener {
        fun onCertified(status: Boolean)
    }

    /**
     * onCallClick is fixed per adapter; in fetchGrowersGroup it is the fragment's
     * onGrowerGroupClick.
     */
    class OrganicCertificationAdapter(val growerGroups: ArrayList<GrowerGroup>, var onCallClick:OnCallClick) : RecyclerView.Adapter<OrganicCertificationAdapter.SearchPersonViewHolder>() {
        lateinit var context: Context

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.test, parent, false)
            // Set before the first bind, because RecyclerView creates a holder before it binds it.
            context = parent.context
            return SearchPersonViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return growerGroups.size
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            val growerGroup = growerGroups[position]
            holder.bind(growerGroup, context)
            holder.itemView.setOnClickListener {

            }

            val callBtn =   holder.itemView.findViewById<View>(R.id.call)
            callBtn.setOnClickListener {
                // Like the officers list, this tap handler uses the position given at bind time.
                onCallClick.onClick(growerGroups[position])
            }
        }

        class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val cropName = view.findViewById<View>(R.id.cropName) as TextView
            private val groupName = view.findViewById<View>(R.id.groupName) as TextView
            private val district = view.findViewById<View>(R.id.district) as TextView

            @SuppressLint("SetTextI18n")
            fun bind(growerGroup: GrowerGroup, context: Context) {
                cropName.text = growerGroup.crop.name
                groupName.text = growerGroup.groupName
                district.text = growerGroup.district.name
            }
        }

        interface OnCallClick {
            fun onClick(growerGroup: GrowerGroup)
        }
    }

    companion object {
        /**
         * Being in the companion object, a single listener is shared by every instance; the last
         * one set wins, and it outlives any one dialog.
         */
        lateinit var listener: OnOrganicCertifiedListener
        fun setOnOrganicCertifiedListener(onOrganicCertifiedListener: OnOrganicCertifiedListener) {
            listener = onOrganicCertifiedListener

        }

    }
}
