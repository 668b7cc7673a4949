/*
 * Builds the home screen as a one-column grid of menu entries whose set and order depend on the
 * role string held in Constants.SELECTED_ROLE. onCreateView only inflates the layout.
 * onViewCreated then finds the RecyclerView, gives it a single-column GridLayoutManager and a
 * HomeMenuAdapter fed by getMenu() and the host activity. getMenu reads the shared role value on
 * every call, so the role must be set before the view is created for the right entries to show.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.HomeMenu
import sk.gov.renrilio.adapter.HomeMenuAdapter

class HomeFragment : Fragment() {
    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException, as with any unset lateinit property.
     */
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself. Passing container still lets the layout's root use the parent's layout
        // parameters.
        return inflater.inflate(
            R.layout.activity_home, container, false
        )
    }

    /**
     * Runs after onCreateView returns, so the inflated layout can be reached through view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView =  view.findViewById(R.id.recyclerView)
        // A span count of 1 gives one item per row, so the grid behaves like a vertical list.
        recyclerView.layoutManager = GridLayoutManager(activity, 1)
        // The cast requires the fragment to be attached to an AppCompatActivity; if activity is
        // null or of another type, the cast throws.
        recyclerView.adapter = HomeMenuAdapter(getMenu(), activity as AppCompatActivity)
        recyclerView.layoutManager = GridLayoutManager(activity, 1)
        recyclerView.adapter = HomeMenuAdapter(getMenu(), activity as AppCompatActivity)
    }

    /**
     * Returns a new list on each call. Each role gets a fixed sequence of labels and icons, and
     * the adapter receives the entries in insertion order.
     */
    private fun getMenu(): List<HomeMenu> {
        // The list starts empty, so a role that matches no branch below, including an unset or
        // misspelled one, yields an empty menu and a blank grid.
        val list: MutableList<HomeMenu> =
            ArrayList()
        // Role names are compared by exact, case-sensitive string equality, and only the first
        // matching branch runs.
        if (Constants.SELECTED_ROLE == "ROLE_SUPER_ADMIN") {
            list.add(HomeMenu("View Dashboard", R.drawable.ic_view_dashbord))
            list.add(HomeMenu("View Employees", R.drawable.ic_view_employee))
            list.add(HomeMenu("View Report", R.drawable.ic_view_report))
            list.add(HomeMenu("Sync Offline Data", R.drawable.sync))
            list.add(HomeMenu("View News Feed", R.drawable.ic_view_newsfeed))
            list.add(HomeMenu("Approve News Feed", R.drawable.ic_approve_newsfeed))
            list.add(HomeMenu("Scan QR Code", R.drawable.ic_scan_qrcode))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        } else if (Constants.SELECTED_ROLE == "ROLE_DATA_ENTRY") {
            // The data-entry menu has eight entries, with Scan QR Code second and ahead of Add
            // Farmer, and no employee or approval items.
            list.add(HomeMenu("View Dashboard", R.drawable.ic_view_dashbord))
            list.add(HomeMenu("Scan QR Code", R.drawable.ic_scan_qrcode))
            list.add(HomeMenu("Add Farmer", R.drawable.ic_add_farmer))
            list.add(HomeMenu("View Report", R.drawable.ic_view_report))
            list.add(HomeMenu("View News Feed", R.drawable.ic_view_newsfeed))
            list.add(HomeMenu("Sync Offline Data", R.drawable.sync))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        } else if (Constants.SELECTED_ROLE == "ROLE_DISTRICT_ADMIN") {
            // ROLE_DISTRICT_ADMIN and ROLE_BLOCK_OFFICER build the same ten entries in the same
            // order, but in separate code, so editing one branch leaves the other unchanged.
            list.add(HomeMenu("View Dashboard", R.drawable.ic_view_dashbord))
            list.add(HomeMenu("Add Farmer", R.drawable.ic_add_farmer))
            list.add(HomeMenu("Sync Offline Data", R.drawable.sync))
            list.add(HomeMenu("View News Feed", R.drawable.ic_view_newsfeed))
            list.add(HomeMenu("Scan QR Code", R.drawable.ic_scan_qrcode))
            list.add(HomeMenu("View Employees", R.drawable.ic_view_employee))
            list.add(HomeMenu("View Report", R.drawable.ic_view_report))
            list.add(HomeMenu("Approve News Feed", R.drawable.ic_approve_newsfeed))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        } else if (Constants.SELECTED_ROLE == "ROLE_BLOCK_OFFICER") {
            list.add(HomeMenu("View Dashboard", R.drawable.ic_view_dashbord))
            list.add(HomeMenu("Add Farmer", R.drawable.ic_add_farmer))
            list.add(HomeMenu("Sync Offline Data", R.drawable.sync))
            list.add(HomeMenu("View News Feed", R.drawable.ic_view_newsfeed))
            list.add(HomeMenu("Scan QR Code", R.drawable.ic_scan_qrcode))
            list.add(HomeMenu("View Employees", R.drawable.ic_view_employee))
            list.add(HomeMenu("View Report", R.drawable.ic_view_report))
            list.add(HomeMenu("Approve News Feed", R.drawable.ic_approve_newsfeed))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        } else if (Constants.SELECTED_ROLE == "ROLE_FIELD_OFFICER") {
            // Uses the same ten entries as the two branches above but in a different order, so a
            // given entry sits at a different position for this role.
            list.add(HomeMenu("View Dashboard", R.drawable.ic_view_dashbord))
            list.add(HomeMenu("Add Farmer", R.drawable.ic_add_farmer))
            list.add(HomeMenu("Sync Offline Data", R.drawable.sync))
            list.add(HomeMenu("Scan QR Code", R.drawable.ic_scan_qrcode))
            list.add(HomeMenu("View Employees", R.drawable.ic_view_employee))
            list.add(HomeMenu("Approve News Feed", R.drawable.ic_approve_newsfeed))
            list.add(HomeMenu("View Report", R.drawable.ic_view_report))
            list.add(HomeMenu("View News Feed", R.drawable.ic_view_newsfeed))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        } else if (Constants.SELECTED_ROLE == "ROLE_EMPLOYEE") {
            // One of the smallest menus: only the news feed, followed by the Logout and Privacy
            // Policy pair that ends every branch.
            list.add(HomeMenu("View News Feed", R.drawable.ic_view_newsfeed))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        } else if (Constants.SELECTED_ROLE == "ROLE_FARMER") {

            // The farmer menu adds Contact Officers and Messages. Messages reuses the news feed
            // icon, so only the label tells the two apart.
            list.add(HomeMenu("View News Feed", R.drawable.ic_view_newsfeed))
            list.add(HomeMenu("Contact Officers", R.drawable.ic_view_farmer))
            list.add(HomeMenu("Messages", R.drawable.ic_view_newsfeed))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        } else if (Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN") {
            list.add(HomeMenu("View Report", R.drawable.ic_view_report))
            list.add(HomeMenu("View News Feed", R.drawable.ic_view_newsfeed))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        } else if (Constants.SELECTED_ROLE == "ROLE_ORGANIC_DATA_ENTRY") {
            // ROLE_ORGANIC_DATA_ENTRY and ROLE_APPROVING_AUTHORITY build identical four-entry
            // menus.
            list.add(HomeMenu("Scan QR Code", R.drawable.ic_scan_qrcode))
            list.add(HomeMenu("View Report", R.drawable.ic_view_farmer))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        }
        else if (Constants.SELECTED_ROLE == "ROLE_APPROVING_AUTHORITY") {
            list.add(HomeMenu("Scan QR Code", R.drawable.ic_scan_qrcode))
            list.add(HomeMenu("View Report", R.drawable.ic_view_farmer))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        }
        else if (Constants.SELECTED_ROLE == "ROLE_EXECUTIVES") {
            // Matches the two menus above, with View Dashboard added at position 0.
            list.add(HomeMenu("View Dashboard", R.drawable.ic_view_dashbord))
            list.add(HomeMenu("Scan QR Code", R.drawable.ic_scan_qrcode))
            list.add(HomeMenu("View Report", R.drawable.ic_view_farmer))
            list.add(HomeMenu("Logout", R.drawable.ic_logout_navbar))
            list.add(HomeMenu("Privacy Policy", R.drawable.privacy_policy))
        }
        // For example, with ROLE_FARMER the adapter receives five entries, from View News Feed at
        // position 0 to Privacy Policy at position 4.
        return list
    }
}
