/*
 * Hosts the app's main screen: a navigation drawer around a single fragment container, with a
 * toolbar notification badge and an options menu. onCreate sets up the drawer toggle, commits a
 * start fragment chosen by role, and registers OnHomeMenuClick with HomeMenuAdapter. That class
 * matches menu label strings and either replaces the container or opens a dialog fragment. A QR
 * scan runs as a chain: a camera permission request, then the scanner activity, then
 * onActivityResult, which opens a SingleFarmerFragment for the scanned code. Logout clears stored
 * session values in SharedPref before starting LoginActivity.
 */
package sk.gov.renrilio.activities

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.HomeMenuAdapter
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.fragments.ApproveNewsFeedFragment
import sk.gov.renrilio.fragments.EmployeeList2Fragment
import sk.gov.renrilio.fragments.NewsFeedFragment
import sk.gov.renrilio.fragments.NotificationFragment
import sk.gov.renrilio.fragments.OfficersListFragment
import sk.gov.renrilio.fragments.PlaceSelector2Fragment
import sk.gov.renrilio.fragments.PrivacyPolicyFragment
import sk.gov.renrilio.fragments.SingleFarmerFragment
import sk.gov.renrilio.fragments.SyncFragment6
import sk.gov.renrilio.fragments.dashboard.DashboardHostFragment
import sk.gov.renrilio.fragments.report.Filter
import sk.gov.renrilio.fragments.report.ReportHostFragment
import sk.gov.renrilio.util.DropDownUtil
import java.util.Locale

/**
 * The layout must provide the cart_badge, notification, toolbar, drawer_layout and frame ids.
 * onCreate looks up all but frame, which is the container every fragment transaction here targets.
 */
class DrawerActivity : AppCompatActivity() {

    /**
     * Shows the unread notification count, which comes from SharedPref in onResume and is later
     * changed by OnNotificationCountChange.
     */
    lateinit var countBadge: TextView
    lateinit var notification: ImageView
    private var qrScanIntegrator: IntentIntegrator? = null

