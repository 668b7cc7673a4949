/*
 * Shows an employee's circular profile picture and, when the caller allows it, lets the user pick
 * a new one and upload it. The user JSON and the permission flag come from fragment arguments;
 * Gson parses the user, and Glide loads the stored picture from the server. A tap opens
 * GeneralImageFetcherFragment, whose camera or gallery result reaches OnImageSelected, which
 * previews the image and sends it as a multipart upload with the user's id. The upload callbacks
 * only hide the progress bar and show a Toast, and only while the fragment is attached to a
 * running activity.
 */
package sk.gov.renrilio.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.User
import sk.gov.renrilio.entities.response.ProfilePicUploadResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.ActivityUtil
import sk.gov.renrilio.util.PathUtil2
import java.io.File

class EmployeeProfilePicFragment : Fragment() {
    companion object{
        var uri: Uri? = null
    }

    lateinit var profilePicParent: View
    lateinit var profilePic: ImageView
    lateinit var progressBar: ProgressBar
    var user: User? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_employee_profile_pic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        profilePicParent = view.findViewById(R.id.profilePicParent)
        profilePic = view.findViewById(R.id.profilePic)
        progressBar = view.findViewById(R.id.progressBar)
        val userJson = arguments?.getString("user")
        // getBoolean gives false for a missing key, and the safe call gives null when there are no
        // arguments; in both cases the picture gets no click listener.
        val userCanChangePic = arguments?.getBoolean("canChangePhoto")

        if(userCanChangePic == true){
            profilePicParent.setOnClickListener {
                val dialog = GeneralImageFetcherFragment(300,300)
                dialog.show(childFragmentManager, "")
                // The listener is set through a companion function of GeneralImageFetcherFragment
                // instead of on the dialog instance, and it is set again on each tap.
                GeneralImageFetcherFragment.setOnOptionSelectedListener(OnImageSelected())
            }
        }

        // Gson returns null for null JSON, so a missing "user" argument leaves user null: no
        // remote picture is loaded and later uploads are skipped.
        user = Gson().fromJson(userJson, User::class.java)
        if (user != null) {
            val options: RequestOptions = RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(R.drawable.employee)
                .error(R.drawable.employee)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
            val imagePath = "${user!!.profilePicture}"
            val path = "https://agri-portal.example/uploads/profile-picture/${imagePath}"
            Glide.with(this)
                .load(path)
                .error(R.drawable.farmer_avatar)
                .apply(options)
                .into(profilePic)
        }
    }

    /**
     * The chosen image is shown from its local URI before the upload starts, so the preview does
     * not wait for the server. The upload needs a parsed user and an attached activity; if either
     * is missing, only the preview changes.
     */
    private fun displayAndUploadImage(uri: Uri) {
        Glide.with(this)
            .load(uri)
            .centerCrop()
            .circleCrop()
            .placeholder(R.drawable.farmer_avatar)
            .error(R.drawable.farmer_avatar)
            .into(profilePic)
        if (user != null) {
            val context = activity
            if (context != null) {
                uploadImage(uri, user!!.id, context)
            }
        }

    }

    private fun uploadImage(
        uri: Uri,
        userId: Int,
        context: Context
    ) {
        progressBar.visibility = View.VISIBLE
        Toast.makeText(context, "Uploading Images", Toast.LENGTH_SHORT).show()

        val retrofit = ApiClient.getClient(requireActivity())
        val service = retrofit.create(ApiService::class.java)
        // The content URI is resolved to a file path through PathUtil2 so that the request body
        // can be built from a File.
        val path = PathUtil2(activity).getPath(uri)
        val file = File(path)
        val reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        // The server receives the bytes under the form field "photoFile" with the file's own name,
        // and the user id is sent alongside as a string.
        val body = MultipartBody.Part.createFormData("photoFile", file.name, reqFile)
        try {
            val call = service.uploadProfilePic(body, userId.toString())
            call.enqueue(object : Callback<ProfilePicUploadResponse> {
                override fun onResponse(
                    call: Call<ProfilePicUploadResponse>,
                    response: Response<ProfilePicUploadResponse>
                ) {
                    // Stops here when the fragment has left its activity or the activity is no
                    // longer running, so the hidden progress bar and Toast are not touched.
                    if (!isAdded || !ActivityUtil().isRunning(requireActivity())) return
                    progressBar.visibility = View.GONE
                    // Any non-2xx status counts as a failed upload; the response body is not read.
                    val message = if (response.isSuccessful) "Image uploaded successfully" else "Unable to upload images"
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(
                    call: Call<ProfilePicUploadResponse>,
                    t: Throwable
                ) {
                    // This is the same guard as in onResponse. isAdded is tested first, so
                    // requireActivity(), which throws once the fragment is detached, is only
                    // reached while it is attached.
                    if (!isAdded || !ActivityUtil().isRunning(requireActivity())) return
                    progressBar.visibility = View.GONE
                    Toast.makeText(context, "Unable to upload images", Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class OnImageSelected : GeneralImageFetcherFragment.OnOptionSelectedListener{
        /**
         * Both picker sources lead into the same preview-and-upload path, so camera and gallery
         * images are handled the same way.
         */
        override fun onCamera(uri: Uri) {
            displayAndUploadImage(uri)
        }

        override fun onGallery(uri: Uri) {
            displayAndUploadImage(uri)
        }
    }
}
