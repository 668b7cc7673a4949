/*
 * Shows farmers kept on the device as JSON under the "offlineFarmers" preference, in a
 * RecyclerView, and lets the user add or open one. onResume rebuilds the list from that preference
 * each time the screen comes back, then shows or hides an empty-state message. Before a farmer is
 * added or opened, an OnOffline listener is registered with FarmDetailActivity, with false for the
 * add button and true for a row tap. When that listener's onSave runs, it appends the farmer held
 * in OfflineFarmer.offlineFarmer only if the save is not an edit, then writes the whole list back
 * to the preference.
 */
package sk.gov.renrilio.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.fragments.PlaceSelector2Fragment

class OfflineActivity : AppCompatActivity() {
    lateinit var addFarmer: Button
    lateinit var list: RecyclerView
    lateinit var error: TextView
    lateinit var toolbar: Toolbar
    lateinit var farmerListAdapter: FarmerListAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * The adapter holds this same list instance, so it is only cleared and refilled, never
     * reassigned; a new list would leave the adapter showing the old one.
     */
    var farmers: ArrayList<OfflineFarmer> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline)

        toolbar = findViewById(R.id.toolbar)
        addFarmer = findViewById(R.id.add)
        list = findViewById(R.id.list)
        error = findViewById(R.id.error)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        setRecyclerView()

        addFarmer.setOnClickListener {
            val placeSelectorFragment = PlaceSelector2Fragment()
            placeSelectorFragment.show(supportFragmentManager, "")
            // Passes false so the matching onSave is told the farmer is new; a row tap passes true
            // instead.
            FarmDetailActivity.setOnOfflineSaveListener(OnOffline(), false)
        }

    }

    override fun onResume() {
        // With no stored value the list is left as it is, for example empty on the first launch,
        // which then shows the error text.
        val offlineFarmers = SharedPref.getString(this, "offlineFarmers")
        if (offlineFarmers != null) {
            val type: Type = object : TypeToken<ArrayList<OfflineFarmer?>?>() {}.getType()
            val farmers: ArrayList<OfflineFarmer> = Gson().fromJson(offlineFarmers, type)
            // Copies the decoded items into the existing list instead of assigning the decoded
            // one, so the adapter's reference stays valid.
            this.farmers.clear()
            for (f in farmers) {
                this.farmers.add(f)
            }
            farmerListAdapter.notifyDataSetChanged()
        }


        // Runs whether or not anything was loaded, so the message matches the list after every
        // return to the screen.
        if (farmers.size > 0) {
            error.visibility = View.GONE
        } else {
            error.visibility = View.VISIBLE
        }
        super.onResume()
    }


    private fun setRecyclerView() {
        // This must run in onCreate, before onResume, because onResume calls notifyDataSetChanged
        // on this lateinit adapter.
        farmerListAdapter = FarmerListAdapter(farmers, OnFarmerClickImpl())
        linearLayoutManager = LinearLayoutManager(this)
        list.layoutManager = linearLayoutManager
        list.adapter = farmerListAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow closes the screen, and the item still falls through to the default
            // handling.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    inner class OnFarmerClickImpl : FarmerListAdapter.OnCallClick {
        override fun onClick(farmer: OfflineFarmer) {
            // Marks the coming save as an edit and puts the tapped farmer in the static
            // OfflineFarmer.offlineFarmer, besides sending it as JSON under "farmer".
            FarmDetailActivity.setOnOfflineSaveListener(OnOffline(), true)
            OfflineFarmer.offlineFarmer = farmer
            val intent = Intent(this@OfflineActivity, FarmDetailActivity::class.java)
            intent.putExtra("farmer", Gson().toJson(farmer))
            startActivity(intent)
        }
    }

    inner class OnOffline: FarmDetailActivity.OnOfflineSaveListener{
        /**
         * Reads the farmer to add from OfflineFarmer.offlineFarmer, so that field must be set
         * before onSave runs; in both cases the full list is serialized and stored.
         */
        override fun onSave(isEdit: Boolean) {
            if(!isEdit){
                farmers.add(OfflineFarmer.offlineFarmer)
            }
           SharedPref.putString(this@OfflineActivity, "offlineFarmers",Gson().toJson(farmers))
        }
    }


    /**
     * Binds each OfflineFarmer to a listvew_row_farmer row and forwards taps on the row's call
     * view to the OnCallClick given by the activity.
     */
    class FarmerListAdapter(
        private val farmers: ArrayList<OfflineFarmer>,
        private var onCallClick: OnCallClick
    ) : RecyclerView.Adapter<FarmerListAdapter.SearchPersonViewHolder>() {

        lateinit var context: Context

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.listvew_row_farmer,
                parent,
                false
            )
            // Stored from the parent when a holder is created; RecyclerView creates a holder
            // before binding it, so context is set before onBindViewHolder uses it.
            context = parent.context
            return SearchPersonViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return farmers.size
        }

        interface OnCallClick {
            fun onClick(farmer: OfflineFarmer)
        }

        interface OnFarmerClick {
            fun onClick(farmer: OfflineFarmer)
        }

        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            val farmer = farmers[position]
            holder.bind(farmer, context)
            // A tap on the row itself does nothing; only the call view below opens the farmer.
            holder.itemView.setOnClickListener {
            }
            holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
                // Uses the position captured when the row was bound.
                onCallClick.onClick(farmers[position])
            }
        }

        class SearchPersonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val name: TextView = itemView.findViewById(R.id.name)
            private val phoneNumber: TextView = itemView.findViewById(R.id.phoneNumber)
            private val face: ImageView = itemView.findViewById(R.id.face)
            private val block: TextView = itemView.findViewById(R.id.block)
            private val village: TextView = itemView.findViewById(R.id.village)
            private val error: TextView = itemView.findViewById(R.id.error)

            fun bind(farmer: OfflineFarmer, context: Context) {
                // For example, "Ana" and "Novak" show as "Ana Novak"; a missing block or ward
                // shows that field empty.
                name.text = (farmer.firstName.plus(" ").plus(farmer.lastName))
                phoneNumber.text = farmer.phoneNumber
                block.text = (farmer.block?.name)
                village.text = (farmer.ward?.name)

                val options = RequestOptions()
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.farmer_avatar)
                    .error(R.drawable.farmer_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)

                // A farmer linked to a user gets a profile picture loaded by appending its file
                // name to the upload path, and any other farmer gets the bundled farmer drawable.
                // Both use the circle-cropped options, with farmer_avatar shown while loading and
                // on error.
                if (farmer.user != null) {
                    Glide.with(context).load(("https://farm-registry.example/uploads/profile-picture/".plus(farmer.user?.profilePicture)))
                        .apply(options).into(face)
                } else {
                    Glide.with(context).load(R.drawable.farmer).apply(options).into(face)
                }

                // A farmer's own error text is shown under the row only when it is set.
                if (farmer.error != null) {
                    error.visibility = View.VISIBLE
                    error.text = (farmer.error)
                } else {
                    error.visibility = View.GONE
                }


            }
        }
    }
}
