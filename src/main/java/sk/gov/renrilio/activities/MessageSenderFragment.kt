/*
 * Shows a dialog that takes a receiver id from its arguments, fetches that receiver's message
 * senders through Retrofit and lists them. onViewCreated binds the views and starts the request.
 * The asynchronous callback filters the result into the fragment's messageSenders list and hands
 * that list to a SendersAdapter. Each row shows the sender's first name, message and a circular
 * picture loaded with Glide. Tapping a row's call view goes through OnEmpClick to open
 * ChatActivity. The views must be bound before downloadMessageSenders runs, because its callbacks
 * write to them.
 */
package sk.gov.renrilio.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.entities.MessageSender
import sk.gov.renrilio.entities.User
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class MessageSenderFragment : DialogFragment() {

    lateinit var recyclerView: RecyclerView
    /**
     * Collects senders across the callback; alreadyExists scans it, so each sender id is added at
     * most once.
     */
    var messageSenders = arrayListOf<MessageSender>()

    lateinit var progressBar: ProgressBar
    lateinit var error: TextView
    /**
     * Stays null when there is no arguments bundle, and then no download starts.
     */
    var receiverId: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_message_senders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bundle.getInt returns 0 when the bundle exists but lacks the key, so the request then
        // runs with id 0.
        receiverId = arguments?.getInt("receiverId")
        progressBar = view.findViewById(R.id.progressBar)
        error = view.findViewById(R.id.error)
        val listType: Type = object : TypeToken<ArrayList<Employee?>?>() {}.type

        recyclerView = view.findViewById(R.id.listView)

        receiverId?.let {
            downloadMessageSenders(it)
        }
    }

    /**
     * Shows the progress bar, builds the service from ApiClient's Retrofit instance and enqueues
     * the call, so the result arrives in a callback instead of blocking.
     */
    private fun downloadMessageSenders(receiverId: Int) {
        progressBar.visibility = View.VISIBLE
        val retrofit = ApiClient.getClient(requireActivity())
        val downloadService = retrofit.create(ApiService::class.java)
        val call: Call<ArrayList<MessageSender>> =
            downloadService.fetchMessageSender(receiverId)
        call.enqueue(object : Callback<ArrayList<MessageSender>> {
            override fun onResponse(
                call: Call<ArrayList<MessageSender>>,
                response: Response<ArrayList<MessageSender>>
            ) {
                // A null body counts as zero here, just like an empty list, and the loop below
                // then adds nothing.
                if ((response.body()?.size ?: 0) < 1) {
                    error.visibility = View.VISIBLE
                    error.text = "Messages not found"
                }
                // Skip the receiver's own messages and senders already listed
                for (messageSender in response.body().orEmpty()) {
                    // Example: for sender ids 5, 3, 5 and receiverId 3, only the first 5 is added,
                    // because 3 is the receiver and the second 5 already exists.
                    if (messageSender.sender.id != receiverId && !alreadyExists(messageSender.sender.id))
                        messageSenders.add(messageSender)
                }

                progressBar.visibility = View.GONE
                val adapter = SendersAdapter(messageSenders, OnEmpClick())
                val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activity)
                recyclerView.layoutManager = mLayoutManager
                recyclerView.adapter = adapter
            }

            override fun onFailure(call: Call<ArrayList<MessageSender>>, t: Throwable) {
                // Network and conversion errors arrive here and leave messageSenders unchanged.
                progressBar.visibility = View.GONE
                error.visibility = View.VISIBLE
                error.text = "Unable to fetch messages"
            }
        })
    }

    /**
     * Linear search that compares sender ids and returns false for an empty list.
     */
    private fun alreadyExists(id: Int): Boolean {
        for (messageSender in messageSenders) {
            if (messageSender.sender.id == id) {
                return true
            }
        }
        return false
    }

    class SendersAdapter(
        val messageSenders: ArrayList<MessageSender>,
        val onEmployeeClick: OnEmployeeClick
    ) :
        RecyclerView.Adapter<SendersAdapter.SearchPersonViewHolder>() {
        /**
         * Set from the parent's context when a holder is created; onBindViewHolder relies on it,
         * which works because RecyclerView creates a holder before binding it.
         */
        lateinit var context: Context
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SearchPersonViewHolder {
            val layoutView = LayoutInflater.from(parent.context)
                .inflate(R.layout.listview_row_message_sender, parent, false)
            context = parent.context
            return SearchPersonViewHolder(layoutView)
        }

        override fun getItemCount(): Int {
            return messageSenders.size
        }

        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            val currentPerson: MessageSender = messageSenders[position]
            holder.bind(currentPerson, context)
            holder.itemView.setOnClickListener {

            }
            // Only the row's call view opens the chat, passing the sender at this position to the
            // adapter's listener.
            holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
                onEmployeeClick.onClick(context, messageSenders[position])
            }
        }

        class SearchPersonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val name: TextView
            private val message: TextView
            private val face: ImageView

            /**
             * Fills the row from the sender; the avatar drawable shows while the image loads and
             * on error, and Glide caches both the source and the transformed image on disk.
             */
            fun bind(messageSender: MessageSender, context: Context) {
                name.text = messageSender.sender.firstName
                message.text = messageSender.message
                val options = RequestOptions()
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.farmer_avatar)
                    .error(R.drawable.farmer_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                // The picture path is a fixed upload prefix followed by the sender's
                // profilePicture value.
                Glide.with(context)
                    .load("https://portal.example/uploads/profile-picture/" + messageSender.sender.profilePicture)
                    .apply(options)
                    .into(face)
            }

            /**
             * Runs once per holder, so the views are looked up once and reused on every bind.
             */
            init {
                name = itemView.findViewById(R.id.name)
                message = itemView.findViewById(R.id.message)
                face = itemView.findViewById(R.id.face)
            }
        }

        interface OnEmployeeClick {
            fun onClick(context: Context, messageSender: MessageSender)
        }

        interface OnCallClick {
            fun onClick(officer: User)
        }
    }

    class OnEmpClick : SendersAdapter.OnEmployeeClick {
        override fun onClick(context: Context, messageSender: MessageSender) {
            // Reads the current user's id from SharedPref under "uid"; the chat opens with the
            // tapped sender as receiverId and this user as senderId.
            val userId = SharedPref.getInt(context, "uid")
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("receiverId", messageSender.sender.id)
            intent.putExtra("senderId", userId)
            context.startActivity(intent)
        }
    }
}
