/*
 * Shows a list of farmers in a RecyclerView, one row per entry of the farmers list.
 * onCreateViewHolder inflates a row and stores the parent's context, which onBindViewHolder passes
 * to the holder's bind. The holder fills in the name, phone and address text and loads a
 * circle-cropped profile picture with Glide. Tapping a row's call view hands that farmer to the
 * OnCallClick given at construction.
 */
package sk.gov.renrilio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Farmer

class FarmerSearchAdapter(val farmers: ArrayList<Farmer>, var onCallClick: OnCallClick) :
    RecyclerView.Adapter<FarmerSearchAdapter.SearchPersonViewHolder>() {
    /**
     * Assigned in onCreateViewHolder, and RecyclerView creates a holder before it binds it, so
     * bind never reads this field before it is set.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listvew_row_farmer, parent, false)
        context = parent.context
        return SearchPersonViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return farmers.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {

        holder.bind(farmers[position], context)
        holder.itemView.setOnClickListener { view ->
        }

        holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
            onCallClick.onClick(farmers[position])
        }
    }

    class SearchPersonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val address: TextView = itemView.findViewById(R.id.address)
        private val phoneNumber: TextView = itemView.findViewById(R.id.phoneNumber)
        private val face: ImageView = itemView.findViewById(R.id.face)


        fun bind(farmer: Farmer, context: Context) {
            // Joins the first and last name with one space, so "A" and "B" show as "A B".
            name.text = farmer.firstName + " " + farmer.lastName
            phoneNumber.text = farmer.phoneNumber
            address.text = "Assam Lingzey"

            // The image address is a fixed prefix followed by the user's profilePicture value.
            Glide.with(context).load("https://portal.example/uploads/profile-picture/" + farmer.user.profilePicture)
                .circleCrop()
                .into(face)

        }
    }


    interface OnFarmerClick {
        fun onClick(farmer: Farmer)
    }

    interface OnCallClick {
        fun onClick(farmer: Farmer)
    }
}
