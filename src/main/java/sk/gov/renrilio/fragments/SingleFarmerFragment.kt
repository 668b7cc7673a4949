/*
 * Shows a dialog that looks up one farmer over the network by one of three keys taken from its
 * arguments, then opens FarmDetailActivity with the result. onViewCreated binds the progress bar
 * and picks which lookup to run. Each fetch method enqueues a Retrofit call built from ApiClient.
 * On a 200 or 201 reply with a body, it passes the Farmer to the detail screen as a Gson JSON
 * string under the "farmer" extra. The three fetch methods differ in which service call they make
 * and in what they close: the code lookup finishes the host activity, and the other two dismiss
 * the dialog.
 */
package sk.gov.renrilio.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class SingleFarmerFragment : DialogFragment() {

    /**
     * Bound in onViewCreated before any fetch starts, so the callbacks can toggle it; they touch
     * it only after passing the isAdded check.
     */
    lateinit var progressBar: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.single_farmer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.progressBar)

        // A farmer code takes priority; uId and farmerId are consulted only when no code string
        // was passed.
        val farmerCode = arguments?.getString("farmerCode")

        if (farmerCode != null) {
            fetchFarmers(farmerCode)
        } else {
            // Bundle.getInt returns 0 for a missing key, so 0 here means no uId was supplied and
            // the choice falls through to farmerId.
            val uId: Int? = arguments?.getInt("uId")

            if (uId == null || uId !=0) {
                fetchFarmerById(uId.toString())
            } else {
                val farmerId: Int? = arguments?.getInt("farmerId")
                // Example: arguments holding only farmerId 42 give uId 0, then farmerId 42, so
                // fetchFarmerByFarmerId("42") runs; if both are 0, no request is made.
                if (farmerId == null || farmerId != 0) {
                    fetchFarmerByFarmerId(farmerId.toString())
                }
            }
        }

    }

    private fun fetchFarmers(farmerCode: String) {
        progressBar.visibility = View.VISIBLE

        val service = ApiClient.getClient(requireContext()).create(ApiService::class.java)

        val call = service.getFarmerByCode(farmerCode)

        // Only exceptions thrown while enqueueing reach this catch; network and HTTP failures
        // arrive later, asynchronously, in onFailure.
        try {
            call.enqueue(object : Callback<Farmer?> {
                override fun onFailure(call: Call<Farmer?>?, throwable: Throwable?) {
                    // The reply can arrive after the dialog has been detached; returning early
                    // keeps the progress bar and activity from being touched then.
                    if (!isAdded) return
                    progressBar.visibility = View.GONE
                    Toast.makeText(activity, "Unable to fetch farmer, server error", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }

                override fun onResponse(call: Call<Farmer?>?, response: Response<Farmer?>?) {
                    if (!isAdded) return
                    // The host activity is finished on every reply that gets past the guard,
                    // before the status is checked, so any detail screen is started from an
                    // activity that is already finishing.
                    activity?.finish()

                    progressBar.visibility = View.GONE

                    // Only 200 and 201 count as success; any other status shows the toast below,
                    // and a success with no body shows nothing at all.
                    if ((response != null && response.code() == 200) || (response != null && response.code() == 201)) {
                        if (response.body() != null) {
                            //get the data from here
                            val mFarmer = response.body()!!
                            val intent = Intent(activity, FarmDetailActivity::class.java)
                            // The Farmer is passed as JSON text under "farmer", so
                            // FarmDetailActivity has to parse it back into a matching type.
                            intent.putExtra("farmer", Gson().toJson(mFarmer))
                            startActivity(intent)
                        }
                    } else {
                        Toast.makeText(activity, "Unable to load data", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun fetchFarmerById(uId: String) {
        progressBar.visibility = View.VISIBLE

        val service = ApiClient.getClient(requireContext()).create(ApiService::class.java)

        val call = service.getFarmerById(uId)

        try {
            call.enqueue(object : Callback<Farmer?> {
                override fun onFailure(call: Call<Farmer?>?, t: Throwable?) {
                    if (!isAdded) return
                    progressBar.visibility = View.GONE
                    t?.printStackTrace()
                    Toast.makeText(activity, "Unable to fetch farmer, server error", Toast.LENGTH_SHORT).show()
                    dismiss()
                }

                override fun onResponse(call: Call<Farmer?>?, response: Response<Farmer?>?) {
                    if (!isAdded) return
                    // Unlike the code lookup, this closes only the dialog, not the host activity,
                    // and it does so for every status.
                    dismiss()

                    progressBar.visibility = View.GONE

                    if ((response != null && response.code() == 200) || (response != null && response.code() == 201)) {
                        if (response.body() != null) {
                            //get the data from here
                            val mFarmer = response.body()!!
                            val intent = Intent(activity, FarmDetailActivity::class.java)
                            intent.putExtra("farmer", Gson().toJson(mFarmer))
                            startActivity(intent)
                        }
                    } else {
                        Toast.makeText(activity, "Unable to load data", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun fetchFarmerByFarmerId(farmerId: String) {
        progressBar.visibility = View.VISIBLE

        val service = ApiClient.getClient(requireContext()).create(ApiService::class.java)

        val call = service.getFarmerByFarmerId(farmerId)

        try {
            call.enqueue(object : Callback<Farmer?> {
                override fun onFailure(call: Call<Farmer?>?, throwable: Throwable?) {
                    if (!isAdded) return
                    progressBar.visibility = View.GONE
                    Toast.makeText(activity, "Unable to fetch farmer, server error", Toast.LENGTH_SHORT).show()
                    dismiss()
                }

                override fun onResponse(call: Call<Farmer?>?, response: Response<Farmer?>?) {
                    if (!isAdded) return
                    progressBar.visibility = View.GONE

                    if ((response != null && response.code() == 200) || (response != null && response.code() == 201)) {
                        if (response.body() != null) {
                            //get the data from here
                            val mFarmer = response.body()!!
                            val intent = Intent(activity, FarmDetailActivity::class.java)
                            intent.putExtra("farmer", Gson().toJson(mFarmer))
                            startActivity(intent)
                            // Here the dialog is dismissed only after a successful start; on any
                            // other status it stays open behind the toast.
                            dismiss()
                        }
                    } else {
                        Toast.makeText(activity, "Unable to load data", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Commits with plain commit(); if the host's state is already saved, the IllegalStateException
     * is logged and the dialog is simply not shown instead of crashing the app.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.d("ABSDIALOGFRAG", "Exception", e)
        }
    }
}
