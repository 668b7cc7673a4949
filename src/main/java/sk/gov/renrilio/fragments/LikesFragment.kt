package sk.gov.renrilio.fragments

import androidx.fragment.app.DialogFragment

class LikesFragment : DialogFragment()
