/*
 * Shows family members in a RecyclerView with their name, relation and age. A tap on a whole row
 * is reported to the OnCallClick callback with that row's entry. The context captured in
 * onCreateViewHolder is handed to bind on every bind.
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
import sk.gov.renrilio.entities.FamilyDetail
import sk.gov.renrilio.util.DatetimeUtil

class FamilyListAdapter(
    private val familyDetails: ArrayList<FamilyDetail>,
    var onCallClick: OnCallClick
) :
    RecyclerView.Adapter<FamilyListAdapter.SearchPersonViewHolder>() {

    lateinit var context: Context

    interface OnCallClick {

        fun onClick(familyDetail: FamilyDetail)
    }

    interface OnCropDetailClick {

        fun onClick(familyDetail: FamilyDetail)
    }

    class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val name = view.findViewById(R.id.name) as TextView
        private val relation = view.findViewById(R.id.relation) as TextView
        private val age = view.findViewById(R.id.age) as TextView

        fun bind(familyDetail: FamilyDetail, context: Context) {
            name.text = familyDetail.name
            // When there is no relation, the text is set to null, which a TextView shows as empty.
            relation.text = familyDetail.relation?.name
            // The age comes from DatetimeUtil.calculateAge on the date of birth, with " years"
            // appended. For example, a result of 34 is shown as "34 years".
            age.text = DatetimeUtil.calculateAge(familyDetail.dateOfBirth).toString() + " years"
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_family_detail, parent, false)
        context = parent.context
        return SearchPersonViewHolder(view)
    }

    override fun getItemCount(): Int {
        return familyDetails.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        holder.bind(familyDetails[position], context)

        holder.itemView.setOnClickListener {
            if (onCallClick != null) {
                // The position is captured when the row is bound. The callback receives the entry
                // found at that index when the row is tapped.
                onCallClick.onClick(familyDetails[position])
            }

        }

    }


}
