/*
 * Shows farmers in a RecyclerView with full name, phone number, block, ward and a circular photo.
 * Taps on each row's call button are forwarded to OnCallClick. onCreateViewHolder inflates the row
 * and stores the parent's context, which onBindViewHolder passes to bind so Glide can load the
 * image. Where the photo comes from depends on whether the farmer has a linked user.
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
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.util.ArrayList

import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Farmer

class FarmerListAdapter(val farmers: ArrayList<Farmer>, var onCallClick: OnCallClick) :
    RecyclerView.Adapter<FarmerListAdapter.SearchPersonViewHolder>() {

    lateinit var context: Context

    interface OnCallClick {

        fun onClick(farmer: Farmer)
    }

    interface OnFarmerClick {

        fun onClick(farmer: Farmer)
    }

    class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val name = view.findViewById(R.id.name) as TextView
        private val phoneNumber = view.findViewById(R.id.phoneNumber) as TextView
        private val face = view.findViewById(R.id.face) as ImageView
        private val block = view.findViewById(R.id.block) as TextView
        private val village = view.findViewById(R.id.village) as TextView

        fun bind(farmer: Farmer, context: Context) {
            name.text = farmer.firstName + " " + farmer.lastName
            phoneNumber.text = farmer.phoneNumber
            block.text = farmer.block?.name
            // The row's village view is filled from the ward name.
            village.text = farmer.ward?.name

            // Both image branches below share these options. The image is cropped to a circle, the
            // avatar drawable is shown while loading and on failure, all versions are cached on
            // disk, and the load runs at high priority.
            val options = RequestOptions().centerCrop()
                .circleCrop()
                .placeholder(R.drawable.farmer_avatar)
                .error(R.drawable.farmer_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
            // When a user is linked, the photo is fetched by appending that user's profilePicture
            // name to the fixed upload base path. When there is none, a bundled drawable is loaded
            // through the same options.
            if (farmer.user != null) {

                Glide.with(context)
                    .load(
                        "https://farm-portal.example/uploads/profile-picture/" + farmer.user!!.profilePicture
                    )
                    .apply(options)
                    .into(face)
            } else {
                Glide.with(context)
                    .load(R.drawable.farmer)
                    .apply(options)
                    .into(face)
            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listvew_row_farmer, parent, false)
        context = parent.context
        return SearchPersonViewHolder(view)
    }

    override fun getItemCount(): Int {
        return farmers.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        holder.bind(farmers[position], context)

        holder.itemView.setOnClickListener {

        }
        holder.itemView.findViewById<View>(R.id.call).setOnClickListener {

            onCallClick.onClick(farmers[position])
        }

    }


}
