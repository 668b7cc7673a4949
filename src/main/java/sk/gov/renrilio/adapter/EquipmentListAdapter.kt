/*
 * Shows equipment details in a RecyclerView, inflating one row per entry and filling its name,
 * supplier and number texts. onCreateViewHolder stores the parent's context, and onBindViewHolder
 * passes it to bind for every row.
 */
package sk.gov.renrilio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import sk.gov.renrilio.R
import sk.gov.renrilio.entities.EquipmentDetail

class EquipmentListAdapter(private val equipmentDetails: ArrayList<EquipmentDetail>) :
    RecyclerView.Adapter<EquipmentListAdapter.SearchPersonViewHolder>() {

    /**
     * This is assigned only in onCreateViewHolder, which RecyclerView runs before any bind that
     * reads it.
     */
    lateinit var context: Context


    class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val name = view.findViewById(R.id.name) as TextView
        private val purchasedFrom = view.findViewById(R.id.purchasedFrom) as TextView
        private val number = view.findViewById(R.id.number) as TextView

        fun bind(equipmentDetail: EquipmentDetail, context: Context) {
            name.text = equipmentDetail.Equipment.name
            // Both values are shown through toString. If they are nullable, a null appears as the
            // text "null" rather than as an empty view.
            purchasedFrom.text = equipmentDetail.purchasedFrom.toString()
            number.text = equipmentDetail.number.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_equipment_detail, parent, false)
        context = parent.context
        return SearchPersonViewHolder(view)
    }

    override fun getItemCount(): Int {
        return equipmentDetails.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        holder.bind(equipmentDetails[position], context)

        holder.itemView.setOnClickListener {

        }

    }


}
