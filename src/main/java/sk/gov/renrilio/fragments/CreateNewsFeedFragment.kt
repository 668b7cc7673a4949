/*
 * Collects a news feed post (text plus either queued images or one video) and sends it in two
 * stages. onViewCreated binds the views, fills the location fields by role and wires the buttons.
 * Picking media queues it in postImages or postVideo and rebinds btnPost, so the next press calls
 * createPost with PICK_PHOTO or PICK_VIDEO. createPost creates the post first and stores the
 * returned id in newsFeedId, which every later image or video request sends with its file. Images
 * go one request at a time, driven by totalUploadedImages, while a video goes in a single request.
 */
package sk.gov.renrilio.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.AssignedPlace
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.entities.response.CreatePostResponse
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.PathUtil

class CreateNewsFeedFragment : Fragment() {
    lateinit var avatar: ImageView
    /**
     * PICK_PHOTO (0) and PICK_VIDEO (1) are the type codes createPost compares; the default -1
     * matches neither and takes the text-only branch.
     */
    var PICK_PHOTO: Int = 0

    lateinit var progressBar: ProgressBar
    lateinit var addVideo: ImageView
    /**
     * Set by the video picker and reset to null as soon as its upload starts.
     */
    var postVideo: Uri? = null
    /**
     * Starts at -1 and is replaced by postId from the create reply; if that reply has no body the
     * id becomes null and is sent as the string "null".
     */
    var newsFeedId: Int?=-1
    lateinit var btnPost: View
    lateinit var addImage: ImageView
    /**
     * Images in the order they were picked; totalUploadedImages doubles as the index of the next
     * one to send.
     */
    var postImages = arrayListOf<Uri>()
    /**
     * These four are filled by setLocation and stay null for any role it does not match.
     */
    var selectedDistrict: District? = null
    var selectedBlock: Block? = null
    var selectedGpu: GPU? = null
    var selectedWard: Ward? = null
    var totalUploadedImages = 0
    var PICK_VIDEO: Int = 1

