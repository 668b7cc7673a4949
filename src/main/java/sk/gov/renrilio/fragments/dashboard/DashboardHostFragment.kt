/*
 * Shows a dashboard with two swipeable tabs, "Statistics" and "Charts", backed by NumbersFragment
 * and ChartsFragment. The layout is inflated once in onCreateView and kept in parentView, which
 * setupViewPager reads. setupViewPager then links the pager to the tab strip through
 * TabLayoutMediator, and getTitle supplies each tab's label by position.
 */
package sk.gov.renrilio.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import sk.gov.renrilio.R

class DashboardHostFragment : Fragment() {
    lateinit var parentView: View
    lateinit var viewPager: ViewPager2
    lateinit var tabLayout: TabLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        parentView = inflater.inflate(R.layout.fragment_dashboard_host, container, false)
        return parentView
    }

    /**
     * setupViewPager runs before super.onViewCreated and relies on parentView, which onCreateView
     * has already set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupViewPager()
        super.onViewCreated(view, savedInstanceState)
    }

    fun setupViewPager(){
        tabLayout = parentView.findViewById(R.id.tab_layout)
        viewPager = parentView.findViewById(R.id.pager)
        // The adapter uses childFragmentManager and this fragment's lifecycle, so the page
        // fragments are nested under this host and follow its lifecycle.
        val adapter = ViewPagerAdapter(childFragmentManager, lifecycle)
        viewPager.adapter = adapter
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = getTitle(position)
        }.attach()
    }

    class ViewPagerAdapter(fragmentManager: FragmentManager, lifeCycle: Lifecycle) :
        FragmentStateAdapter(fragmentManager, lifeCycle) {
        /**
         * getItemCount returns 2, so the pager only requests positions 0 and 1 and the else branch
         * is not reached.
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> NumbersFragment()
                1 -> ChartsFragment()
                else -> DashboardHostFragment()
            }
        }

        override fun getItemCount(): Int {
            return 2
        }
    }


    /**
     * Positions 0 and 1 match the pages from createFragment, so tab 0 labels NumbersFragment and
     * tab 1 labels ChartsFragment.
     */
    fun getTitle(position: Int): String {
        return when (position) {
            0 -> "Statistics"
            1 -> "Charts"
            else -> ""
        }
    }
}
