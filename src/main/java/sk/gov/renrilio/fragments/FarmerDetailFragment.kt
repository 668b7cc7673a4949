/*
 * Fills a read-only details layout once, when the view is created, from the farmer JSON in the
 * arguments, turning codes into names through DropDownUtil and the date through DatetimeUtil. The
 * organic-certification button opens OrganicCertificationFragment, whose static listener calls
 * back into OnCertified. That callback reloads the farmer from the server and redraws only the
 * grower-group line.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.entities.GrowerGroup
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.DropDownUtil

/**
 * Tab 0 of FarmDetailActivity: the farmer's personal details, read from the "farmer" argument
 * (Farmer JSON online, OfflineFarmer JSON offline, or "null"). The organic roles can certify the
 * farmer through a grower group here; the certified group is then shown.
 */
class FarmerDetailFragment : Fragment() {
    lateinit var organicGroup: TextView
    /**
     * Null for a farmer the server has not given an id, which keeps the certify button hidden.
     */
    var farmerId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_farmer_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        organicGroup = view.findViewById(R.id.organicGroup)
        // OfflineFarmer has Farmer's JSON names with nullable fields, so it reads both arguments.
        val farmer = Gson().fromJson(arguments?.getString("farmer"), OfflineFarmer::class.java) ?: return
        farmerId = farmer.id
        val dropDownUtil = DropDownUtil(requireContext())

        // Every field shows "-" when its value is null or blank.
        fun show(id: Int, text: String?) {
            view.findViewById<TextView>(id).text = text?.takeIf { it.isNotBlank() } ?: "-"
        }
        // Trimmed so a missing last name leaves no trailing space: first name "A" with last name
        // "" shows "A".
        show(R.id.name, "${farmer.firstName} ${farmer.lastName}".trim())
        show(R.id.guardianName, farmer.guardianName)
        show(R.id.phoneNumber, farmer.phoneNumber)
        show(R.id.aadharNumber, farmer.aadharId)
        // The code is looked up in the cached gender list; an unknown code shows "-".
        show(R.id.gender, dropDownUtil.getGender(farmer.gender, dropDownUtil.genders)?.name)
        show(R.id.maritalStatus, dropDownUtil.getMaritalStatus(farmer.maritalStatus, dropDownUtil.maritalStatuses)?.name)
        show(R.id.dateOfBirth, DatetimeUtil.getPrettyDate(farmer.dateOfBirth))
        // Runs from the most local part up to the district, skipping empty parts; if every part is
        // empty, the field shows "-".
        show(R.id.place, listOf(farmer.address, farmer.ward?.name, farmer.gpu?.name, farmer.block?.name, farmer.district?.name)
            .filterNot { it.isNullOrBlank() }.joinToString(", "))
        show(R.id.farmerCode, farmer.farmerCode)
        show(R.id.verification, if (farmer.isVerified) "Verified" else "Not verified")
        showGrowerGroup(farmer.growerGroup)

        val certify = view.findViewById<View>(R.id.certifyOrganic)
        val organicRole = Constants.SELECTED_ROLE == "ROLE_ORGANIC_DATA_ENTRY" || Constants.SELECTED_ROLE == "ROLE_ORGANIC_ADMIN"
        // Offline there is no server to certify against, and without an id the request could not
        // name the farmer.
        certify.visibility = if (organicRole && !Constants.OFFLINE_MODE && farmerId != null) View.VISIBLE else View.GONE
        certify.setOnClickListener {
            // The listener is static, so it is pointed at this fragment again on every tap.
            OrganicCertificationFragment.setOnOrganicCertifiedListener(OnCertified())
            val organicCertificationFragment = OrganicCertificationFragment()
            // farmerId is not null here because the button is gone otherwise, and a gone view
            // takes no taps.
            organicCertificationFragment.arguments = Bundle().apply { putInt("farmerId", farmerId!!) }
            organicCertificationFragment.show(childFragmentManager, "")
        }
    }

    private fun showGrowerGroup(growerGroup: GrowerGroup?) {
        organicGroup.visibility = if (growerGroup != null) View.VISIBLE else View.GONE
        // With a group, the text reads like "Organic certified: G1 (Ginger, D1)". Without one, the
        // text is null and the view is gone.
        organicGroup.text = growerGroup?.let { "Organic certified: ${it.groupName} (${it.crop.name}, ${it.district.name})" }
    }

    /** The certification dialog reports success without the group, so the farmer is read again. */
    inner class OnCertified : OrganicCertificationFragment.OnOrganicCertifiedListener {
        override fun onCertified(status: Boolean) {
            // isAdded is checked because the dialog can report after this fragment has left, when
            // requireContext would throw.
            if (!status || !isAdded) return
            val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
            apiService.getFarmerByFarmerId(farmerId.toString()).enqueue(object : Callback<Farmer> {
                override fun onResponse(call: Call<Farmer>, response: Response<Farmer>) {
                    // Checked again because the reply is asynchronous; an empty reply changes
                    // nothing.
                    response.body()?.let { if (isAdded) showGrowerGroup(it.growerGroup) }
                }

                // On failure the previous grower-group line stays as it was.
                override fun onFailure(call: Call<Farmer>, t: Throwable) {
                }
            })
        }
    }
}
