/*
 * Lets the user choose report types and a farmer filter, then shows one tab per chosen report.
 * When its arguments carry filter JSON, it decodes that filter and the list of chosen radio button
 * ids and builds the pager; otherwise it puts the filter form into the frame. The floating button
 * switches between form and reports by the parity of navCounter. OnFilterSelected receives the
 * form's result, stores it and calls replaceWithHostFragment, which nests a new ReportHostFragment
 * built from those selections in the frame, so the nested instance takes the report branch of
 * onViewCreated.
 */
package sk.gov.renrilio.fragments.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import sk.gov.renrilio.R
import sk.gov.renrilio.fragments.FarmerDetailFragment

class ReportHostFragment : Fragment() {

    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager2

    lateinit var filter: FloatingActionButton

    /**
     * Radio button ids in tab order. This stays null until a filter is decoded or chosen, and
     * replaceWithHostFragment does nothing while it is null.
     */
    var selectedRadioButtons: ArrayList<Int>? = null

    var selectedFilter: Filter? = null

    lateinit var frameLayout: FrameLayout

    lateinit var parent: View

    /**
     * An even value means the next button press opens the form; an odd value means it returns to
     * the reports. It stays 0 when reports are shown first and becomes 1 when the form is shown
     * first.
     */
    var navCounter = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_report_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        parent = view.findViewById(R.id.parent)
        filter = view.findViewById(R.id.fab)
        frameLayout = view.findViewById(R.id.frame)
        tabLayout = view.findViewById(R.id.tab_layout)
        viewPager = view.findViewById(R.id.pager)




        // get filter
        val filterJson = arguments?.getString("filter")

        // get checkbox ids
        val checkBoxes = arguments?.getString("checkBoxes")

        // The string null is also rejected because Gson writes a null filter as the text null,
        // which replaceWithHostFragment can pass on.
        if (filterJson != null && filterJson != "null") {


            parent.visibility = View.VISIBLE

            // create filter
            val filter = Gson().fromJson(filterJson, Filter.FarmerFilter::class.java)


            // The TypeToken keeps the list's element type for Gson. If checkBoxes is absent,
            // radioButtons ends up null.
            val listType = object : TypeToken<ArrayList<Int>>() {}.type
            val radioButtons: ArrayList<Int>? = Gson().fromJson(checkBoxes, listType)

            this.selectedRadioButtons = radioButtons
            // Kept so that the button, after showing the form, can go back to these reports.
            this.selectedFilter = filter


            viewPager.visibility = View.VISIBLE
            setupViewPager(filter)
        } else {

            // With no usable filter, the form is shown on a white background. The counter moves to
            // 1, so the first button press tries to return to the reports.
            parent.setBackgroundColor(resources.getColor(R.color.white))
            showFilterFragment()
            navCounter++
        }


        // an even counter opens the filter, an odd one goes back to the reports
        filter.setOnClickListener {
            if (navCounter % 2 == 0) {
                showFilterFragment()
            } else {
                replaceWithHostFragment()
            }
            navCounter++
        }

