/*
 * Supplies the ten pages of a ViewPager2 for one online farmer record, building each page's
 * fragment when the pager first needs that position. Most pages receive the part of the farmer
 * they display as its own Gson JSON string. When the id is known, they also receive the farmer's
 * id under "farmerId". Each fragment gets its data through a new Bundle set as its arguments.
 */
package sk.gov.renrilio.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.gson.Gson
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.fragments.BankDetailFragment
import sk.gov.renrilio.fragments.BenefitListFragment
import sk.gov.renrilio.fragments.CropListFragment
import sk.gov.renrilio.fragments.DocumentDetailFragment2
import sk.gov.renrilio.fragments.FamilyListFragment
import sk.gov.renrilio.fragments.FarmerDetailFragment
import sk.gov.renrilio.fragments.InsuranceListFragment
import sk.gov.renrilio.fragments.LandDetailsFragment
import sk.gov.renrilio.fragments.LivestockListFragment
import sk.gov.renrilio.fragments.PLIListFragment3

/**
 * A null farmer still yields all ten pages. Each JSON value is then the text null, plain string
 * values such as khatiyanNo and farmerName are stored as null, and no "farmerId" is added.
 */
class ViewPagerAdapter(var farmer : Farmer?, fragmentManager: FragmentManager, lifeCycle : Lifecycle): FragmentStateAdapter(fragmentManager,lifeCycle){
    /**
     * Must stay equal to the number of branches 0 through 9 in createFragment.
     */
    override fun getItemCount(): Int {
        return 10
    }

    override fun createFragment(position: Int): Fragment {

        when(position){
            0 -> {
                val farmerDetailFragment = FarmerDetailFragment() // POSITION:0
                val bundle = Bundle()
                bundle.putString("farmer", Gson().toJson(farmer))
                farmerDetailFragment.arguments=bundle
                return farmerDetailFragment
            }
            1 -> {
                val landDetailsFragment = LandDetailsFragment()
                val bundle = Bundle()
                // The land page gets its list and khatiyanNo as separate keys, and also inside the
                // full farmer JSON under "farmer". The data sent under these keys can therefore
                // differ only if the fragment edits one of them.
                bundle.putString("landDetails", Gson().toJson(farmer?.landDetails))
                bundle.putString("khatiyanNo", farmer?.khatiyanNo)
                bundle.putString("farmer", Gson().toJson(farmer))
                farmer?.let {  farmer -> farmer.id?.let { bundle.putInt("farmerId",it) }
                }
                landDetailsFragment.arguments=bundle
                return landDetailsFragment
            }
            2 ->     {
                val documentDetailFragment = DocumentDetailFragment2()
                val bundle = Bundle()
                bundle.putString("documentDetails", Gson().toJson(farmer?.documentDetails))
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                documentDetailFragment.arguments=bundle
                return documentDetailFragment
            }
            3 -> {
                // This page uses PLIListFragment3, unlike the offline adapter. It receives the
                // same "cropDetails" JSON as the crop page at position 4.
                val pliListFragment = PLIListFragment3()
                val bundle = Bundle()
                bundle.putString("cropDetails", Gson().toJson(farmer?.cropDetails))
                farmer?.let {  farmer -> farmer.id?.let { bundle.putInt("farmerId",it) }}
                pliListFragment.arguments=bundle
                return pliListFragment

            }
            4 -> {
                val cropListFragment = CropListFragment()
                val bundle = Bundle()
                bundle.putString("cropDetails", Gson().toJson(farmer?.cropDetails))
                farmer?.let {  farmer -> farmer.id?.let { bundle.putInt("farmerId",it) }}
                cropListFragment.arguments=bundle
                return cropListFragment
            }
            5 -> {
                val benefitListFragment = BenefitListFragment()
                val bundle = Bundle()
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                bundle.putString("benefitReceived", Gson().toJson(farmer?.benefitReceived))

                benefitListFragment.arguments=bundle
                return benefitListFragment
            }
            6 -> {
                val bankDetailFragment = BankDetailFragment()
                val bundle = Bundle()
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                // The bank and insurance pages also receive the farmer's first name under
                // "farmerName".
                bundle.putString("bankDetail", Gson().toJson(farmer?.bankDetail))
                bundle.putString("farmerName", farmer?.firstName)
                bankDetailFragment.arguments=bundle
                return bankDetailFragment
            }
            7 -> {
                val insuranceListFragment = InsuranceListFragment()
                val bundle = Bundle()
                // The bundle key is "insuranceDetails" while the source property is
                // insuranceDetail, so readers must use the key exactly as written here.
                bundle.putString("insuranceDetails", Gson().toJson(farmer?.insuranceDetail))
                bundle.putString("farmerName", farmer?.firstName)
                farmer?.let {  farmer -> farmer.id?.let { bundle.putInt("farmerId",it) }}
                insuranceListFragment.arguments=bundle
                return insuranceListFragment
            }
            8 -> {
                val farmerFamilyListFragment = FamilyListFragment()
                val bundle = Bundle()
                // The key is "familyDetails" while the source property is familyMembers, so a
                // reader looking for the property name will find nothing.
                bundle.putString("familyDetails", Gson().toJson(farmer?.familyMembers))
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                farmerFamilyListFragment.arguments=bundle
                return farmerFamilyListFragment
            }
            9 -> {
                val farmerLivestockListFragment = LivestockListFragment()
                val bundle = Bundle()
                bundle.putString("livestockDetails", Gson().toJson(farmer?.livestockDetails))
                farmer?.let { farmer -> farmer.id?.let { bundle.putInt("farmerId", it) } }
                farmerLivestockListFragment.arguments=bundle
                return farmerLivestockListFragment
            }
            else -> {
                // Reached only for a position outside 0 to 9, which the pager does not request
                // while getItemCount returns 10. It falls back to the farmer detail page with the
                // full farmer JSON.
                val farmerDetailFragment = FarmerDetailFragment()
                val bundle = Bundle()
                bundle.putString("farmer", Gson().toJson(farmer))
                farmerDetailFragment.arguments=bundle
                return farmerDetailFragment
            }
        }
    }
}
