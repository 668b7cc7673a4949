/*
 * Shows a list of employees in a RecyclerView, with one row for each entry of the given list.
 * onCreateViewHolder inflates the row layout and stores the parent's context. onBindViewHolder
 * passes that context to the holder's bind, which fills the name, phone and designation texts and
 * starts a circular image load. The context is available at bind time because RecyclerView creates
 * a holder before it binds one. Each row's call button sends the bound employee to the OnCallClick
 * callback.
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
import sk.gov.renrilio.entities.Employee

class EmployeeListAdapter(val employees: ArrayList<Employee>, var onCallClick: OnCallClick) :
    RecyclerView.Adapter<EmployeeListAdapter.SearchPersonViewHolder>() {

    /**
     * This is assigned only in onCreateViewHolder. Reading it before any holder has been created
     * throws, because it is lateinit.
     */
    lateinit var context: Context

    interface OnCallClick {

        fun onClick(employee: Employee)
    }

    interface OnEmployeeClick {

        fun onClick(employee: Employee)
    }

    class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Each view is looked up once per holder and cast directly. The row layout must therefore
         * contain these ids with these view types, or building the holder fails.
         */
        private val name = view.findViewById(R.id.name) as TextView
        private val phoneNumber = view.findViewById(R.id.phoneNumber) as TextView
        private val designation = view.findViewById(R.id.designation) as TextView
        private val face = view.findViewById(R.id.face) as ImageView

        fun bind(employee: Employee, context: Context) {
            name.text = employee.name
            phoneNumber.text = employee.phoneNumber
            designation.text = employee.designation.name

            val options = RequestOptions().centerCrop()
                .circleCrop()
                .placeholder(R.drawable.employee)
                .error(R.drawable.employee)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
            Glide.with(context)
                .load("www.google.com")
                .apply(options)
                .into(face)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_employee, parent, false)
        context = parent.context
        return SearchPersonViewHolder(view)
    }

    override fun getItemCount(): Int {
        return employees.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        holder.bind(employees[position], context)

        holder.itemView.setOnClickListener {

        }
        // The call button is looked up inside the row on every bind. The lambda captures the
        // position of this bind and reads the list at that index when tapped.
        holder.itemView.findViewById<View>(R.id.call).setOnClickListener {

            onCallClick.onClick(employees[position])
        }

    }


}
