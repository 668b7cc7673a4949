package sk.gov.renrilio.fragments

import androidx.fragment.app.Fragment

class FarmerDetailFragment : Fragment()
