/*
 * Shows a list of crop records with the crop name, seed quantity and sown area. Each row has two
 * tap targets: the call view goes to OnCallClick and the pis text goes to OnPliClick. Both
 * callbacks are given at construction. The row layout is inflated in onCreateViewHolder, which
 * also stores the parent's context. onBindViewHolder fills the row and wires both tap targets
 * using the position captured at bind time.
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
import sk.gov.renrilio.entities.CropDetail

class CropListAdapter (
    val cropDetails: ArrayList<CropDetail>,
    var onCallClick: OnCallClick,
    var onPliClick: OnPliClick,
) : RecyclerView.Adapter<CropListAdapter.SearchPersonViewHolder>() {
    /**
     * Set in onCreateViewHolder before any bind reads it.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val personView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_crop, parent, false)

        this.context = parent.context
        return SearchPersonViewHolder(personView)
    }

    override fun getItemCount(): Int {
        return cropDetails.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        val data = cropDetails[position]

        holder.bind(data, context)
        holder.itemView.setOnClickListener { // click on whole row
        }

        // The handlers look up cropDetails by the bound position, so each passes the record at
        // that index when tapped.
        holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
            onCallClick.onClick(cropDetails[position])
        }

        holder.itemView.findViewById<TextView>(R.id.pis).setOnClickListener {
            onPliClick.onClick(cropDetails[position])
        }

    }

    class SearchPersonViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val cropName: TextView = itemView.findViewById(R.id.cropName)
        private val seedQty: TextView = itemView.findViewById(R.id.seedQty)
        private val areaShown: TextView = itemView.findViewById(R.id.areaShown)

        fun bind(cropDetail: CropDetail, context: Context) {
            cropName.text = cropDetail.crop?.name
            // Units are added as plain text, so a seed quantity of 12 shows as "12 kg" and an area
            // of 3 as "3 hectare".
            seedQty.text = cropDetail.seedQuantityInKg.toString() + " kg"
            areaShown.text = cropDetail.areaShown.toString() + " hectare"


        }

    }

    interface OnCallClick {
        fun onClick(cropDetail: CropDetail)
    }

    interface OnPliClick {
        fun onClick(cropDetail: CropDetail)
    }
    interface OnCropDetailClick {
        fun onClick(cropDetail: CropDetail)
    }
}
