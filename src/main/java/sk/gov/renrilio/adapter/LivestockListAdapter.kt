/*
 * Displays livestock records in a RecyclerView, one row per LivestockDetail, showing the animal
 * name, the count and the breed. onCreateViewHolder inflates the row and keeps the parent context.
 * onBindViewHolder fills in the row and wires its call view to the OnCallClick given at
 * construction.
 */
package sk.gov.renrilio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import sk.gov.renrilio.R
import sk.gov.renrilio.entities.LivestockDetail

class LivestockListAdapter(
    val livestockDetails: ArrayList<LivestockDetail>,
    var onCallClick: OnCallClick
) :
    RecyclerView.Adapter<LivestockListAdapter.LivestockListViewHolder>() {
    /**
     * Initialized in onCreateViewHolder before any bind reads it.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LivestockListViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_livestock, parent, false)
        context = parent.context
        return LivestockListViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return livestockDetails.size
    }

    override fun onBindViewHolder(holder: LivestockListViewHolder, position: Int) {

        holder.bind(livestockDetails[position], context)

        holder.itemView.setOnClickListener { view ->

        }
        holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
            // Passes the whole LivestockDetail at this position, not just one of its fields.
            onCallClick.onClick(livestockDetails[position])
        }
    }

    class LivestockListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.livestockName)
        private val number: TextView = itemView.findViewById(R.id.count)
        private val breed: TextView = itemView.findViewById(R.id.breed)


        fun bind(livestockDetail: LivestockDetail, context: Context) {
            // When livestock is null this sets null text, which a TextView shows as empty.
            name.text = livestockDetail.livestock?.name
            // The count is shown as plain digits, so 12 becomes "12".
            number.text = livestockDetail.number.toString()
            breed.text = livestockDetail.breed


        }
    }


    interface OnCallClick {
        fun onClick(livestockDetail: LivestockDetail)
    }

}
