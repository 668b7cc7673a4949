package sk.gov.renrilio.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsavex.mla.util.SharedPref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.MarkAsReadResponse
import sk.gov.renrilio.entities.Notification
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil

/**
 * The signed-in user's notifications, unread ones in bold. Tapping an unread one marks it read.
 * The unread count, on loading and after each mark, is stored as SharedPref "notificationCount"
 * (the drawer's badge) and told to the listener set through setOnNotificationCountChangeListener.
 */
class NotificationFragment : DialogFragment() {
    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var error: TextView
    var notifications: ArrayList<Notification> = ArrayList()

    interface OnNotificationCountChange {
        fun onChange(count: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        progressBar = view.findViewById(R.id.progressBar)
        error = view.findViewById(R.id.error)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = NotificationAdapter(notifications) { position -> markAsRead(position) }
        view.findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        fetchNotifications()
    }

    private fun apiService() = ApiClient.getClient(requireContext()).create(ApiService::class.java)

    private fun fetchNotifications() {
        progressBar.visibility = View.VISIBLE
        apiService().getNotifications(SharedPref.getInt(requireContext(), "uid")).enqueue(object : Callback<ArrayList<Notification>> {
            override fun onResponse(call: Call<ArrayList<Notification>>, response: Response<ArrayList<Notification>>) {
                progressBar.visibility = View.GONE
                val list = response.body()
                if (list == null) {
                    showError("Unable to load notifications")
                    return
                }
                notifications.clear()
                notifications.addAll(list)
                recyclerView.adapter?.notifyDataSetChanged()
                if (list.isEmpty()) showError("No notifications")
                countChanged(list.count { !it.hasRead })
            }

            override fun onFailure(call: Call<ArrayList<Notification>>, t: Throwable) {
                progressBar.visibility = View.GONE
                showError("Unable to load notifications")
            }
        })
    }

    private fun markAsRead(position: Int) {
        val notification = notifications[position]
        if (notification.hasRead) return
        apiService().markAsRead(notification.id).enqueue(object : Callback<MarkAsReadResponse> {
            override fun onResponse(call: Call<MarkAsReadResponse>, response: Response<MarkAsReadResponse>) {
                val count = response.body()?.count
                if (count == null) {
                    Toast.makeText(activity, "Unable to mark as read", Toast.LENGTH_SHORT).show()
                    return
                }
                notifications[position] = notification.copy(hasRead = true)
                recyclerView.adapter?.notifyItemChanged(position)
                countChanged(count)
            }

            override fun onFailure(call: Call<MarkAsReadResponse>, t: Throwable) {
                Toast.makeText(activity, "Unable to mark as read", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun countChanged(count: Int) {
        context?.let { SharedPref.putInt(it, "notificationCount", count) }
        onNotificationCountChange?.onChange(count)
    }

    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
    }

    class NotificationAdapter(val notifications: List<Notification>, val onClick: (Int) -> Unit) :
        RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.listview_row_notification, parent, false)
            return NotificationViewHolder(itemView)
        }

        override fun getItemCount(): Int = notifications.size

        override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
            holder.bind(notifications[position])
            holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
        }

        class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val text: TextView = view.findViewById(R.id.text)
            private val date: TextView = view.findViewById(R.id.date)

            fun bind(notification: Notification) {
                text.text = notification.text
                text.setTypeface(null, if (notification.hasRead) Typeface.NORMAL else Typeface.BOLD)
                date.text = DatetimeUtil().covertTimeToText(notification.date) ?: notification.date
            }
        }
    }

    companion object {
        var onNotificationCountChange: OnNotificationCountChange? = null
        fun setOnNotificationCountChangeListener(listener: OnNotificationCountChange) {
            onNotificationCountChange = listener
        }
    }
}
