/*
 * Shows one farmer's header and a tabbed pager of detail pages, in an online or offline form
 * chosen once in onCreate from Constants.OFFLINE_MODE. Online, the farmer comes as JSON in the
 * "farmer" extra, fills the header, loads the avatar with Glide and feeds ViewPagerAdapter;
 * offline, the shared OfflineFarmer.offlineFarmer feeds OfflineViewPagerAdapter instead. Tapping
 * the picture runs a permission check, then the picker, then a local preview and a multipart
 * upload. Documents reported by DocumentDetailFragment2 go into the offline farmer, and leaving by
 * back or home in offline mode calls the static save listener.
 */
package sk.gov.renrilio.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.OfflineViewPagerAdapter
import sk.gov.renrilio.adapter.ViewPagerAdapter
import sk.gov.renrilio.entities.DocumentDetail
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.entities.response.ProfilePicUploadResponse
import sk.gov.renrilio.fragments.DocumentDetailFragment2
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.NetworkUtil
import sk.gov.renrilio.util.PathUtil

class FarmDetailActivity : AppCompatActivity() {

    /**
     * Set only in the online branch of onCreate, so in offline mode it stays null, and the upload
     * after picking a photo is skipped.
     */
    var farmer: Farmer? = null
    lateinit var phoneNumber: TextView
    lateinit var farmerName : TextView
    lateinit var viewPager: ViewPager2
    lateinit var toolbar: Toolbar
    lateinit var tabLayout: TabLayout
    lateinit var profilePic: ImageView
    lateinit var profilePicParent : View
    lateinit var back: ImageView
    lateinit var error: TextView

    /**
     * Lets the screen that opened this activity learn that the user left it in offline mode, and
     * whether that was an edit.
     */
    interface OnOfflineSaveListener  {
        fun onSave(isEdit:Boolean)
    }

    companion object {
        /**
         * Held in the companion, so it is shared by every instance and outlives this activity; the
         * caller must set it before starting the activity for the offline save to be reported.
         */
        private var offlineSaveListener:OnOfflineSaveListener?=null
        private var isEditing = false

        /**
         * Replaces any earlier listener and flag. The last call wins for all later instances.
         */
        fun setOnOfflineSaveListener(listener:OnOfflineSaveListener,isEdit:Boolean) {
            offlineSaveListener=listener
            isEditing=isEdit
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_farm_detail_2)

        // Registered through a static setter on the fragment class, so it must run before the
        // pager creates that fragment for selections to reach this activity.
        DocumentDetailFragment2.setOnDocumentSelectedListener(OnDocumentSelected())

        error = findViewById(R.id.error)
        profilePicParent = findViewById(R.id.profilePicParent)
        phoneNumber = findViewById(R.id.phoneNumber)
        profilePic = findViewById(R.id.profilePic)
        farmerName = findViewById(R.id.farmerName)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "Farmer Detail"
            setDisplayHomeAsUpEnabled(true)
        }


        profilePicParent.setOnClickListener {
            permissionSetup()
        }


