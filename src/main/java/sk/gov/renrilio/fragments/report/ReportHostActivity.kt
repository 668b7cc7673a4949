/*
 * Hosts a swipeable set of four report pages under a toolbar whose up arrow closes the screen.
 * onCreate only inflates the layout and sets up the action bar. The tabs and pager are looked up
 * and wired in setupViewPager, so tabLayout and viewPager stay uninitialised until a caller
 * invokes it with a filter. That filter goes to ViewPagerAdapter, which writes it as JSON into
 * each page's arguments, while getTitle gives the tab labels by position through
 * TabLayoutMediator.
 */
package sk.gov.renrilio.fragments.report

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import sk.gov.renrilio.R
import sk.gov.renrilio.fragments.FarmerDetailFragment

class ReportHostActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    /**
     * tabLayout and viewPager are assigned only in setupViewPager; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager2
    lateinit var filter: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_report_host)

        filter = findViewById(R.id.filter)
        toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)

            supportActionBar?.title = "Farmer Report"
        }
    }

    /**
     * Each call creates a new adapter and attaches a new mediator to the same views. The filter
     * may be null, and then every page receives the JSON text null.
     */
    fun setupViewPager(filter: Filter?) {
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.pager)

        val adapter = ViewPagerAdapter(
            filter,
            supportFragmentManager, lifecycle
        )

        viewPager.adapter = adapter

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = getTitle(position)
        }.attach()
    }

    /**
     * Labels follow pager positions 0 to 3. Any other position gives an empty label, though
     * getItemCount keeps the pager at four pages.
     */
    fun getTitle(position: Int): String {
        return when (position) {
            0 -> "Farmer Report"
            1 -> "Crop Report"
            2 -> "Benefit Report"
            3 -> "PIS Report"
            else -> ""
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The up arrow finishes the activity, and the item is still passed to the superclass so its
     * default handling also runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this@ReportHostActivity.finish()
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * FragmentStateAdapter calls createFragment only when a page is first needed. Each page then
     * gets its own new Bundle holding the filter as JSON under the key filter.
     */
    class ViewPagerAdapter(
        var filter: Filter?,
        fragmentManager: FragmentManager,
        lifeCycle: Lifecycle
    ) : FragmentStateAdapter(fragmentManager, lifeCycle) {

        override fun createFragment(position: Int): Fragment {

            when (position) {

                0 -> {
                    val fragment = LandReportFragment()
                    val bundle = Bundle()
                    bundle.putString("filter", Gson().toJson(filter))
                    fragment.arguments = bundle
                    return fragment
                }
                1 -> {
                    val fragment = CropReportFragment()
                    val bundle = Bundle()
                    bundle.putString("filter", Gson().toJson(filter))
                    fragment.arguments = bundle
                    return fragment
                }
                2 -> {
                    val fragment = BenefitReportFragment()
                    val bundle = Bundle()
                    bundle.putString("filter", Gson().toJson(filter))
                    fragment.arguments = bundle
                    return fragment
                }
                3 -> {
                    val fragment = PISReportFragment()
                    val bundle = Bundle()
                    bundle.putString("filter", Gson().toJson(filter))
                    fragment.arguments = bundle
                    return fragment
                }
            }

            // Reached only for a position outside 0 to 3; it gets the same filter argument as the
            // other pages.
            val fragment = FarmerDetailFragment()
            val bundle = Bundle()
            bundle.putString("filter", Gson().toJson(filter))
            fragment.arguments = bundle
            return fragment
        }

        override fun getItemCount(): Int {
            return 4
        }
    }

}
