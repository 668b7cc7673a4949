/*
 * Groups report filter criteria: an open base class holds area selections and a date range, and
 * each nested subclass inherits these and adds fields for farmer, benefit, land, PLI or crop
 * reports.
 */
package sk.gov.renrilio.fragments.report

import java.util.ArrayList

import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward

open class Filter {
    var districts: ArrayList<District>? = null
    var district: District? = null
    var blocks: ArrayList<Block>? = null
    var gpus: ArrayList<GPU>? = null
    var wards: ArrayList<Ward>? = null
    /**
     * Dates are held as plain strings, and no format is checked here.
     */
    var startDate: String? = null
    var endDate: String? = null
    class FarmerFilter:Filter(){
        /**
         * This starts at 3 rather than null, unlike the other optional criteria.
         */
        var verificationStatus:Int? = 3
        var searchText:String? = ""
    }
    class BenefitFilter:Filter(){
        var schemeId:Int? = null
        var benefitId:Int? = null
    }
    class LandFilter:Filter(){
        var maxQty:String? = null
        var minQty:String? = null
    }
    class PliFilter:Filter(){
        var startAmount:Int? = null
        var endAmount:Int? = null
    }
    class CropFilter:Filter(){
        var cropId:Int? = null
        var minYield:String? = null
        var maxYield:String? = null
    }
}