        // The flag is read here only once. A later change made in onResume affects only the back
        // and home handling, not which pager is shown.
        if(!Constants.OFFLINE_MODE) {
            // A missing extra or a null user leaves the header fields blank, and the picture URL
            // ends in "null". Glide then falls back to the avatar drawable.
            farmer = Gson().fromJson<Farmer>(intent.getStringExtra("farmer"), Farmer::class.java)
            phoneNumber.text = farmer?.phoneNumber
            farmerName.text = farmer?.firstName

            val options = RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(R.drawable.farmer_avatar)
                .error(R.drawable.farmer_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)

            val profilePictureUrl =
                "https://farm-registry.example/uploads/profile-picture/${farmer?.user?.profilePicture}"
            // The error drawable is set both on the request and in options. Either one shows the
            // default avatar when loading fails.
            Glide.with(this).load(profilePictureUrl).error(R.drawable.farmer_avatar).apply(options).into(profilePic)


            // Opens the dialer with the number filled in and does not place the call. The listener
            // is attached only in online mode.
            phoneNumber.setOnClickListener {
                startActivity(
                    Intent(
                        Intent.ACTION_DIAL, Uri.parse("tel:${farmer?.phoneNumber}")
                    )
                )
            }

            setupViewPager(farmer)
        }else{
            setupOfflineViewPager(OfflineFarmer.offlineFarmer)
        }

    }

    /**
     * Runs the picker at once if storage read permission is already granted. Otherwise it asks
     * first, and permissionCallback opens the picker on a grant.
     */
    private fun permissionSetup() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionCallback.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            println("Permission isGranted")
            pickPhoto()
        }
    }

    private fun pickPhoto(){
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        // Several images may be selected, but the result handler uses only one.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        resultLauncher.launch(intent)
    }

    /**
     * Registered as a property initializer, so it is in place before the activity starts, as
     * registerForActivityResult requires.
     */
    private val permissionCallback: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            when (it) {
                true -> {
                   println("Permission has been granted by user")
                    pickPhoto()

                }
                // On a denial the picker is not opened, and the user must tap the picture again to
                // be asked again.
                false -> Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * A cancelled pick, or any result other than RESULT_OK, leaves the picture and the server
     * untouched.
     */
    var resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            // The picker allows several images; then they come in clipData and the first is used.
            val picked: Uri? = data?.data ?: data?.clipData?.getItemAt(0)?.uri
                val options = RequestOptions()
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.farmer_avatar)
                    .error(R.drawable.farmer_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)

                // Shows the chosen image before the upload. The preview stays even if the upload
                // later fails.
                Glide.with(this).load(picked).centerCrop().circleCrop().placeholder(R.drawable.farmer_avatar).error(R.drawable.farmer_avatar).into(profilePic)
                // Uploads only when an online farmer with a user is loaded; user.id is the target
                // of the upload.
                farmer?.user?.let { user -> uploadImage(picked, user.id) }



        }
    }

    /**
     * Turns the content Uri into a file path through PathUtil, wraps that file as the "photoFile"
     * form part, and sends it with the user id as a string. The result is reported only by a
     * toast.
     */
    private fun uploadImage(path: Uri?, userId: Int){
        Toast.makeText(this,"Uploading Images",Toast.LENGTH_SHORT).show()

        val api = ApiClient.getClient(this).create(ApiService::class.java)
        val uploadedFile: String = PathUtil.getPath(this,path)
        val file = File(uploadedFile)
        // The part's media type is sent as multipart/form-data, not as the image's own type.
        val requestBody: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val profilePicture = MultipartBody.Part.createFormData("photoFile", file.name, requestBody)


        // The try covers only creating and enqueuing the call. Errors from the file steps above
        // are not caught here.
        try {
            val call = api.uploadProfilePic(profilePicture, userId.toString())
            call.enqueue(object :Callback<ProfilePicUploadResponse>{
                override fun onResponse(
                    call: Call<ProfilePicUploadResponse>,
                    response: Response<ProfilePicUploadResponse>
                ) {
                    // Treats an HTTP error status like a network failure, so the user sees the
                    // same failure toast in both cases.
                    if (!response.isSuccessful) return onFailure(call, Exception(response.message()))
                    Toast.makeText(this@FarmDetailActivity,"Image uploaded successfully",Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(call: Call<ProfilePicUploadResponse>, t: Throwable) {
                    Toast.makeText(this@FarmDetailActivity,"Unable to upload images",Toast.LENGTH_SHORT).show()
                }

            })

        }catch (e:Exception){
            e.printStackTrace()
        }


    }

    /**
     * Looks up the tab layout and pager here, not in onCreate, so they are bound only when a pager
     * is set up.
     */
    @SuppressLint("WrongConstant")
    fun setupViewPager(farmer: Farmer?){
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.pager)
        val viewPagerAdapter = ViewPagerAdapter(farmer,supportFragmentManager, lifecycle)
        viewPager.adapter = viewPagerAdapter

        // The tab count comes from the adapter. getTitle only names each position.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = getTitle(position)
        }.attach()
    }

    /**
     * Matches setupViewPager except for the adapter, which is built from the offline farmer.
     */
    @SuppressLint("WrongConstant")
    fun setupOfflineViewPager(farmer: OfflineFarmer){
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.pager)
        val viewPagerAdapter = OfflineViewPagerAdapter(farmer,supportFragmentManager, lifecycle)
        viewPager.adapter = viewPagerAdapter

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = getTitle(position)
        }.attach()
    }


    /**
     * Positions 0 to 9 have names; any other position gets an empty title. For example, an adapter
     * with 11 pages would leave its last tab blank.
     */
    fun getTitle(position: Int): String {
        return when (position) {
            0 -> "Farmer Detail"
            1 -> "Land Detail"
            2 -> "Document Detail"
            3 -> "PIS Detail"
            4 -> "Crop Detail"
            5 -> "Benefit Detail"
            6 -> "Bank Detail"
            7 -> "Insurances"
            8 -> "Family Members"
            9 -> "Livestock Detail"
            else -> ""
        }
    }

    inner class OnDocumentSelected:DocumentDetailFragment2.OnDocumentSelectedListener{
        override fun onSelected(documentDetail: DocumentDetail) {
            // Appends to the shared offline farmer in either mode and does not check for
            // duplicates, so choosing the same document twice adds it twice.
            OfflineFarmer.offlineFarmer.documentDetails.add(documentDetail)
        }

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The listener is called only in offline mode. Online, home just closes the
                // screen.
                if(Constants.OFFLINE_MODE) {
                    if (offlineSaveListener != null) {
                        offlineSaveListener?.onSave(isEditing)
                    }
                }
                finish()
                return true
            }

            R.id.logout -> {

                // Choosing Yes closes every activity in this task through finishAffinity. Choosing
                // No only dismisses the dialog.
                AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton(
                        "Yes"
                    ) { dialog, whichButton -> finishAffinity() }
                    .setNegativeButton("No", null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }


            else -> {
            }
        }
        // The logout and unknown-item cases also reach this line, and the superclass decides the
        // result for them.
        return super.onOptionsItemSelected(item)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.farmer_detail_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // Same reporting as the home button, so both ways of leaving save the offline edit.
        if(Constants.OFFLINE_MODE) {
            if(offlineSaveListener!=null){
                offlineSaveListener?.onSave(isEditing)
            }
        }
        super.onBackPressed()
    }

    override fun onResume() {
        // Checked before super.onResume on every resume. The flag is only ever set to true here;
        // nothing in this activity sets it back to false.
        if(!NetworkUtil.isInternetAvailable(this)){
            Constants.OFFLINE_MODE=true
        }
        super.onResume()
    }
}