    /**
     * Both launchers are field initializers because AndroidX requires registerForActivityResult to
     * be called before the fragment is created.
     */
    private val permissionCallback =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            // pick a video if permission was granted, otherwise tell the user
            if (isGranted) {
                println("Permission has been granted by user")
                pickVideo()
            } else {
                Toast.makeText(requireContext(), "Permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    var videoResultLauncher = registerForActivityResult<Intent, ActivityResult>(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode === Activity.RESULT_OK) {
            val data: Intent? = result.data

            val img = ImageView(activity)
            img.layoutParams = LinearLayout.LayoutParams(80, 80)
            // The uri is stored before the size check, so it stays set even when the file is
            // rejected; it is only sent if btnPost is bound to PICK_VIDEO.
            postVideo = data?.data!!
            val pfd: AssetFileDescriptor? =
                activity?.contentResolver?.openAssetFileDescriptor(data?.data!!, "r")
            // Limit is 10,000,000 bytes. AssetFileDescriptor reports -1 for an unknown length,
            // which passes; a null descriptor skips the block and leaves btnPost as it was.
            pfd?.length?.let {
                if (it>10000000) {//10 mb
                    Toast.makeText(
                        activity,
                        "Video should be less than 10 MB",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }else{
                    // Rebinding the button makes the latest pick decide the type: choosing an
                    // image after this rebinds it to PICK_PHOTO.
                    btnPost.setOnClickListener {
                        if (post.text.isNotEmpty()) {
                            createPost(PICK_VIDEO)
                        } else {
                            Toast.makeText(
                                activity,
                                "Post cannot be empty",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.create_news_feed2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnPost = view.findViewById(R.id.btnPost)
        horizontalLayout = view.findViewById(R.id.horizontalLayout)
        post = view.findViewById(R.id.post)
        avatar = view.findViewById(R.id.avatar)
        addVideo = view.findViewById(R.id.addVideo)
        addImage = view.findViewById(R.id.addImage)
        progressBar = view.findViewById(R.id.progressBar)

        // Runs before any post can be made, so createPost always sees the location resolved for
        // the current role.
        setLocation()
        val myImage = arguments?.getString("avatar")

        activity?.let { Glide.with(it).load(myImage).circleCrop().into(avatar) }
        addImage.setOnClickListener { v: View? ->


            // display the image picker
            val generalImageFetcherFragment = GeneralImageFetcherFragment(500, 500)
            generalImageFetcherFragment.show(childFragmentManager, "")

            // set callbacks to extract image from Gallery or Camera
            GeneralImageFetcherFragment.setOnOptionSelectedListener(OnImageSelected())

        }
        addVideo.setOnClickListener {
            videoPermission()
        }
        // Text-only binding; picking media replaces it until the fragment's view is created again.
        btnPost.setOnClickListener {
            if (post.text.isNotEmpty()) {
                createPost(-1)
            } else {
                Toast.makeText(
                    activity,
                    "Post cannot be empty",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    /**
     * Only shows a 150x150 center-cropped thumbnail and queues the uri; nothing is sent until the
     * user presses btnPost.
     */
    fun displayAndUploadImage(uri: Uri) {
        val img = ImageView(activity)
        img.layoutParams = LinearLayout.LayoutParams(150, 150)
        img.scaleType = ImageView.ScaleType.CENTER_CROP
        postImages.add(uri)
        img.setImageURI(uri)
        horizontalLayout.addView(img)
        btnPost.setOnClickListener {
            if (post.text.isNotEmpty()) {
                createPost(PICK_PHOTO)
            } else {
                Toast.makeText(
                    activity,
                    "Post cannot be empty",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * The post is created before any media because the uploads need the id from its reply; type
     * picks which upload chain, if any, follows.
     */
    private fun createPost(type: Int) {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(requireActivity()).create(
            ApiService::class.java
        )
        // Null when the fragment is detached, in which case the string "null" is sent as the user
        // id.
        val uid = activity?.let { SharedPref.getInt(it, "uid") }
        val call = apiService.createPost(
            Post(
                post.text.toString(),
                selectedDistrict,
                selectedBlock,
                selectedGpu,
                selectedWard
            ),
            uid.toString()
        )
        call.enqueue(object : Callback<CreatePostResponse> {
            override fun onResponse(
                call: Call<CreatePostResponse>,
                response: retrofit2.Response<CreatePostResponse>
            ) {
                // An error status creates no post, so nothing is uploaded for it.
                if (!response.isSuccessful) return onFailure(call, Throwable(response.message()))
                val createPostResponse = response.body()
                newsFeedId=createPostResponse?.postId

                // PICK_PHOTO with an empty queue cannot normally happen, since only queuing an
                // image binds PICK_PHOTO, but it is handled as a finished post.
                if (type == PICK_PHOTO) {
                    if (postImages.size > 0) {
                        totalUploadedImages = 0
                        uploadImage(postImages[0])
                    } else {
                        progressBar.visibility = View.GONE
                        showAlert("News feed created successfully...You will be able to see it after verification by department officials")

                        post.setText("")
                        if (postImages.size > 0) {
                            postImages.clear()
                        }
                        if (horizontalLayout.childCount > 0) {
                            horizontalLayout.removeAllViews()
                        }
                    }

                } else if (type == PICK_VIDEO && postVideo != null) {
                    // The video goes with this post only; a later post without a new pick is
                    // text only.
                    uploadVideo(postVideo!!)
                    postVideo = null
                } else {
                    // Reached for text-only posts and for PICK_VIDEO with no video; thumbnails are
                    // cleared but the typed text is kept.
                    progressBar.visibility = View.GONE
                    if (horizontalLayout.childCount > 0) {
                        horizontalLayout.removeAllViews()
                    }
                    showAlert("News feed created successfully...You will be able to see it after verification by department officials")
                }


            }

            // Queued images, postVideo and the button binding are all left in place, so pressing
            // post again retries the whole post.
            override fun onFailure(call: Call<CreatePostResponse>, t: Throwable) {
                progressBar.visibility = View. GONE
                Toast.makeText(
                    activity,
                    "Unable to create a post",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * The OK button has no action of its own; pressing it only closes the dialog.
     */
    private fun showAlert(message: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setPositiveButton("OK") { dialog, which ->
        }
        builder.show()
    }


    /**
     * Camera and gallery results are handled the same way: both are queued for the next post.
     */
    inner class OnImageSelected : GeneralImageFetcherFragment.OnOptionSelectedListener {
        override fun onCamera(uri: Uri) {
            displayAndUploadImage(uri)
        }

        override fun onGallery(uri: Uri) {
            displayAndUploadImage(uri)
        }

    }


    /**
     * Sends one image; its callback starts the next one, so at most one image request is in flight
     * at a time.
     */
    private fun uploadImage(uri: Uri) {
        Toast.makeText(activity, "Uploading Images", Toast.LENGTH_SHORT)
            .show()
        val apiService = ApiClient.getClient(requireContext()).create(
            ApiService::class.java
        )
        val path = PathUtil.getPath(activity, uri)
        val file = File(path)
        // The file goes in a multipart part named "image", with the local file name as its
        // filename.
        val requestFile: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val body: MultipartBody.Part = MultipartBody.Part.createFormData("image", file.name, requestFile)


            try {

        // Every image is attached to the post made by createPost through newsFeedId.
        val call = apiService.uploadNewsFeedImage(body,newsFeedId.toString())
                call.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        // Images upload one at a time, each starting from the previous reply. The
                        // counter is also the index of the next image: with 3 queued, replies at
                        // counts 1 and 2 start images 1 and 2, and count 3 finishes. An error
                        // status ends the chain as a failure does.
                        if (!response.isSuccessful) return onFailure(call, Throwable(response.message()))
                        totalUploadedImages++
                        if (postImages.size > totalUploadedImages) {
                            uploadImage(postImages[totalUploadedImages])
                        } else {
                            progressBar.visibility = View.GONE
                            if (postImages.size > 0) {
                                postImages.clear()
                            }
                            post.setText("")
                            showAlert("News feed created successfully...You will be able to see it after verification by department officials")
                            if (horizontalLayout.childCount > 0) {
                                horizontalLayout.removeAllViews()
                            }
                            // notify the listener that a post was created
                            onNewsFeedCreated?.onCreated()
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        // The images not sent are dropped with the ones shown, so the next post
                        // does not send them again.
                        progressBar.visibility = View.GONE
                        postImages.clear()
                        if (horizontalLayout.childCount > 0) {
                            horizontalLayout.removeAllViews()
                        }
                        Toast.makeText(
                            activity,
                            "Unable to upload some images",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                })
            }catch (e:Exception){
                e.printStackTrace()
            }

    }

    /**
     * Decides where the post is located from SELECTED_ROLE; any other role leaves all four
     * location fields null.
     */
    private fun setLocation() {

        if (Constants.SELECTED_ROLE == "ROLE_DISTRICT_ADMIN"
            || Constants.SELECTED_ROLE == "ROLE_FIELD_OFFICER"
            || Constants.SELECTED_ROLE == "ROLE_DATA_ENTRY"){
            // Staff roles store one AssignedPlace JSON. Gson returns null for null input, hence
            // the safe calls on assignedPlace.
            val assignedPlace = Gson().fromJson(activity?.let { SharedPref.getString(it, "assignedPlace") }, AssignedPlace::class.java)
            selectedDistrict = assignedPlace?.district
            selectedBlock=assignedPlace?.block
            selectedGpu=assignedPlace?.gpu
            selectedWard=assignedPlace?.selectedWard
        }
        else if (Constants.SELECTED_ROLE == "ROLE_FARMER"){
            // Farmers store each level as its own JSON string, so each level can be missing on its
            // own.
            selectedDistrict = Gson().fromJson(activity?.let { SharedPref.getString(it, "district") }, District::class.java)
            selectedBlock = Gson().fromJson(activity?.let { SharedPref.getString(it, "block") }, Block::class.java)
            selectedGpu = Gson().fromJson(activity?.let { SharedPref.getString(it, "gpu") }, GPU::class.java)
            selectedWard = Gson().fromJson(activity?.let { SharedPref.getString(it, "ward") }, Ward::class.java)
        }

    }

    companion object {
        /**
         * Shared by every instance. It is called only after an image chain or a video upload
         * succeeds, not after a text-only post.
         */
        var onNewsFeedCreated: OnNewsFeedCreated? = null
        fun setOnNewsFeedCreatedListener(onNewsFeedCreated: OnNewsFeedCreated) {
            this.onNewsFeedCreated = onNewsFeedCreated
        }

    }

    /**
     * Lets another screen learn that a post with media went through.
     */
    interface OnNewsFeedCreated {

        fun onCreated()
    }
    lateinit var horizontalLayout: LinearLayout
    lateinit var post: EditText


    /**
     * Request body for createPost: the text plus the four location levels, any of which may be
     * null.
     */
    private data class Post(var post: String,
                            var district: District?,
                            var block: Block?,
                            var gpu: GPU?,
                            var ward: Ward?)




    /**
     * Sends the single video in one request; createPost has already cleared postVideo, so a retry
     * after failure posts text only.
     */
    private fun uploadVideo(videoUri: Uri) {
        Toast.makeText(activity, "Uploading Video", Toast.LENGTH_SHORT).show()

        val apiService =
            ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        val path = PathUtil.getPath(activity, videoUri)
        val file = File(path)
        val requestFile: RequestBody =
            RequestBody.create(MediaType.parse("multipart/form-data"), file)
        /**
         * Sent in a multipart part named "video", with the local file name as its filename.
         */
        val body = MultipartBody.Part.createFormData("video", file.name, requestFile)

        try {
            val call = apiService.uploadNewsFeedVideo(body,newsFeedId.toString())
            // A successful reply clears the form; an error status takes the failure path.
            call.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    if (!response.isSuccessful) return onFailure(call, Throwable(response.message()))
                    progressBar.visibility = View.GONE
                    showAlert("News feed created successfully...You will be able to see it after verification by department officials")
                    onNewsFeedCreated?.onCreated()
                    if (horizontalLayout.childCount > 0) {
                        horizontalLayout.removeAllViews()
                    }
                    post.setText("")
                }

                // Unlike a failed image chain, this path also clears the typed text.
                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    if (horizontalLayout.childCount > 0) {
                        horizontalLayout.removeAllViews()
                    }
                    post.setText("")
                    Toast.makeText(
                        activity,
                        "Unable to upload images",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE only if it is not held; permissionCallback opens the picker
     * once access is granted.
     */
    private fun videoPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // permission not granted
            permissionCallback.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            // permission already granted
            pickVideo()

        }
    }

    /**
     * Opens a content chooser limited to MP4 files; the chosen uri comes back through
     * videoResultLauncher.
     */
    private fun pickVideo() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("video/mp4")
        videoResultLauncher.launch(intent)
    }
}
