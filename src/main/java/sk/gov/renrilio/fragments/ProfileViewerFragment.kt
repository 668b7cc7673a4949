/*
 * A dialog that takes a User as JSON in the user argument and opens the matching profile screen.
 * onViewCreated starts one lookup for each recognized role in the user's roles: ROLE_FARMER
 * fetches the farmer by user id, and the listed staff roles fetch the employee by user id. A
 * successful farmer response hands the farmer as JSON to FarmDetailActivity. An employee response
 * passes the user id to ViewEmployeeProfileActivity, and a 401 opens LoginActivity. Each of these
 * also dismisses the dialog, while network failures and other codes leave it open with no message.
 */
package sk.gov.renrilio.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.entities.User
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class ProfileViewerFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.profile_viewer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without the argument, no lookup starts and the dialog shows only its layout.
        val userJson=arguments?.getString("user")
        if(userJson!=null){
            val user=Gson().fromJson(userJson, User::class.java)

            // Each matching role starts its own request, unlisted roles are ignored, and a user
            // with none of them gets no lookup at all.
            user.roles.forEach {
                if(it=="ROLE_FARMER"){
                    viewFarmerProfile(user.id.toString())
                }else if (it=="ROLE_FIELD_OFFICER" || it =="ROLE_EXECUTIVES" || it=="ROLE_DISTRICT_ADMIN" || it=="ROLE_BLOCK_OFFICER" || it=="ROLE_DATA_ENTRY" || it=="ROLE_EXECUTIVES"){
                    viewEmployeeProfile(user.id.toString())

                }
            }
        }

    }

    private fun viewFarmerProfile(uId: String) {


        val apiService = ApiClient.getClient(context).create(ApiService::class.java)
        val call = apiService.getFarmerById(uId)
        try {
            call!!.enqueue(object : Callback<Farmer?> {
                override fun onResponse(call: Call<Farmer?>, response: Response<Farmer?>?) {
                    // The dialog may be gone by now, closed by the user or by the other lookup.
                    if (!isAdded) return

                    if ((response != null && response.code() == 200) ||
                        (response != null && response.code() == 201)
                    ) {
                        if (response.body() != null) {
                            val intent= Intent(requireContext(), FarmDetailActivity::class.java)
                            // The whole farmer is passed as JSON under farmer, the same way
                            // ProfileFragment does it.
                            intent.putExtra("farmer", Gson().toJson(response.body()))
                            startActivity(intent)
                            // Dismissed only after a usable body; a 200 or 201 with no body leaves
                            // the dialog open.
                            dismiss()
                        }
                    }

            }

                // Failures are ignored, so the dialog stays open.
                override fun onFailure(call: Call<Farmer?>, t: Throwable) {
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun viewEmployeeProfile(uId: String) {


        val apiService = ApiClient.getClient(context).create(ApiService::class.java)
        val call = apiService.getEmployeeByUid(uId)
        try {
            call!!.enqueue(object : Callback<Employee?> {
                override fun onResponse(call: Call<Employee?>, response: Response<Employee?>?) {
                    // The dialog may be gone by now, closed by the user or by the other lookup.
                    if (!isAdded) return

                    if ((response != null && response.code() == 200) ||
                        (response != null && response.code() == 201)
                    ) {
                            // Unlike the farmer path, a 200 or 201 without a body still opens the
                            // screen, with a null uid extra.
                            val intent=Intent(requireContext(), ViewEmployeeProfileActivity::class.java)
                            intent.putExtra("uid", response.body()?.user?.id)
                            startActivity(intent)
                            dismiss()

                    }else if (response!=null && response.code()==401){
                        val intent=Intent(requireContext(), LoginActivity::class.java)
                        startActivity(intent)
                        dismiss()
                    }

                }

                // Ignored as well, so the dialog stays open after a network failure.
                override fun onFailure(call: Call<Employee?>, t: Throwable) {
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}
