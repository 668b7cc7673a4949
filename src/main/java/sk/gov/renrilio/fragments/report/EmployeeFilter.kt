/*
 * Carries the criteria for narrowing an employee list: a search term, an optional head-office flag
 * and optional area selections.
 */
package sk.gov.renrilio.fragments.report

import java.util.ArrayList

import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward

/**
 * Only searchTerm has a default, so each other argument must be passed, null included.
 */
data class EmployeeFilter(var searchTerm: String= "",
                          var headOfficeEmployee:Boolean?,
                          var district: District?,
                          var districts: ArrayList<District>?,
                          var blocks: ArrayList<Block>?,
                          var gpus: ArrayList<GPU>?,
                          var wards: ArrayList<Ward>?
)
