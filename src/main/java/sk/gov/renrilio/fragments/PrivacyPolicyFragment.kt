package sk.gov.renrilio.fragments

import androidx.fragment.app.DialogFragment

class PrivacyPolicyFragment : DialogFragment()
