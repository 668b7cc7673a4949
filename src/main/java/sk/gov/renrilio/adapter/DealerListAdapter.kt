/*
 * Shows a list of input dealers, one inflated row each, with the dealer's name, address and input
 * category name. The row layout is inflated in onCreateViewHolder, which also stores the parent's
 * context. onBindViewHolder then copies the dealer at that position into the row's three text
 * views. The rows only display data, and the list is read in place, so changes show only after the
 * adapter is notified.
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
import sk.gov.renrilio.entities.InputDealer

class DealerListAdapter(
    private val inputDealers: ArrayList<InputDealer>,
    onCallClick: OnCallClick
) : RecyclerView.Adapter<DealerListAdapter.SearchPersonViewHolder>() {
    /**
     * Assigned in onCreateViewHolder, which runs before the first bind that passes it on.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val personView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_input_dealer, parent, false)

        context = parent.context
        return SearchPersonViewHolder(personView)
    }

    override fun getItemCount(): Int {
        return inputDealers.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        val data = inputDealers[position]

        holder.bind(data, context)
        holder.itemView.setOnClickListener { // click on whole row
        }

    }

    class SearchPersonViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val address: TextView = itemView.findViewById(R.id.address)
        private val inputCategory: TextView = itemView.findViewById(R.id.inputCategory)

        fun bind(inputDealer: InputDealer, context: Context) {
            name.text = inputDealer.name
            address.text = inputDealer.address
            // Reads the name of the dealer's input category object rather than a stored string.
            inputCategory.text = inputDealer.inputCategory.name


        }

    }

    interface OnCallClick {
        fun onClick(inputDealer: InputDealer)
    }
    interface OnCropDetailClick {
        fun onClick(inputDealer: InputDealer)
    }
}
