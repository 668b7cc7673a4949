/*
 * Shows a list of benefit records, one inflated row each, and passes the record behind a row's
 * call button to the OnCallClick callback given at construction. The row layout is inflated in
 * onCreateViewHolder, which also stores the parent's context for later binds; onBindViewHolder
 * then fills the row through the view holder and wires the call button. The list is read in place,
 * so a change to benefitDetails only shows once the adapter is notified.
 */
package sk.gov.renrilio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.BenefitDetail
import sk.gov.renrilio.util.DatetimeUtil

class BenefitListAdapter(
    val benefitDetails: ArrayList<BenefitDetail>,
    var onCallClick: OnCallClick,
) : RecyclerView.Adapter<BenefitListAdapter.SearchPersonViewHolder>() {
    /**
     * Set in onCreateViewHolder, which RecyclerView runs before any bind, so it is initialized by
     * the time onBindViewHolder reads it.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val personView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_benefit, parent, false)

        this.context = parent.context
        return SearchPersonViewHolder(personView)
    }

    override fun getItemCount(): Int {
        return benefitDetails.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        val data = benefitDetails[position]

        holder.bind(data, context)
        holder.itemView.setOnClickListener { // click on whole row
        }

        // The click looks up the list by the position captured at bind time, so the record passed
        // to onCallClick is the one at that index when the button is pressed.
        holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
            onCallClick.onClick(benefitDetails[position])
        }



    }

    class SearchPersonViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.benefitName)
        private val qty: TextView = itemView.findViewById(R.id.qty)
        private val date: TextView = itemView.findViewById(R.id.date)

        fun bind(benefitDetail: BenefitDetail, context: Context) {
            name.text = benefitDetail.benefit?.name
            // A missing quantity blanks the field so a recycled row does not keep the previous
            // record's quantity.
            if (benefitDetail.quantity != null) {
                qty.text = benefitDetail.quantity.toString()
            } else {
                qty.text = ""
            }
            // In offline mode the stored date string is shown unchanged; otherwise
            // DatetimeUtil.getPrettyDate formats it.
            if (Constants.OFFLINE_MODE)
                date.text = benefitDetail.date
            else
                date.text = DatetimeUtil.getPrettyDate(benefitDetail.date)


        }

    }

    interface OnCallClick {
        fun onClick(benefitDetail: BenefitDetail)
    }
    interface OnCropDetailClick {
        fun onClick(benefitDetail: BenefitDetail)
    }
}
