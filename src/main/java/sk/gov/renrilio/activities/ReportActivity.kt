/*
 * Searches farmers on the server as the user types and lists the results, and tapping a result
 * opens FarmDetailActivity with that farmer as JSON. Each text change sends a Retrofit request and
 * shows the progress bar until the answer or failure arrives. A response replaces the contents of
 * the list the adapter holds.
 */
package sk.gov.renrilio.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.FarmerListAdapter
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class ReportActivity : AppCompatActivity() {

    lateinit var search: EditText
    lateinit var farmerList: RecyclerView
    lateinit var farmerListAdapter: FarmerListAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var  progressBar: ProgressBar
    var farmers: ArrayList<Farmer> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        search = findViewById(R.id.search)
        farmerList = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)

        setRecyclerView()

        // Each change of the keyword searches again. The place ids are not sent, so none are
        // given.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Each edit starts its own request without cancelling earlier ones, so the list
                // shows whichever response arrives last.
                searchFarmer(0, 0, 0, 0, s.toString())
            }
        })
    }

    private fun setRecyclerView() {
        farmerListAdapter = FarmerListAdapter(farmers, OnFarmerClickImpl())
        linearLayoutManager = LinearLayoutManager(this)
        farmerList.layoutManager = linearLayoutManager
        farmerList.adapter = farmerListAdapter
    }


    private fun searchFarmer(districtId: Int, blockId: Int, gpuId: Int, wardId: Int, keyword: String) {
        progressBar.visibility = View.VISIBLE
        // A new ApiService is created from ApiClient on every search.
        val apiService = ApiClient.getClient(this).create(
            ApiService::class.java
        )
        val call = apiService.searchFarmer(SearchFarmer(keyword))
        call.enqueue(object : Callback<ArrayList<Farmer>> {
            override fun onResponse(
                call: Call<ArrayList<Farmer>>,
                response: Response<ArrayList<Farmer>>
            ) {
                progressBar.visibility = View.GONE
                // Only a non-null, non-empty body replaces the list; a search matching nothing
                // returns an empty list, and the previous results stay shown.
                if (response.body() != null) {
                    if (!response.body()!!.isEmpty()) {
                        // Refilled in place because the adapter keeps a reference to this same
                        // list.
                        farmers.clear()
                        for (f in response.body()!!) {
                            farmers.add(f)
                        }
                        farmerListAdapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<Farmer>>, t: Throwable) {
                // On failure only the progress bar is hidden, and the list keeps its last
                // contents.
                progressBar.visibility = View.GONE
                farmers.isEmpty()
            }
        })
    }

    inner class OnFarmerClickImpl : FarmerListAdapter.OnCallClick {
        override fun onClick(farmer: Farmer) {
            val intent = Intent(this@ReportActivity, FarmDetailActivity::class.java)
            intent.putExtra("farmer", Gson().toJson(farmer))
            startActivity(intent)
        }
    }


    /**
     * Request body for searchFarmer, which Gson serializes as a single query field holding the
     * typed keyword.
     */
    data class SearchFarmer(
        var query: String,
    )
}
