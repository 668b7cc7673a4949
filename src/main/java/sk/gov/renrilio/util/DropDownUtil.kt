/*
 * Turns JSON lists cached in shared preferences into typed lookup lists, and finds one entry in a
 * list by its id. Each list field is decoded once with Gson while the object is built. The lookup
 * methods then scan a list from the start and return the first entry whose id matches, or null if
 * none does. Some lookups read the class's own fields. Others take the list as a parameter, which
 * lets callers search lists this class does not hold, such as blocks, GPUs and wards.
 */
package sk.gov.renrilio.util

import android.content.Context

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import sk.gov.renrilio.entities.Benefit
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.Crop
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.KeyValue
import sk.gov.renrilio.entities.PLIRate
import sk.gov.renrilio.entities.Scheme
import sk.gov.renrilio.entities.Ward

// Drop-down lists are read from JSON cached in shared preferences.
class DropDownUtil(var context: Context?) {

    /**
     * Each list is parsed once, when this object is built, so later writes to the same preference
     * keys are not seen. A null context skips the read, and Gson returns null for a null string;
     * such a list is empty.
     */
    var districts: List<District> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "districts") }, object : TypeToken<List<District>>() {}.type) ?: emptyList()
    /**
     * Malformed JSON under any of these keys makes Gson throw while the object is being built,
     * because none of these reads is wrapped in a try.
     */
    var pliRates: List<PLIRate> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "pliRates") }, object : TypeToken<List<PLIRate>>() {}.type) ?: emptyList()
    var marketingCompanies: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "marketingCompanies") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    /**
     * seedUnits and crops are declared as ArrayList, so their fallback is a new mutable
     * arrayListOf() rather than emptyList().
     */
    var seedUnits: ArrayList<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "seedUnits") }, object : TypeToken<ArrayList<KeyValue>>() {}.type) ?: arrayListOf()
    var benefits: List<Benefit> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "benefits") }, object : TypeToken<List<Benefit>>() {}.type) ?: emptyList()
    var schemes: List<Scheme> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "schemes") }, object : TypeToken<List<Scheme>>() {}.type) ?: emptyList()
    var genders: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "genders") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    var maritalStatuses: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "maritalStatuses") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    var landTypes: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "landTypes") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    var cultivationTypes: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "cultivationTypes") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    var manPowers: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "manPowers") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    var crops: ArrayList<Crop> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "crops") }, object : TypeToken<ArrayList<Crop>>() {}.type) ?: arrayListOf()
    var pesticides: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "pesticides") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    var fertilizers: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "fertilizers") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    var livestocks: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "livestocks") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    /**
     * This field is filled from the key familyRelations, whose name differs from the field's name.
     */
    var relations: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "familyRelations") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    var documents: List<KeyValue> =
        Gson().fromJson(context?.let { SharedPref.getString(it, "documents") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()
    var modeOfAppointments: List<KeyValue> =
            Gson().fromJson(context?.let { SharedPref.getString(it, "modeOfAppointments") }, object : TypeToken<List<KeyValue>>() {}.type) ?: emptyList()

    /**
     * Scans the cached modeOfAppointments in order and stops at the first match. With ids [1, 2,
     * 2], a lookup of 2 returns the entry at index 1 and a lookup of 5 returns null.
     */
    fun getModeOfAppointment(id: Int): KeyValue? {
        for (modeOfAppointment in modeOfAppointments) {
            if (id == modeOfAppointment.id)
                return modeOfAppointment
        }
        return null
    }

    /**
     * The parameter shadows the manPowers field, so the search covers whatever list the caller
     * passes, not the cached one.
     */
    fun getManPower(id: Int, manPowers: List<KeyValue>): KeyValue? {
        for (manPower in manPowers) {
            if (id == manPower.id) {
                return manPower
            }
        }
        return null
    }

    /**
     * Reads the cached seedUnits field directly, so an empty or never-loaded list always gives
     * null.
     */
    fun getSeedUnit(id: Int): KeyValue? {
        for (seedUnit in seedUnits) {
            if (id == seedUnit.id) {
                return seedUnit
            }
        }
        return null
    }

    /**
     * As with getManPower, the parameter shadows the cached field of the same name.
     */
    fun getCultivationType(id: Int, cultivationTypes: List<KeyValue>): KeyValue? {
        for (cultivationType in cultivationTypes) {
            if (id == cultivationType.id) {
                return cultivationType
            }
        }
        return null
    }

    /**
     * The parameter shadows the landTypes field, so the caller chooses which list is searched.
     */
    fun getLandType(id: Int, landTypes: List<KeyValue>): KeyValue? {
        for (landType in landTypes) {
            if (id == landType.id) {
                return landType
            }
        }
        return null
    }

    /**
     * The id is nullable and Kotlin's == is null-safe here. A null id therefore matches only an
     * entry whose id compares equal to null; otherwise the method returns null.
     */
    fun getGender(id: Int?, genders: List<KeyValue>): KeyValue? {
        for (gender in genders) {
            if (id == gender.id) {
                return gender
            }
        }
        return null
    }

    /**
     * Works like getGender, over the list the caller passes.
     */
    fun getMaritalStatus(id: Int?, maritalStatuses: List<KeyValue>): KeyValue? {
        for (m in maritalStatuses) {
            if (id == m.id) {
                return m
            }
        }
        return null
    }

    /**
     * Searches the cached districts field. The three lookups after this one have no cached list
     * here, so the caller must supply it.
     */
    fun getDistrict(id: Int?): District? {
        for (d in districts) {
            if (id == d.id) {
                return d
            }
        }
        return null
    }

    fun getBlock(id: Int?, blocks: ArrayList<Block>): Block? {
        for (b in blocks) {
            if (id == b.id) {
                return b
            }
        }
        return null
    }

    /**
     * Returns the first GPU whose id matches, or null for an empty list or no match.
     */
    fun getGpu(id: Int?, gpus: ArrayList<GPU>): GPU? {
        for (gpu in gpus) {
            if (id == gpu.id) {
                return gpu
            }
        }
        return null
    }

    /**
     * Like getBlock and getGpu, a repeated id yields the earliest matching ward in the caller's
     * list.
     */
    fun getWard(id: Int?, wards: ArrayList<Ward>): Ward? {
        for (ward in wards) {
            if (id == ward.id) {
                return ward
            }
        }
        return null
    }

}
