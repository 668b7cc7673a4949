/*
 * Displays insurance policies in a RecyclerView, one row per InsuranceDetail, showing the holder's
 * name, the monthly premium and the policy number. onCreateViewHolder inflates the row layout and
 * saves the parent context for bind. Each row's call view forwards its InsuranceDetail to the
 * OnCallClick passed to the constructor.
 */
package sk.gov.renrilio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import sk.gov.renrilio.R
import sk.gov.renrilio.entities.InsuranceDetail

class InsuranceListAdapter(
    private val insuranceDetails: ArrayList<InsuranceDetail>,
    var onCallClick: OnCallClick
) :
    RecyclerView.Adapter<InsuranceListAdapter.SearchPersonViewHolder>() {
    /**
     * Assigned in onCreateViewHolder, which RecyclerView always runs before it binds a holder it
     * created.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_insurance, parent, false)
        context = parent.context
        return SearchPersonViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return insuranceDetails.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {

        holder.bind(insuranceDetails[position], context)

        holder.itemView.setOnClickListener { view ->

        }
        holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
            // The call view is looked up again on each bind and its listener is replaced, so a
            // recycled row reports the entry it was most recently bound to.
            onCallClick.onClick(insuranceDetails[position])
        }
    }

    class SearchPersonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val policyHolderName: TextView = itemView.findViewById(R.id.policyHolderName)
        private val monthlyPremium: TextView = itemView.findViewById(R.id.monthlyPremium)
        private val policyNo: TextView = itemView.findViewById(R.id.policyNo)


        fun bind(insuranceDetail: InsuranceDetail, context: Context) {
            policyHolderName.text = insuranceDetail.policyHolderName
            // Prefixes the premium with "Rs ", so a premium of 500 shows as "Rs 500".
            monthlyPremium.text = "Rs " + insuranceDetail.monthlyPremium
            policyNo.text = insuranceDetail.policyNo

        }
    }


    interface OnCropDetailClick {
        fun onClick(insuranceDetail: InsuranceDetail)
    }

    interface OnCallClick {
        fun onClick(insuranceDetail: InsuranceDetail)
    }

}
