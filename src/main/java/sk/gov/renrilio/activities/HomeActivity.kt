/*
 * Shows the home screen as a two-column grid of menu tiles, with entries chosen by the role in
 * Constants.SELECTED_ROLE. onCreate only sets the layout, and the grid is built in onResume, so it
 * is rebuilt each time the screen returns to the front. Because of this, a role changed elsewhere
 * is reflected on return. getMenu turns the current role into an ordered list of label and icon
 * pairs, and that list is handed to a new HomeMenuAdapter.
 */
package sk.gov.renrilio.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsavex.mla.util.SharedPref

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.HomeMenu
import sk.gov.renrilio.adapter.HomeMenuAdapter
import sk.gov.renrilio.util.MiddleDividerItemDecoration

class HomeActivity: AppCompatActivity() {
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        SharedPref.getInt(this,"uid")
    }

    override fun onResume() {
        // The lookup repeats on every resume but returns the same RecyclerView from the layout set
        // once in onCreate, which is why the decoration count below still sees dividers added
        // earlier.
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        // A fresh adapter built from getMenu on each resume means the tiles always match the role
        // current at that moment.
        recyclerView.adapter = HomeMenuAdapter(getMenu(),this)
        // The dividers stay on the view, so they are added on the first resume only.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(MiddleDividerItemDecoration(recyclerView.context, RecyclerView.VERTICAL))
            recyclerView.addItemDecoration(MiddleDividerItemDecoration(recyclerView.context, RecyclerView.HORIZONTAL))
        }
        // Replaces the layout manager and adapter set above with equivalent new ones, built from
        // the RecyclerView's own context.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 2)
        recyclerView.adapter = HomeMenuAdapter(getMenu(),this)
        super.onResume()
    }

    /**
     * Checks the role against each branch in turn using Kotlin string equality. A role that
     * matches none, including a null one, yields an empty list and so an empty grid. Every listed
     * role ends with "Privacy Policy", and the list order is the order passed to the adapter.
     */
    private fun getMenu(): List<HomeMenu> {
        val menuList = arrayListOf<HomeMenu>()

        // Seven tiles for this role fill three full rows of the two-column grid and leave one tile
        // alone in the fourth row.
        if (Constants.SELECTED_ROLE == "ROLE_SUPER_ADMIN") {
            menuList.add(HomeMenu("View Farmers", R.drawable.view_farmer_list))
            menuList.add(HomeMenu("View Employees", R.drawable.view_employee))
            menuList.add(HomeMenu("View Report", R.drawable.ic_list))
            menuList.add(HomeMenu("View News Feed", R.drawable.view_newsfeed))
            menuList.add(HomeMenu("Approve News Feed", R.drawable.ic_list))
            menuList.add(HomeMenu("Scan QR Code", R.drawable.qr_code_scan))
            menuList.add(HomeMenu("Privacy Policy", R.drawable.ic_list))
        } else if (Constants.SELECTED_ROLE == "ROLE_DATA_ENTRY") {
            menuList.add(HomeMenu("Scan QR Code", R.drawable.qr_code_scan))
            menuList.add(HomeMenu("Add Farmer", R.drawable.add_farmer))
            menuList.add(HomeMenu("View Farmers", R.drawable.view_farmer_list))
            menuList.add(HomeMenu("View Profile", R.drawable.ic_list))
            menuList.add(HomeMenu("View Report", R.drawable.view_farmer_list))
            menuList.add(HomeMenu("Sync Offline Data", R.drawable.ic_list))
            menuList.add(HomeMenu("Privacy Policy", R.drawable.ic_list))
        } else if (Constants.SELECTED_ROLE == "ROLE_DISTRICT_ADMIN") {
            menuList.add(HomeMenu("Add Farmer", R.drawable.add_farmer))
            menuList.add(HomeMenu("View Farmers", R.drawable.view_farmer_list))
            menuList.add(HomeMenu("View News Feed", R.drawable.view_newsfeed))
            menuList.add(HomeMenu("Scan QR Code", R.drawable.qr_code_scan))
            menuList.add(HomeMenu("View Employees", R.drawable.view_employee))
            menuList.add(HomeMenu("View Profile", R.drawable.ic_list))
            menuList.add(HomeMenu("View Report", R.drawable.ic_list))
            menuList.add(HomeMenu("Approve News Feed", R.drawable.ic_list))
            menuList.add(HomeMenu("Sync Offline Data", R.drawable.ic_list))
            menuList.add(HomeMenu("Privacy Policy", R.drawable.ic_list))
        } else if (Constants.SELECTED_ROLE == "ROLE_BLOCK_OFFICER") {
            menuList.add(HomeMenu("Add Farmer", R.drawable.add_farmer))
            menuList.add(HomeMenu("View Farmers", R.drawable.view_farmer_list))
            menuList.add(HomeMenu("View News Feed", R.drawable.view_newsfeed))
            menuList.add(HomeMenu("Scan QR Code", R.drawable.qr_code_scan))
            menuList.add(HomeMenu("View Employees", R.drawable.view_employee))
            menuList.add(HomeMenu("View Profile", R.drawable.ic_list))
            menuList.add(HomeMenu("View Report", R.drawable.ic_list))
            menuList.add(HomeMenu("Approve News Feed", R.drawable.ic_list))
            menuList.add(HomeMenu("Sync Offline Data", R.drawable.ic_list))
            menuList.add(HomeMenu("Privacy Policy", R.drawable.ic_list))
        } else if (Constants.SELECTED_ROLE == "ROLE_FIELD_OFFICER") {
            menuList.add(HomeMenu("Add Farmer", R.drawable.add_farmer))
            menuList.add(HomeMenu("View Farmers", R.drawable.view_farmer_list))
            menuList.add(HomeMenu("View Profile", R.drawable.ic_list))
            menuList.add(HomeMenu("Scan QR Code", R.drawable.qr_code_scan))
            menuList.add(HomeMenu("View Employees", R.drawable.view_employee))
            menuList.add(HomeMenu("Approve News Feed", R.drawable.ic_list))
            menuList.add(HomeMenu("View Report", R.drawable.ic_list))
            menuList.add(HomeMenu("View News Feed", R.drawable.view_newsfeed))
            menuList.add(HomeMenu("Sync Offline Data", R.drawable.ic_list))
            menuList.add(HomeMenu("Privacy Policy", R.drawable.ic_list))
        } else if (Constants.SELECTED_ROLE == "ROLE_EMPLOYEE") {
            menuList.add(HomeMenu("View News Feed", R.drawable.view_newsfeed))
            menuList.add(HomeMenu("View Profile", R.drawable.ic_list))
            menuList.add(HomeMenu("Privacy Policy", R.drawable.ic_list))
        } else if (Constants.SELECTED_ROLE == "ROLE_FARMER") {
            menuList.add(HomeMenu("View News Feed", R.drawable.view_newsfeed))
            menuList.add(HomeMenu("Contact Officers", R.drawable.view_farmer_list))
            menuList.add(HomeMenu("View Profile", R.drawable.ic_list))
            menuList.add(HomeMenu("Privacy Policy", R.drawable.ic_list))
        } else if (Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN") {
            menuList.add(HomeMenu("View Report", R.drawable.ic_list))
            menuList.add(HomeMenu("View News Feed", R.drawable.view_newsfeed))
            menuList.add(HomeMenu("Privacy Policy", R.drawable.ic_list))
        } else if (Constants.SELECTED_ROLE == "ROLE_ORGANIC_DATA_ENTRY") {
            menuList.add(HomeMenu("Scan QR Code", R.drawable.qr_code_scan))
            // Here, for the approving authority and for data entry, "View Report" uses the
            // farmer-list icon, while every other role uses the generic list icon for it.
            menuList.add(HomeMenu("View Report", R.drawable.view_farmer_list))
            menuList.add(HomeMenu("Privacy Policy", R.drawable.ic_list))
        } else if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY") {
            menuList.add(HomeMenu("Scan QR Code", R.drawable.qr_code_scan))
            menuList.add(HomeMenu("View Profile", R.drawable.ic_list))
            menuList.add(HomeMenu("View Report", R.drawable.view_farmer_list))
            menuList.add(HomeMenu("Privacy Policy", R.drawable.ic_list))
        }
        // A new list is built on each call, so the two adapters created in onResume never share
        // one.
        return menuList
    }
}
