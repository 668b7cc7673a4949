package sk.gov.renrilio.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.LoginActivity

/**
 * Shows the privacy policy. On the splash screen (no "fromDashboard" argument) it can't be
 * dismissed, and accepting it is the way on to login; from the drawer ("fromDashboard" = true) the
 * button only closes it.
 */
class PrivacyPolicyFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fromDashboard = arguments?.getBoolean("fromDashboard") == true
        isCancelable = fromDashboard

        val accept = view.findViewById<Button>(R.id.accept)
        if (fromDashboard) accept.text = "Close"
        accept.setOnClickListener {
            if (!fromDashboard) {
                startActivity(Intent(requireActivity(), LoginActivity::class.java))
                requireActivity().finish()
            }
            dismiss()
        }
    }
}
