/*
 * Loads the signed-in user's profile on every resume and fills a header with their picture, name
 * and role label. onResume picks one of two Retrofit lookups from Constants.SELECTED_ROLE and
 * passes it the uid stored in SharedPref. On a 200 or 201 with a body, either callback hides the
 * spinner, shows the header, loads the picture through Glide and puts a click listener on the root
 * view. The views are bound in onViewCreated, so onResume and the callbacks rely on that running
 * first. The farmer path hands the whole farmer as JSON to FarmDetailActivity, while the employee
 * path passes only a user id to ViewEmployeeProfileActivity and opens LoginActivity on a 401.
 */
package sk.gov.renrilio.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

/**
 * Shows the signed-in user's picture, name and role. The picture header stays hidden until the
 * employee or farmer lookup succeeds, and then tapping the root view opens that profile.
 */
class ProfileFragment : Fragment() {
/**
 * Root view returned from onCreateView; the lookups attach the click listener here, so a tap
 * anywhere in the fragment opens the profile.
 */
lateinit var parent:View
    lateinit var profilePic: ImageView
    lateinit var name: TextView
    lateinit   var role:TextView
    lateinit var progressBar: ProgressBar
    lateinit var profilePicParent:RelativeLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        parent= inflater.inflate(R.layout.fragment_profile, container, false)
        return parent

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        profilePic=view.findViewById(R.id.profilePic)
        name=view.findViewById(R.id.name)
        role=view.findViewById(R.id.role)
        profilePicParent= view.findViewById(R.id.profilePicParent)
        progressBar=view.findViewById(R.id.progressBar)

        // The spinner shows as soon as the views exist and is hidden again only inside a request
        // callback.
        progressBar.visibility=View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Hidden again on every resume, so the header from an earlier lookup does not show while
        // the new request runs.
        profilePicParent.visibility=View.GONE
        role.text= Constants.getRoleName(Constants.SELECTED_ROLE)
        // When no activity is attached, uId stays null and the lookup receives the string "null"
        // as its id.
        val uId=activity?.let { SharedPref.getInt(it, "uid") }

        // Only the exact string ROLE_FARMER takes the farmer lookup; any other role, including an
        // unset one, goes to the employee endpoint.
        if(Constants.SELECTED_ROLE=="ROLE_FARMER"){
            fetchFarmerById(uId.toString())
        }else{
            //Switch to view employee using employee api
            fetchEmployee(uId.toString())

        }
    }

    private fun fetchFarmerById(uId: String) {
        progressBar.visibility = View.VISIBLE

        // requireContext throws when the fragment is detached, which cannot be the case while it
        // is resuming.
        val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
        val call = apiService.getFarmerById(uId)
        try {
            // The try only covers building and enqueuing the call, such as a null call failing the
            // !! check; exceptions thrown later inside the callbacks are not caught here.
            call!!.enqueue(object : Callback<Farmer?> {
                override fun onResponse(call: Call<Farmer?>, response: Response<Farmer?>?) {
                    // Retrofit on Android delivers callbacks on the main thread, possibly after
                    // the fragment has left; returning early avoids touching views or a missing
                    // activity.
                    if (!isAdded) return
                    progressBar.visibility = View.GONE

                    // Only 200 and 201 count as success; any other code shows the toast below and
                    // leaves the header hidden.
                    if ((response != null && response.code() == 200) ||
                        (response != null && response.code() == 201)
                    ) {
                        if (response.body() != null) {
                            // Captured here so the click listener later serializes this same
                            // farmer.
                            val farmer=response.body()!!
                            profilePicParent.visibility=View.VISIBLE

                            val options = RequestOptions()
                                .centerCrop()
                                .circleCrop()
                                .placeholder(R.drawable.farmer_avatar)
                                .error(R.drawable.farmer_avatar)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .priority(Priority.HIGH)
                            // Skipped when no activity is attached, so the picture and name keep
                            // their previous content.
                            activity?.let {
                                Glide.with(it).load(
                                    "https://farm-records.example/uploads/profile-picture/"+response.body()!!.user.profilePicture)
                                    .apply(options).into(profilePic)
                                name.text=response.body()!!.user.firstName
                            }


                            // Replaces any listener from an earlier resume; a later failed lookup
                            // leaves the old listener in place.
                            parent.setOnClickListener {

                                //logic to switch to view farmer
                                val intent=Intent(activity, FarmDetailActivity::class.java)
                                // FarmDetailActivity receives the farmer as a Gson JSON string
                                // under the key farmer.
                                intent.putExtra("farmer", Gson().toJson(farmer))
                                startActivity(intent)

                            }
                        }
                    } else {
                        Toast.makeText(activity, "Unable to load data", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<Farmer?>, t: Throwable) {
                    if (!isAdded) return
                    progressBar.visibility = View.GONE
                    t.printStackTrace()
                    Toast.makeText(activity, "Unable to fetch farmer, server error", Toast.LENGTH_SHORT).show()
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    private fun fetchEmployee(uId: String) {
        progressBar.visibility = View.VISIBLE

        val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
        val call = apiService.getEmployeeByUid(uId)
        try {
            call!!.enqueue(object : Callback<Employee?> {
                override fun onResponse(call: Call<Employee?>, response: Response<Employee?>?) {
                    if (!isAdded) return
                    progressBar.visibility = View.GONE

                    if ((response != null && response.code() == 200) ||
                        (response != null && response.code() == 201)
                    ) {
                        if (response.body() != null) {
                                profilePicParent.visibility=View.VISIBLE

                                val options = RequestOptions()
                                    .centerCrop()
                                .circleCrop()
                                    .placeholder(R.drawable.farmer_avatar)
                                    .error(R.drawable.farmer_avatar)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .priority(Priority.HIGH)
                                activity?.let {
                                    // Uses safe calls, unlike the farmer path, so a body without a
                                    // user does not throw here.
                                    Glide.with(it).load("https://farm-records.example/uploads/profile-picture/"+response.body()?.user?.profilePicture)
                                        .apply(options).into(profilePic)

                                    // Employees show the body's name field, whereas farmers show
                                    // the user's first name.
                                    name.text=response.body()?.name
                                }
                                parent.setOnClickListener {
                                    // Read when the tap happens, from the captured response; its
                                    // body was non-null when the listener was set.
                                    val employee=response.body()!!
                                    val intent=Intent(activity, ViewEmployeeProfileActivity::class.java)
                                    // Only the user id is passed, under uid; it is null when the
                                    // employee has no user.
                                    intent.putExtra("uid", employee.user?.id)
                                    startActivity(intent)
                                }
                        }
                    }else if (response!=null && response.code()==401){
                    // A 401 leads to the login screen; other failing codes show nothing on this
                    // path.
                    val intent=Intent(requireContext(), LoginActivity::class.java)
                    startActivity(intent)
                } }

                override fun onFailure(call: Call<Employee?>, t: Throwable) {
                    if (!isAdded) return
                    progressBar.visibility = View.GONE
                    Toast.makeText(activity, "Unable to fetch employee, server error", Toast.LENGTH_SHORT).show()
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}