    /**
     * Assigned in onCreate. replaceFragment and the QR menu entry both close it, so neither may
     * run before onCreate.
     */
    lateinit var drawer: DrawerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drawer)

        countBadge = findViewById(R.id.cart_badge)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        notification = findViewById(R.id.notification)

        drawer = findViewById(R.id.drawer_layout)
        // The same string resource serves as both the open and the close description of the
        // toggle.
        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.app_name,
            R.string.app_name
        )
        drawer.addDrawerListener(toggle)
        // Matches the toolbar's drawer icon to whether the drawer is currently open or closed.
        toggle.syncState()

        // The start fragment is committed without a back stack entry, so it stays underneath every
        // fragment that replaceFragment adds.
        displayDefaultFrame()

        HomeMenuAdapter.setOnHomeMenuClick(OnHomeMenuClick())
    }

    override fun onResume() {
        // Read on each resume. For example, 12 shows "9+", 3 shows "3", and 0 or below hides the
        // badge while keeping its layout space.
        val count = SharedPref.getInt(this@DrawerActivity, "notificationCount")
        if (count > 0) {
            countBadge.visibility = View.VISIBLE
            if (count > 9) {
                countBadge.text = "9+"
            } else {
                countBadge.text = count.toString()
            }
        } else {
            countBadge.visibility = View.INVISIBLE
        }

        // The listener is set again on every resume. Each tap registers a fresh
        // OnNotificationCountChange before the dialog opens, so count changes made inside it reach
        // this badge.
        notification.setOnClickListener {
            val notificationFragment = NotificationFragment()
            NotificationFragment.setOnNotificationCountChangeListener(OnNotificationCountChange())
            notificationFragment.show(supportFragmentManager, "")
        }

        super.onResume()
    }

    fun replaceFragment(fragment: Fragment) {
        // Committing on a destroyed fragment manager throws, so the request is dropped instead.
        if (supportFragmentManager.isDestroyed) return
        // Each call adds one back stack entry, and onBackPressed counts these entries to decide
        // between leaving and popping.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame, fragment)
            .addToBackStack("test")
            .commit()

        // Closes the drawer after menu-driven navigation so the new fragment is visible.
        drawer.closeDrawer(GravityCompat.START)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Logout is handled here, but super is still called and its return value is passed on.
        if (item.itemId == R.id.logout) {
            showLogoutDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.farmer_detail_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Back always asks first and does not call super. On Quit with at most one back stack entry,
     * the home screen is launched and this activity stays in the background; with more entries,
     * one is popped. For example, after two menu navigations the count is 2 and Quit returns to
     * the first; after one, the count is 1 and Quit goes home.
     */
    override fun onBackPressed() {
        val builder = AlertDialog.Builder(this@DrawerActivity)
        builder.setTitle("Confirm Exit")
        builder.setMessage("Are you sure you want to quit?")

        builder.setPositiveButton("Quit") { dialog, which ->
            val count = supportFragmentManager.backStackEntryCount

            if (count <= 1) {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                // Opens the launcher in its own task rather than inside this app's task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else {
                supportFragmentManager.popBackStack()
            }
        }

        builder.setNegativeButton("Cancel") { dialog, which ->
            dialog.dismiss()
        }

        val alert = builder.create()
        alert.show()
    }

    /**
     * Shared by the options menu item and the drawer's "logout" label. On Yes, the uid is reset to
     * 0 and the stored assignedPlace and notification count are cleared. LoginActivity then starts
     * and this activity finishes, so back from login does not return here; No only closes the
     * dialog.
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(this@DrawerActivity)
            .setTitle("Logout")
            .setMessage("Are you sure you want to logout?")
            .setPositiveButton("Yes") { dialog: DialogInterface, which: Int ->
                SharedPref.putInt(this, "uid", 0)
                SharedPref.putString(
                    this@DrawerActivity, "assignedPlace",
                    null
                )
                SharedPref.putInt(this, "notificationCount", 0)
                startLoginActivity()
                finish()
            }
            .setNegativeButton("No", null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    private fun startLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    /**
     * Labels are lowercased with the default locale and matched exactly, and a label not listed
     * does nothing. Dashboard, employees, news feed approval, report and news feed go through
     * replaceFragment. Privacy policy, officers, add farmer and sync open as dialog fragments over
     * the current screen.
     */
    inner class OnHomeMenuClick : HomeMenuAdapter.OnItemClickListener {
        override fun onClick(menu: String) {
            val selected: String = menu.lowercase(Locale.getDefault())
            when (selected) {
                "privacy policy" -> {
                    val privacyPolicyFragment = PrivacyPolicyFragment()
                    val bundle = Bundle().apply {
                        // Tells PrivacyPolicyFragment that it was opened from this screen.
                        putBoolean("fromDashboard", true)
                    }
                    privacyPolicyFragment.arguments = bundle
                    privacyPolicyFragment.show(supportFragmentManager, "")
                }
                "view dashboard" -> {
                    val dashboardHostFragment = DashboardHostFragment()
                    replaceFragment(dashboardHostFragment)
                }
                "view employees" -> {
                    val employeeListFragment = EmployeeList2Fragment()
                    replaceFragment(employeeListFragment)
                }
                "approve news feed" -> {
                    val approveNewsFeedFragment = ApproveNewsFeedFragment()
                    replaceFragment(approveNewsFeedFragment)
                }
                "contact officers" -> {
                    val officersListFragment = OfficersListFragment()
                    officersListFragment.show(supportFragmentManager, "")
                }
                "view report" -> {
                    val reportHostFragment = ReportHostFragment()
                    replaceFragment(reportHostFragment)
                }
                "add farmer" -> {
                    val placeSelector2Fragment = PlaceSelector2Fragment()
                    placeSelector2Fragment.show(supportFragmentManager, "")
                }
                "scan qr code" -> {
                    // Only asks for the camera permission; the scan itself starts from
                    // onRequestPermissionsResult once permission is granted.
                    setupScanner()
                    drawer.closeDrawer(GravityCompat.START)
                }
                "sync offline data" -> {
                    val syncFragment = SyncFragment6()
                    // Leaves onClick without showing the dialog when the fragment manager is
                    // already destroyed.
                    if (supportFragmentManager.isDestroyed) return
                    syncFragment.show(supportFragmentManager, "")
                }
                "view news feed" -> {
                    val newsFeedFragment = NewsFeedFragment()
                    replaceFragment(newsFeedFragment)
                }
                "messages" -> {
                    // Only the farmer role gets a message dialog, with the stored uid as
                    // receiverId; other roles get nothing from this label.
                    if (selected == "messages" && Constants.SELECTED_ROLE == "ROLE_FARMER") {
                        val messageSenderFragment = MessageSenderFragment()
                        messageSenderFragment.arguments = Bundle().apply {
                            putInt("receiverId", SharedPref.getInt(this@DrawerActivity, "uid"))
                        }
                        messageSenderFragment.show(supportFragmentManager, "")
                    }
                }
                "logout" -> {
                    showLogoutDialog()
                }
            }
        }
    }

    private fun displayDefaultFrame() {
        // Roles other than the staff roles start on the news feed
        if (Constants.SELECTED_ROLE != "ROLE_SUPER_ADMIN" &&
            Constants.SELECTED_ROLE != "ROLE_DISTRICT_ADMIN" &&
            Constants.SELECTED_ROLE != "ROLE_BLOCK_OFFICER" &&
            Constants.SELECTED_ROLE != "ROLE_FIELD_OFFICER" &&
            Constants.SELECTED_ROLE != "ROLE_DATA_ENTRY" &&
            Constants.SELECTED_ROLE != "ROLE_EXECUTIVES" &&
            Constants.SELECTED_ROLE != "ROLE_APPROVING_AUTHORITY"
        ) {
            val newsFeedFragment = NewsFeedFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.frame, newsFeedFragment)
                .commit()
        } else {
            // Any of the seven staff roles listed above lands here and starts on the dashboard,
            // not the news feed.
            val dashboardHostFragment = DashboardHostFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.frame, dashboardHostFragment)
                .commit()
        }
    }

    /** FARMER QR CODE SCANNER **/
    private fun setupScanner() {
        // Request code 100 ties this request to the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            this@DrawerActivity,
            arrayOf(Manifest.permission.CAMERA),
            100
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            // An empty result array, which occurs when the request is interrupted, counts as
            // denied. Denial is only logged, and no scan starts.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.i("TAG", "Permission has been denied by user")
            } else {
                Log.i("TAG", "Permission has been granted by user")
                startQrScan()
            }
        }
    }

    /**
     * Launches the scanner with CustomQRcodeActivity as the capture screen, a fixed orientation
     * and every barcode format accepted; the result arrives in onActivityResult.
     */
    private fun startQrScan() {
        val intentIntegrator = IntentIntegrator(this)
        intentIntegrator.setCaptureActivity(CustomQRcodeActivity::class.java)
        intentIntegrator.setOrientationLocked(true)
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        intentIntegrator.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for results that do not belong to a scan, and those are
        // handed to super.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        when {
            result != null -> {
                when {
                    // No contents means the scan ended without a code, for example when the user
                    // backs out.
                    result.contents == null -> {
                        Toast.makeText(
                            this,
                            getString(R.string.result_not_found),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else -> {
                        Toast.makeText(this, result.contents, Toast.LENGTH_SHORT).show()
                        // The scanned text is passed on unchanged as farmerCode.
                        val farmerFragment = SingleFarmerFragment()
                        val args = Bundle().apply {
                            putString("farmerCode", result.contents)
                        }
                        farmerFragment.arguments = args
                        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
                        // Added by tag without a container view. commitAllowingStateLoss avoids an
                        // exception if state was already saved when this result arrives, at the
                        // cost of possibly losing the transaction on restore.
                        ft.add(farmerFragment, "snooze_dialog")
                        ft.commitAllowingStateLoss()
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
    /** FARMER QR CODE SCANNER **/

    inner class OnNotificationCountChange : NotificationFragment.OnNotificationCountChange {
        /**
         * Sets only the text; badge visibility and the 9+ cap are applied in onResume.
         */
        override fun onChange(count: Int) {
            countBadge.text = count.toString()
        }
    }

    /**
     * Builds a farmer filter for the given verification status, scoped by the assignedPlace JSON
     * saved in SharedPref. With nothing saved, only the status is set.
     */
    private fun getFilter(status: Int): Filter.FarmerFilter {
        val filter = Filter.FarmerFilter()
        val dropDownUtil = DropDownUtil(this)

        val assignedPlaceJson = SharedPref.getString(this, "assignedPlace")
        filter.verificationStatus = status

        if (assignedPlaceJson != null) {
            val assignedPlace = Gson().fromJson(assignedPlaceJson, AssignedPlace2::class.java)
            // Head office gets every district from DropDownUtil. Their blocks are nulled on those
            // same objects, so the filter carries districts only.
            if (assignedPlace.isHeadOffice == true) {
                for (district in dropDownUtil.districts) {
                    district.blocks = null
                }
                assignedPlace.districts = dropDownUtil.districts
            } else {
                // Other places keep at most the one district whose id matches the assigned
                // district. If none is assigned or none matches, the list stays empty.
                val districts = ArrayList<District>()
                for (district in dropDownUtil.districts) {
                    if (assignedPlace.district != null) {
                        if (district.id == assignedPlace.district!!.id) {
                            districts.add(district)
                            break
                        }
                    }
                }
                assignedPlace.districts = districts
            }

            if (assignedPlace.district != null) {
                filter.district = assignedPlace.district
            } else {
                filter.district = null
            }

            // Blocks, wards and gpus come straight from the stored place, and both dates are
            // cleared.
            filter.districts = assignedPlace.districts as ArrayList<District>
            filter.blocks = assignedPlace.blocks
            filter.wards = assignedPlace.wards
            filter.gpus = assignedPlace.gpus
            filter.startDate = null
            filter.endDate = null
        }

        return filter
    }

}
