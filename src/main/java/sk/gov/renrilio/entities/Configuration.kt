/*
 * Holds the lookup lists of an app configuration payload as Gson reads it: each property is a list
 * of entries such as KeyValue, District, Crop, Benefit, Scheme or PLIRate, alongside role strings
 * and a nullable app version.
 */
package sk.gov.renrilio.entities

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Properties without SerializedName match JSON keys by their own names, while annotated ones read
 * keys such as "gender" or "landType" into plural names; as a data class, equals compares every
 * list element by element.
 */
data class Configuration(
    @SerializedName("designation")
    var designations: ArrayList<KeyValue>,
    var qualifications: ArrayList<KeyValue>,
    @SerializedName("modeOfAppointment")
    var modeOfAppointments: ArrayList<KeyValue>,
    var pesticides: ArrayList<KeyValue>,
    var fertilizers: ArrayList<KeyValue>,
    var familyRelations: ArrayList<KeyValue>,
    var districts: ArrayList<District>,
    var crops: ArrayList<Crop>,
    var livestocks: ArrayList<KeyValue>,
    var documents: ArrayList<KeyValue>,
    var roles: ArrayList<String>,
    @SerializedName("workplace")
    var workplaces: ArrayList<KeyValue>,
    @SerializedName("gender")
    var genders: ArrayList<KeyValue>,
    @SerializedName("cultivationType")
    var cultivationTypes: ArrayList<KeyValue>,
    @SerializedName("landType")
    var landTypes: ArrayList<KeyValue>,
    @SerializedName("manPower")
    var manPowers: ArrayList<KeyValue>,
    @SerializedName("maritalStatus")
    var maritalStatuses: ArrayList<KeyValue>,
    @SerializedName("benefits")
    var benefits: ArrayList<Benefit>,
    @SerializedName("departments")
    var departments: ArrayList<KeyValue>,
    @SerializedName("marketingCompany")
    var marketingCompanies: ArrayList<KeyValue>,
    var schemes : ArrayList<Scheme>,
    var pliRates : ArrayList<PLIRate>,
    var parchaTypes : ArrayList<KeyValue>,
    var seedUnits: ArrayList<KeyValue>,
    var appVersion : Int?
) {
}
