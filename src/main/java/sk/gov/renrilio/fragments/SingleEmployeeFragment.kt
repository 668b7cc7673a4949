/*
 * A dialog that looks up one employee by the employeeId argument and, on success, opens
 * ViewEmployeeProfileActivity with that employee's own id. onViewCreated binds the spinner and
 * starts the request at once, so the dialog is only visible while the request runs. Every response
 * dismisses the dialog before anything else is handled, and a network failure dismisses it after a
 * toast. show is overridden to add the dialog through a plain transaction and to log, rather than
 * throw, an IllegalStateException.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

class SingleEmployeeFragment : DialogFragment() {
    lateinit var progressBar: ProgressBar
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

       return inflater.inflate(R.layout.single_farmer_fragment, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar=view.findViewById(R.id.progressBar)

        // With no argument bundle this passes the text null; with a bundle that lacks the key,
        // getInt gives 0 and the id sent is "0".
        fetchEmployee(arguments?.getInt("employeeId").toString())
    }

    private fun fetchEmployee(uId: String) {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
        val call = apiService.getEmployeeByUid(uId)
        try {
            call!!.enqueue(object : Callback<Employee?> {
                override fun onResponse(call: Call<Employee?>, response: Response<Employee?>?) {
                    if (!isAdded) return
                    // Dismissed on every response before the result is handled, so a 401 simply
                    // closes the dialog.
                    dismiss()
                    progressBar.visibility = View.GONE
                    if ((response != null && response.code() == 200) ||
                        (response != null && response.code() == 201)
                    ) {
                        if (response.body() != null) {
                            val employee = response.body() as Employee
                            val intent=Intent(activity, ViewEmployeeProfileActivity::class.java)
                            // Passes the employee id under eid, whereas the other profile paths
                            // pass a user id under uid.
                            intent.putExtra("eid", employee.id)
                            startActivity(intent)

                        }
                    }else if (response!=null&&response.code()==401) {
                        // No message for an unauthorized response
                    }else {
                        // Reached for any code other than 200, 201 or 401.
                        Toast.makeText(activity, "Unable to load data", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<Employee?>, t: Throwable) {
                    if (!isAdded) return
                    progressBar.visibility = View.GONE

                    Toast.makeText(activity, "Unable to fetch employee, server error", Toast.LENGTH_SHORT).show()
                    dismiss()
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
    }


    override fun show(manager: FragmentManager, tag: String?) {
        try {

            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            // commit throws IllegalStateException once the host has saved its state; in that case
            // the catch below logs it and the dialog is not shown.
            transaction.commit()


        } catch (e: IllegalStateException) {
            Log.d("ABSDIALOGFRAG", "Exception", e)
        }
    }
}
