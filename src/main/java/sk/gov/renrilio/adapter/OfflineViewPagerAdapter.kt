/*
 * Supplies the ten pages of a ViewPager2 that shows one offline farmer record, building each
 * page's fragment when the pager asks for that position. FragmentStateAdapter calls getItemCount
 * to size the pager and createFragment for each position it needs. Each branch passes the fragment
 * its input through a new Bundle set as its arguments. The farmer detail and land pages get the
 * whole farmer as a Gson JSON string under "farmer". Every other page gets only the farmer's id
 * under "farmerId".
 */
package sk.gov.renrilio.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.gson.Gson
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.fragments.BankDetailFragment
import sk.gov.renrilio.fragments.BenefitListFragment
import sk.gov.renrilio.fragments.CropListFragment
import sk.gov.renrilio.fragments.DocumentDetailFragment2
import sk.gov.renrilio.fragments.FamilyListFragment
import sk.gov.renrilio.fragments.FarmerDetailFragment
import sk.gov.renrilio.fragments.InsuranceListFragment
import sk.gov.renrilio.fragments.LandDetailsFragment
import sk.gov.renrilio.fragments.LivestockListFragment
import sk.gov.renrilio.fragments.PLIListFragment

/**
 * The farmer is read each time createFragment runs, so reassigning it affects only pages created
 * afterwards; pages the adapter already holds keep the arguments they were built with.
 */
class OfflineViewPagerAdapter(var farmer : OfflineFarmer?, fragmentManager: FragmentManager, lifeCycle : Lifecycle): FragmentStateAdapter(fragmentManager,lifeCycle){
    /**
     * Fixed at 10 to match branches 0 through 9 in createFragment; adding or removing a page means
     * changing both places.
     */
    override fun getItemCount(): Int {
        return 10
    }

    override fun createFragment(position: Int): Fragment {

        when(position){
            0-> {
                val farmerDetailFragment = FarmerDetailFragment() // POSITION:0
                val bundle = Bundle()
                // Gson writes a null farmer as the text null, so the "farmer" key is present even
                // when no farmer is set.
                bundle.putString("farmer", Gson().toJson(farmer))
                farmerDetailFragment.arguments=bundle
                return farmerDetailFragment
            }
            1-> {
                // Here the land page receives the whole offline farmer as JSON rather than
                // separate land fields and an id.
                val landDetailsFragment = LandDetailsFragment()
                val bundle = Bundle()
                bundle.putString("farmer", Gson().toJson(farmer))
                landDetailsFragment.arguments=bundle
                return landDetailsFragment
            }
            2->     {
                val documentDetailFragment = DocumentDetailFragment2()
                val bundle = Bundle()
                // The id is stored only when both the farmer and its id are non-null; otherwise
                // the bundle goes out without a "farmerId" key. The same rule applies to pages 3
                // to 9.
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                documentDetailFragment.arguments=bundle
                return documentDetailFragment
            }
            3->{
                // Positions 2 to 9 share one shape and differ only in the fragment class, so a new
                // id-only page can follow the same pattern.
                val pliListFragment = PLIListFragment()
                val bundle = Bundle()
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                pliListFragment.arguments=bundle
                return pliListFragment
            }
            4->{
                val cropListFragment = CropListFragment()
                val bundle = Bundle()
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                cropListFragment.arguments=bundle
                return cropListFragment
            }
            5->{
                val benefitListFragment = BenefitListFragment()
                val bundle = Bundle()
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                benefitListFragment.arguments=bundle
                return benefitListFragment
            }
            6->{
                val bankDetailFragment = BankDetailFragment()
                val bundle = Bundle()
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                bankDetailFragment.arguments=bundle
                return bankDetailFragment
            }
            7->{
                val insuranceListFragment = InsuranceListFragment()
                val bundle = Bundle()
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                insuranceListFragment.arguments=bundle
                return insuranceListFragment
            }
            8->{
                val farmerFamilyListFragment = FamilyListFragment()
                val bundle = Bundle()
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                farmerFamilyListFragment.arguments=bundle
                return farmerFamilyListFragment
            }
            9->{
                val farmerLivestockListFragment = LivestockListFragment()
                val bundle = Bundle()
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                farmerLivestockListFragment.arguments=bundle
                return farmerLivestockListFragment
            }
            else -> {
                // Reached only for a position outside 0 to 9. The pager does not request such a
                // position while getItemCount returns 10, and this branch falls back to the farmer
                // detail page.
                val farmerDetailFragment = FarmerDetailFragment()
                val bundle = Bundle()
                bundle.putString("farmer", Gson().toJson(farmer))
                farmerDetailFragment.arguments=bundle
                return farmerDetailFragment
            }
        }
    }
}
