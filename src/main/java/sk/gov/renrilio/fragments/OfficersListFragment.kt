/*
 * Shows a dialog listing officers whose data comes from a JSON string saved in shared preferences
 * under "officers", which Gson parses into Employee objects. OfficerListAdapter shows each
 * officer's name, phone and designation in a row. Tapping a row's call view goes through the
 * OnEmployeeClick interface to the fragment's inner OnEmpClick, which opens a WhatsApp view intent
 * for that number and closes the dialog. The close image also closes the dialog.
 */
package sk.gov.renrilio.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Employee

class OfficersListFragment : DialogFragment() {
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_officers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The TypeToken keeps the generic element type, so Gson builds Employee objects rather
        // than untyped maps.
        val type = object : TypeToken<ArrayList<Employee>>() {}.type
        val officersJson = activity?.let { SharedPref.getString(it, "officers") }
        // Gson returns null for null JSON, so a missing string leads to the null branch below.
        val officers = Gson().fromJson<ArrayList<Employee>>(officersJson, type)

        // recyclerView is assigned only on this branch, so reading it before a list has been
        // parsed throws UninitializedPropertyAccessException.
        if (officers != null) {
            recyclerView = view.findViewById(R.id.listView)
            val layoutManager = LinearLayoutManager(activity)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = OfficerListAdapter(officers, OnEmpClick())
        }

        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
    }

    /**
     * The class is inner so that it can reach the fragment's activity and dismiss().
     */
    inner class OnEmpClick : OfficerListAdapter.OnEmployeeClick {
        override fun onClick(context: Context, officer: Employee) {
            // Opens a WhatsApp chat with the officer, using the 91 country prefix
            val url = "https://api.whatsapp.com/send?phone=91" + officer.phoneNumber
            val intent = Intent(Intent.ACTION_VIEW)
            // Setting the package limits the intent to that one app; if the app is not installed,
            // startActivity throws ActivityNotFoundException.
            intent.setPackage("com.whatsapp")
            intent.data = Uri.parse(url)
            // When the fragment is detached, activity is null, so nothing launches, but the dialog
            // is still dismissed.
            activity?.startActivity(intent)
            dismiss()
        }
    }

    class OfficerListAdapter(val officers: ArrayList<Employee>, val onEmployeeClick: OnEmployeeClick) : RecyclerView.Adapter<OfficerListAdapter.SearchPersonViewHolder>() {
        /**
         * Captured from the parent in onCreateViewHolder, which always runs for a holder before it
         * is bound, so bind always gets an initialized context.
         */
        lateinit var context: Context

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.listview_row_officer, parent, false)
            context = parent.context
            return SearchPersonViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return officers.size
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            val officer = officers[position]
            holder.bind(officer, context)
            holder.itemView.setOnClickListener {

            }

            val callBtn =   holder.itemView.findViewById<View>(R.id.call)
            callBtn.setOnClickListener {
                // The lambda reads the position given at bind time, so it depends on the list not
                // changing while rows are shown.
                onEmployeeClick.onClick(context, officers[position])
            }
        }

        class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val name = view.findViewById<TextView>(R.id.name)
            private val phoneNumber = view.findViewById<TextView>(R.id.phone)
            private val designation = view.findViewById<TextView>(R.id.designation)

            @SuppressLint("SetTextI18n")
            fun bind(officer: Employee, context: Context) {
                name.text = officer.name
                phoneNumber.text = officer.phoneNumber
                designation.text = officer.designation.name
            }
        }

        /**
         * The fragment supplies its OnEmpClick here; the callback gets the adapter's context along
         * with the tapped officer.
         */
        interface OnEmployeeClick {
            fun onClick(context: Context, officer: Employee)
        }

        interface OnCallClick {
            fun onClick(officer: Employee)
        }
    }
}
