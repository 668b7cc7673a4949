/*
 * Binds a list of Employee objects into RecyclerView rows showing name, phone number, designation
 * name and a circular photo loaded with Glide. Rows are inflated from listview_row_employee, and
 * each holder finds its views once, when it is created. The caller supplies an OnCallClick, which
 * receives the row's employee when its call view is tapped; the adapter itself does nothing more
 * with the call.
 */
package sk.gov.renrilio.activities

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
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Employee

class EmployeeListAdapter(
    val employees: ArrayList<Employee>,
    var onCallClick: OnCallClick
) :
    RecyclerView.Adapter<EmployeeListAdapter.SearchPersonViewHolder>() {

    /**
     * Taken from the parent in onCreateViewHolder, which always runs before any bind, and passed
     * to bind for Glide.
     */
    lateinit var context: Context

    interface OnEmployeeClick {
        fun onClick(employee: Employee)
    }

    interface OnCallClick {
        fun onClick(employee: Employee)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        val listItem: View = layoutInflater.inflate(R.layout.listview_row_employee, parent, false)
        context = parent.context
        return SearchPersonViewHolder(listItem)
    }

    override fun getItemCount(): Int {
        return employees.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        // Position indexes employees directly, so the list must match the size that getItemCount
        // reported.
        val employee: Employee = employees[position]
        holder.bind(employee, context)

        holder.itemView.setOnClickListener {
        }

        // The call view is looked up from the row on each bind, and its listener is replaced each
        // time.
        holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
            onCallClick.onClick(employees[position])
        }
    }

    class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView
        private val face: ImageView
        private val phoneNumber: TextView
        private val designation: TextView

        fun bind(employee: Employee, context: Context) {
            name.text = employee.name
            phoneNumber.text = employee.phoneNumber
            designation.text = employee.designation.name

            // Placeholder and error both use the employee drawable, so a row shows it while
            // loading and if loading fails. The image is cropped to a circle and cached on disk.
            val options = RequestOptions()
                .centerCrop()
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

        init {
            name = view.findViewById(R.id.name)
            face = view.findViewById(R.id.face)
            phoneNumber = view.findViewById(R.id.phoneNumber)
            designation = view.findViewById(R.id.designation)
        }
    }
}
