/*
 * Shows a dialog that searches for farmers as the user types and lists the results. Each text
 * change sends the whole current text to the search endpoint through Retrofit. The response is
 * copied into the farmers list, and the adapter is then notified so it redraws. Tapping a row
 * turns that farmer into JSON and opens FarmDetailActivity with it. setRecyclerView runs in
 * onViewCreated before the text listener is attached, so the adapter exists before any search can
 * answer.
 */
package sk.gov.renrilio.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.adapter.FarmerListAdapter
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class FarmerSearchFragment : DialogFragment() {

    lateinit var search:  EditText
    lateinit var farmerList: RecyclerView
    lateinit var progressBar: ProgressBar

    /**
     * Filled in place by searchFarmer. The same instance is handed to the adapter in
     * setRecyclerView.
     */
    var farmers = ArrayList<Farmer>()

    lateinit var farmerListAdapter: FarmerListAdapter
    lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_farmer_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        search = view.findViewById(R.id.search)
        farmerList = view.findViewById(R.id.recyclerView)
        progressBar = view.findViewById(R.id.progressBar)

        setRecyclerView()

        // Only onTextChanged does any work. Each change to the text, including deleting it down to
        // an empty string, starts a new search with the full current text.
        search.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                searchFarmer(s.toString())

            }

            override fun afterTextChanged(s: Editable) {

            }

        })

    }

    private fun setRecyclerView() {

        // farmerListAdapter is lateinit, so it must be built here before the search callback calls
        // notifyDataSetChanged on it.
        farmerListAdapter = FarmerListAdapter(farmers, OnFarmerClickImpl())

        linearLayoutManager = LinearLayoutManager(activity)
        farmerList.layoutManager = linearLayoutManager
        farmerList.adapter = farmerListAdapter

    }

    /**
     * Row click handler. It passes the farmer as a JSON string under the "farmer" key, so the
     * receiving screen has to decode it back into the same Farmer shape.
     */
    inner class OnFarmerClickImpl: FarmerListAdapter.OnCallClick{

        override fun onClick(farmer: Farmer) {

            val intent = Intent(activity, FarmDetailActivity::class.java)
            intent.putExtra("farmer", Gson().toJson(farmer))
            startActivity(intent)

        }

    }

    /**
     * Shows the progress bar, builds the service from ApiClient and sends the keyword wrapped in
     * SearchFarmer. The callback hides the bar on both success and failure. requireActivity throws
     * if the fragment is no longer attached when the text changes.
     */
    private fun searchFarmer(keyword: String) {

        progressBar.visibility = View.VISIBLE

        val retrofit = ApiClient.getClient(requireActivity())
        val apiService = retrofit.create(ApiService::class.java)
        val call: Call<ArrayList<Farmer>> = apiService.searchFarmer(SearchFarmer(keyword))
        call.enqueue(object : Callback<ArrayList<Farmer>> {

            override fun onResponse(
                call: Call<ArrayList<Farmer>>?,
                response: Response<ArrayList<Farmer>>?
            ) {
                progressBar.visibility = View.GONE
                // A null body leaves the previous results on screen; an empty one clears them.
                if (response?.body() != null) {
                    // Both branches clear the list. The non-empty branch then copies every
                    // returned farmer in, so a body of 3 farmers leaves exactly those 3 on screen.
                    if (!response.body()!!.isEmpty()) {

                        farmers.clear()

                        response.body()!!.forEach { farmer ->
                            farmers.add(farmer)
                        }

                        farmerListAdapter.notifyDataSetChanged()

                    } else {
                        farmers.clear()
                        farmerListAdapter.notifyDataSetChanged()
                    }
                }
            }

            // Only the progress bar is hidden here, so the list keeps whatever it showed last.
            override fun onFailure(call: Call<ArrayList<Farmer>>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                if (farmers.isEmpty()) {

                }
            }

        })

    }

    /**
     * Request body for the search call. Its single field, query, carries the typed text.
     */
    data class SearchFarmer(
        var query: String
    )

}
