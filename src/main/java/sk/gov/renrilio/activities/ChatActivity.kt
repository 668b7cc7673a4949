/*
 * Shows the messages between the two user ids passed in the intent and lets the user send new
 * ones. onCreate reads the ids, starts an asynchronous download and wires the send button. The
 * download fills chats and attaches ChatAdapter to the RecyclerView. Each successful send appends
 * the returned Chat to chats and refreshes the adapter if it exists. The adapter puts each message
 * on the sender or receiver side by comparing its sender id with the intent's senderId.
 */
package sk.gov.renrilio.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Chat
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class ChatActivity : AppCompatActivity(){
    /**
     * Starts empty, is replaced by the downloaded list and then grows by one entry per sent
     * message.
     */
    var chats: ArrayList<Chat> = ArrayList()
    lateinit var progressBar: ProgressBar
    lateinit var send: ImageView
    lateinit var message: EditText
    lateinit var chatAdapter: ChatAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        progressBar = findViewById(R.id.progressBar)
        send = findViewById(R.id.send)
        message = findViewById(R.id.message)
        // Missing extras fall back to 0 for both ids.
        val senderId = intent.getIntExtra("senderId",0)
        val receiverId = intent.getIntExtra("receiverId",0)
        downloadMessage(senderId, receiverId)
        val activity = this

        send.setOnClickListener{
            // Only a zero-length text is rejected; whitespace-only text is sent as is.
            if (activity.message.text.isEmpty()){
                Toast.makeText(activity,"Message cannot be empty", Toast.LENGTH_SHORT).show()
            }else{
                sendMessage(senderId, receiverId, activity.message.text.toString())
            }
        }
    }

    private fun downloadMessage(senderId: Int, receiverId: Int) {
        // The spinner is hidden again in both callbacks, so it disappears whether the request
        // succeeds, returns an error status or fails.
        progressBar.visibility = View.VISIBLE

        val apiService =
            ApiClient.getClient(this)!!.create(ApiService::class.java)
        val call: Call<ArrayList<Chat>> = apiService.fetchMessage(senderId, receiverId)

        // On Android, Retrofit runs these callbacks on the main thread, which lets them change
        // views directly.
        call.enqueue(object : Callback<ArrayList<Chat>> {
            override fun onResponse(call: Call<ArrayList<Chat>>, response: Response<ArrayList<Chat>>) {
                progressBar.visibility = View.GONE
                // An error status has no messages to show, as when the request fails.
                if (!response.isSuccessful) return
                chats = response!!.body()!!
                chatAdapter = ChatAdapter(response.body()!!)
                // The layout manager and adapter are set only after the first successful download,
                // so the list stays blank until then.
                val layoutManager = LinearLayoutManager(this@ChatActivity)
                val recyclerView = this@ChatActivity.findViewById<RecyclerView>(R.id.recyclerView)
                recyclerView.layoutManager = layoutManager
                recyclerView.adapter = chatAdapter
            }
            override fun onFailure(call: Call<ArrayList<Chat>>, t: Throwable) {
                progressBar.visibility = View.GONE
            }
        })
    }

    private fun sendMessage(senderId: Int, receiverId: Int, message: String) {
        val apiService =
            ApiClient.getClient(this)!!.create(ApiService::class.java)
        val call: Call<Chat> = apiService.sendMessage(senderId,receiverId,message)

        call.enqueue(object : Callback<Chat> {
            override fun onResponse(call: Call<Chat>, response: Response<Chat>) {
                if(response != null) {
                    // A null body, as with an error status, adds nothing to chats.
                    response.body()?.let {
                        chats.add(it)
                    }
                }
                // chatAdapter exists only once downloadMessage has succeeded; before that the
                // message is kept in chats alone. The new message shows only if the adapter's list
                // is the same object as chats.
                if (::chatAdapter.isInitialized) chatAdapter.notifyDataSetChanged()
            }
            // A failed send leaves chats unchanged and shows no feedback.
            override fun onFailure(call: Call<Chat>, t: Throwable) {

            }
        })
    }

    /**
     * Declared inner so that its view holders can read the activity's intent. Its chats property
     * hides the activity's field of the same name.
     */
    inner class ChatAdapter(val chats: ArrayList<Chat>): RecyclerView.Adapter<ChatAdapter.SearchPersonViewHolder>() {
        /**
         * Set in onCreateViewHolder, which runs before any bind of that holder, so it is always
         * initialized by the time onBindViewHolder uses it.
         */
        lateinit var context: Context
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
            val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.listview_row_chat, parent, false)
            context = parent.context
            return SearchPersonViewHolder(inflatedView)
        }
        override fun getItemCount(): Int {
            return chats.size
        }
        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            holder.bind(chats[position], context)
        }
        inner class SearchPersonViewHolder (view: View, ) :
            RecyclerView.ViewHolder(view)  {
            private val senderText: TextView = view.findViewById<TextView>(R.id.senderText)
            private val receiverText: TextView = view.findViewById<TextView>(R.id.receiverText)
            private val dateTime: TextView = view.findViewById<TextView>(R.id.dateTime)

            fun bind(chat: Chat, context: Context) {
                // Example: with senderId 5, a message from user 5 is shown in senderText, while
                // one from user 7 is shown in receiverText. The text view that is not used is set
                // to GONE each time, because recycled rows keep the visibility from their earlier
                // bind.
                if (chat.sender!!.id == intent.getIntExtra("senderId", 0)) {
                    senderText.visibility = View.VISIBLE
                    receiverText.visibility = View.GONE
                    senderText.text = chat.message
                }
                else{
                    senderText.visibility = View.GONE
                    receiverText.visibility = View.VISIBLE
                    receiverText.text = chat.message
                }
                dateTime.text = chat.dateTime
            }
        }
    }

    fun downloadFarmers(){
        fun main() {
            Toast.makeText(this,"hello world", Toast.LENGTH_SHORT).show()
        }
    }
}