        super.onViewCreated(view, savedInstanceState)
    }

    fun showFilterFragment() {

        // The listener is registered through the form class before the form instance is created,
        // so that form reports its result back to this host.
        FarmerReportFilterFragment2.setOnFilterDataSetListener(OnFilterSelected())

        val transaction = childFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.card_flip_left_in,
            R.anim.card_flip_left_out
        )
        // commitNow runs the replacement at once, so the form is already attached when this method
        // returns.
        transaction.replace(
            R.id.frame,
            FarmerReportFilterFragment2()
        ).commitNow()
    }

    inner class OnFilterSelected() : FarmerReportFilterFragment2.OnFilterDataSetListener {
        override fun onSet(filter: Filter, radioButtons: ArrayList<Int>) {
            selectedRadioButtons = radioButtons
            selectedFilter = filter

            // This keeps the parity right: a form shown at 1 moves to 2, so the next button press
            // opens the form again.
            navCounter += 1

            replaceWithHostFragment()
        }
    }

    fun replaceWithHostFragment() {
        if (selectedRadioButtons != null) {
            val transaction = childFragmentManager.beginTransaction()
            // A fresh host is nested in this fragment's own frame. It gets the selections as JSON
            // and rebuilds its tabs from them in onViewCreated.
            val fragment = ReportHostFragment()
            val bundle = Bundle()

            bundle.putString("checkBoxes", Gson().toJson(selectedRadioButtons))
            bundle.putString("filter", Gson().toJson(selectedFilter))

            fragment.arguments = bundle
            // Unlike commitNow in showFilterFragment, commit is asynchronous, so the swap happens
            // on a later main-thread pass.
            transaction.replace(
                R.id.frame,
                fragment
            ).commit()
        }
    }

    fun setupViewPager(filter: Filter) {
        // The adapter is null when no radio button ids are stored.
        val adapter = selectedRadioButtons?.let {
            ViewPagerAdapter(
                filter,
                it,
                childFragmentManager, lifecycle
            )
        }

        viewPager.adapter = adapter

        // Each tab title comes from the radio button id at the same index, so the tab order
        // matches selectedRadioButtons.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = selectedRadioButtons?.get(position)?.let { getTitle(it) }
        }.attach()
    }

    /**
     * Ids not listed here give an empty title.
     */
    fun getTitle(checkboxId: Int): String {
        return when (checkboxId) {
            R.id.farmerRadio -> "Farmer Report"
            R.id.cropRadio -> "Crop Report"
            R.id.benefitRadio -> "Benefit Report"
            R.id.pisRadio -> "PIS Report"
            R.id.landRadio -> "Land Report"
            else -> ""
        }
    }

    class ViewPagerAdapter(
        var filter: Filter?,
        var checkboxIds: ArrayList<Int>,
        fragmentManager: FragmentManager,
        lifeCycle: Lifecycle
    ) : FragmentStateAdapter(fragmentManager, lifeCycle) {

        override fun getItemCount(): Int {
            return checkboxIds.size
        }

        /**
         * With ids [cropRadio, pisRadio], position 0 builds a CropReportFragment and position 1 a
         * PISReportFragment. Each gets a new Bundle holding the filter as JSON under the key
         * filter.
         */
        override fun createFragment(position: Int): Fragment {

            val checkboxId = checkboxIds[position]
            when (checkboxId) {
                R.id.farmerRadio -> {
                    // show farmer report fragment
                    val fragment = FarmerReportFragment()
                    val bundle = Bundle()
                    bundle.putString("filter", Gson().toJson(filter))
                    fragment.arguments = bundle
                    return fragment
                }

                R.id.landRadio -> {
                    // show land report fragment
                    val fragment = LandReportFragment()
                    val bundle = Bundle()
                    bundle.putString("filter", Gson().toJson(filter))
                    fragment.arguments = bundle
                    return fragment
                }

                R.id.benefitRadio -> {
                    // show benefit report fragment
                    val fragment = BenefitReportFragment()
                    val bundle = Bundle()
                    bundle.putString("filter", Gson().toJson(filter))
                    fragment.arguments = bundle
                    return fragment
                }

                R.id.pisRadio -> {
                    // show pis report fragment
                    val fragment = PISReportFragment()
                    val bundle = Bundle()
                    bundle.putString("filter", Gson().toJson(filter))
                    fragment.arguments = bundle
                    return fragment
                }

                R.id.cropRadio -> {
                    val fragment = CropReportFragment()
                    val bundle = Bundle()
                    bundle.putString("filter", Gson().toJson(filter))
                    fragment.arguments = bundle
                    return fragment
                }
            }

            // Any id not matched above falls back to a FarmerDetailFragment with the same filter
            // argument.
            val fragment = FarmerDetailFragment()
            val bundle = Bundle()
            bundle.putString("filter", Gson().toJson(filter))
            fragment.arguments = bundle
            return fragment
        }
    }
}
