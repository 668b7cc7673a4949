// Part of the stand-in for the app's backend server (see StubServer.kt): farmers, their records, uploads and the offline sync.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import stubserver.StubServer.Companion.md5
import stubserver.StubServer.Companion.page
import stubserver.StubServer.Companion.status
import stubserver.StubServer.Companion.today
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

/*
 * Farmers and their records (land with soil health and tenant, crops with fertilizers and
 * pesticides, PIS claims, benefits, bank, insurance, family, livestock, documents), file uploads,
 * organic certification and the offline sync.
 */

/** The farmer's record lists: Farmer's JSON key and the table holding them (by "farmerId"). */
internal val StubServer.records
    get() = listOf(
        "landDetails" to lands, "cropDetails" to crops, "productionLinkedIncentives" to plis, "benefitReceived" to benefits,
        "insurance" to insurances, "familyMembers" to family, "livestockDetails" to livestock, "documentDetails" to documents,
    )

/** The key under which an offline record holds the local path of its file. */
private val FILE_KEYS = mapOf("landDetails" to "parcha", "productionLinkedIncentives" to "supportingDocument", "documentDetails" to "fileName")

private val PIS_STATUS = listOf("rejected", "applied", "verified", "approved")

internal fun StubServer.farmerRoutes() {
    route("POST", "api/farmers/register", public = true) { registerFarmer(obj()) }
    route("GET", "api/farmers/registration-status", public = true) { registrationStatus(arg("phone")) }
    route("GET", "api/farmers") { farmers.all().page(int("page")).map(::farmerJson) }
    route("POST", "api/farmers/filter") {
        val scope = places.scope(obj())
        farmers.all().filter { inScope(scope, farmerPlaces(it)) }.map(::farmerJson)
    }
    route("POST", "api/farmers/search") {
        val term = obj().str("query").orEmpty().trim().lowercase()
        farmers.all().filter { f ->
            term.isNotEmpty() && listOf("${f.str("firstName")} ${f.str("lastName")}", f.str("phoneNumber"), f.str("farmerCode"), f.str("aadharId"))
                .any { it?.lowercase()?.contains(term) == true }
        }.map(::farmerJson)
    }
    route("GET", "api/farmers/by-code/{farmerCode}") { farmerJson(farmerWhere("farmerCode", arg("farmerCode"))) }
    route("GET", "api/farmers/by-user/{uid}") { farmerJson(farmerWhere("userId", arg("uid"))) }
    route("GET", "api/farmers/{farmerId}") { farmerJson(farmers.need(int("farmerId"))) }
    route("POST", "api/farmers/organic") {
        farmers.need(intOrNull("farmerId")).addProperty("organicId", growerGroups.need(int("growerGroupId")).int("id"))
        status("Farmer certified organic")
    }
    route("GET", "api/grower-groups") { growerGroups.all() }
}

internal fun StubServer.recordRoutes() {
    route("POST", "api/farmers/{farmerId}/lands") { saveRecord(lands, obj(), int("farmerId")) }
    route("DELETE", "api/lands/{id}") { lands.delete(int("id")); status("Land detail deleted") }
    route("POST", "api/lands/{landDetailId}/parcha", public = true) {
        json("filePath" to attach(lands, int("landDetailId"), "parcha") { upload("file", "land_parcha") }, "message" to "Parcha uploaded")
    }
    route("POST", "api/lands/{landDetailId}/soil-health") {
        val land = lands.need(int("landDetailId"))
        val soil = obj()
        land.obj("soilHealth")?.int("id")?.let { soil.addProperty("id", it) }
        land.apply { add("soilHealth", withId(soil)) }
    }
    route("POST", "api/crops") { cropJson(saveRecord(crops, obj())) }
    route("POST", "api/pis") {
        val pli = obj().apply { remove("farmer") }
        if ((pli.int("id") ?: 0) == 0) pli.add("createdBy", userJson(intOrNull("uid") ?: userId))
        saveRecord(plis, pli)
    }
    route("PUT", "api/pis/status") {
        val pli = plis.need(int("pliId"))
        val status = int("status").takeIf { it in PIS_STATUS.indices } ?: throw HttpError(400, "status must be 0 to 3")
        pli.addProperty("status", status)
        pli.addProperty("remarks", arg("remarks"))
        pli.add("updatedBy", userJson(intOrNull("uid") ?: userId))
        notify(farmers[pli.int("farmerId")]?.int("userId"), "Your PIS claim ${pli.int("id")} has been ${PIS_STATUS[status]}")
        pli
    }
    route("POST", "api/pis/{pliId}/receipt", public = true) {
        json("filePath" to attach(plis, int("pliId"), "supportingDocument") { upload("file", "pis_document") }, "message" to "Receipt uploaded")
    }
    route("POST", "api/benefits") { saveRecord(benefits, obj()) }
    route("POST", "api/banks") { saveBank(obj(), null) }
    route("POST", "api/insurances") { saveRecord(insurances, obj()) }
    route("POST", "api/family-members") { saveRecord(family, obj()) }
    route("POST", "api/livestocks") { saveRecord(livestock, obj()) }
    route("POST", "api/farmers/{farmerId}/documents/{documentId}", public = true) {
        farmers.need(int("farmerId"))
        val name = upload("file", "document")
        setDocument(int("farmerId"), int("documentId"), name)
        json("fileName" to name, "message" to "Document uploaded")
    }
    route("POST", "api/users/{userId}/profile-picture", public = true) {
        json("fileName" to attach(users, int("userId"), "profilePicture") { upload("photoFile", "profile-picture") }, "message" to "Profile picture uploaded")
    }
}

internal fun StubServer.syncRoutes() {
    route("POST", "api/sync") { syncFarmers(json().asJsonArray) }
    route("POST", "api/sync/files", public = true) {
        val sync = JsonParser().parse(part("json").getString("UTF-8")).asJsonObject
        json("filePath" to "", "message" to "${attachZip(part("zip").get(), sync)} files stored")
    }
    route("POST", "api/sync/upload") {
        val sync = syncFarmers(JsonParser().parse(part("json").getString("UTF-8")).asJsonArray)
        val stored = attachZip(part("zip").get(), sync)
        val failed = sync.arr("unsuccessfulUploads")
        json("status" to true, "syncFailedFarmers" to failed, "message" to "${failed.size()} farmers failed, $stored files stored")
    }
}

internal fun StubServer.farmerPlaces(f: JsonObject) = listOfNotNull(places.of(f))

private fun StubServer.farmerWhere(key: String, value: String?): JsonObject =
    farmers.all().find { it.str(key) == value } ?: throw HttpError(404, "No farmer with $key $value")

/** A farmer as the app reads it: its user, records, bank and grower group. */
internal fun StubServer.farmerJson(f: JsonObject): JsonObject = f.copy().apply {
    val id = f.int("id")
    val user = userJson(f.int("userId"))
    add("user", user)
    add("profilePicture", user?.value("profilePicture"))
    for ((key, table) in records) add(key, jsonArray(table.where("farmerId", id).map { if (table === crops) cropJson(it) else it }))
    add("bankDetail", banks.where("farmerId", id).firstOrNull())
    add("organic", growerGroups[f.int("organicId")])
}

/** A crop with its PIS claim (productionIncentiveScheme). */
internal fun StubServer.cropJson(c: JsonObject): JsonObject =
    c.copy().apply { add("productionIncentiveScheme", plis.all().find { it.int("cropDetailId") == c.int("id") }) }

/** Why this farmer can't be registered, or null. */
internal fun StubServer.farmerError(f: JsonObject): String? {
    val place = places.of(f)
    return when {
        f.str("firstName").isNullOrBlank() -> "Name is required"
        f.str("phoneNumber").isNullOrBlank() -> "Phone number is required"
        place?.ward == null || place.district == null -> "A known ward is required"
        userByPhone(f.str("phoneNumber")) != null -> "Phone number ${f.str("phoneNumber")} is already registered"
        else -> null
    }
}

/** addFarmer (self-registration, unverified): id 0 or null registers, another id updates. */
private fun StubServer.registerFarmer(f: JsonObject): JsonObject {
    val id = f.int("id") ?: 0
    if (id != 0) {
        farmers.need(id)
        listOf("user", "userId", "farmerCode", "isVerified").forEach { f.remove(it) }
        places.normalize(f)
        farmers.save(f)
        return status("Farmer updated", "farmerId" to id)
    }
    farmerError(f)?.let { return json("status" to false, "message" to it, "farmerId" to 0) }
    val farmer = createFarmer(f, null)
    val trn = farmer.str("trn")
    return status("Registration received. Your TRN is $trn; an officer will verify it.", "trn" to trn, "farmerId" to farmer.int("id"))
}

private fun StubServer.registrationStatus(phone: String?): JsonObject {
    val f = farmers.all().find { it.str("phoneNumber") == phone }
        ?: return json("status" to false, "message" to "No registration found for $phone")
    val verified = f.bool("isVerified") == true
    return json("status" to verified, "message" to "Registration ${f.str("trn")} is ${if (verified) "verified" else "awaiting verification"}")
}

/**
 * Creates the farmer, its user (ROLE_FARMER) and the records in its lists. Local file paths in the
 * records are not kept; with sync (a SyncResponse) given, each is added there beside the new
 * record's id, for the files to be uploaded later.
 */
internal fun StubServer.createFarmer(sent: JsonObject, sync: JsonObject?): JsonObject {
    val f = sent.copy()
    val lists = (records.map { it.first } + "bankDetail").associateWith { f.remove(it) }
    listOf("id", "user", "error", "organic", "farmerCode").forEach { f.remove(it) }
    val picture = f.remove("profilePicture")?.takeUnless { it.isJsonNull }?.asString
    places.normalize(f)
    val user = users.save(json("firstName" to f.str("firstName"), "phone" to f.str("phoneNumber"), "roles" to listOf("ROLE_FARMER")))
    f.addProperty("userId", user.int("id"))
    if (f.str("aadharHash") == null) f.str("aadharId")?.let { f.addProperty("aadharHash", md5(it)) }
    if (f.bool("isVerified") == null) f.addProperty("isVerified", false)
    f.addProperty("registeredOn", today())
    val farmer = farmers.save(f)
    val id = farmer.int("id")!!
    farmer.addProperty("farmerCode", "FRM%05d".format(id))
    farmer.addProperty("trn", "TRN%05d".format(id))
    for ((key, table) in records) {
        for (record in (lists[key] as? JsonArray ?: JsonArray()).objects()) {
            val row = record.copy().apply { remove("id") }
            val path = FILE_KEYS[key]?.let { row.remove(it) }?.takeUnless { it.isJsonNull }?.asString
            val saved = saveRecord(table, row, id)
            if (path == null || sync == null) continue
            when (key) {
                "documentDetails" -> sync.arr("documentPic").add(json("farmerId" to id, "documentId" to saved.idOf("document"), "fileName" to path))
                "landDetails" -> sync.arr("parchaImages").add(json("id" to saved.int("id"), "parcha" to path))
                else -> sync.arr("pliImages").add(json("id" to saved.int("id"), "supportingDocument" to path))
            }
        }
    }
    (lists["bankDetail"] as? JsonObject)?.let { saveBank(it.copy().apply { remove("id") }, id) }
    if (picture != null) sync?.arr("profilePics")?.add(json("userId" to user.int("id"), "profilePicPath" to picture))
    return farmer
}

/** Saves a record of a farmer (farmerId given, or sent, or the stored row's). */
internal fun StubServer.saveRecord(table: Table, row: JsonObject, farmerId: Int? = null): JsonObject {
    val owner = farmerId ?: row.int("farmerId") ?: table[row.int("id")]?.int("farmerId")
    farmers.need(owner)
    row.addProperty("farmerId", owner)
    when (table) {
        crops -> {
            row.remove("productionIncentiveScheme")
            listOf("fertilizerDetails", "pesticideDetails").forEach { key -> row.arr(key).objects().forEach { withId(it) } }
        }
        lands -> row.obj("soilHealth")?.let { withId(it) }
        plis -> if (row.int("status") == null) row.addProperty("status", 1)
        documents -> row.idOf("document")?.let { docId ->
            row.add("document", config.arr("documents").objects().find { it.int("id") == docId } ?: throw HttpError(400, "Unknown document $docId"))
        }
    }
    return table.save(row)
}

/** A farmer has one bank detail: saving again updates it. */
private fun StubServer.saveBank(row: JsonObject, farmerId: Int?): JsonObject {
    val owner = farmerId ?: row.int("farmerId")
    banks.where("farmerId", owner).firstOrNull()?.let { row.addProperty("id", it.int("id")) }
    return saveRecord(banks, row, owner)
}

internal fun StubServer.withId(o: JsonObject): JsonObject = o.apply {
    if ((int("id") ?: 0) == 0) addProperty("id", nestedIds.incrementAndGet())
}

/** Stores a file (once the record is found) and sets its name on the record; returns the name. */
private fun attach(table: Table, id: Int, key: String, store: () -> String): String {
    val row = table.need(id)
    return store().also { row.addProperty(key, it) }
}

private fun StubServer.setDocument(farmerId: Int?, documentId: Int?, fileName: String) {
    val old = documents.where("farmerId", farmerId).find { it.idOf("document") == documentId }
    saveRecord(documents, json("id" to old?.int("id"), "document" to json("id" to documentId), "fileName" to fileName), farmerId)
}

/** sync: registers each offline farmer, or returns it with an error; a SyncResponse. */
private fun StubServer.syncFarmers(list: JsonArray): JsonObject {
    val sync = json("status" to true, "unsuccessfulUploads" to JsonArray(), "profilePics" to JsonArray(), "documentPic" to JsonArray(), "parchaImages" to JsonArray(), "pliImages" to JsonArray())
    for (f in list.objects()) {
        val error = farmerError(f)
        if (error == null) createFarmer(f, sync) else sync.arr("unsuccessfulUploads").add(f.copy().apply { addProperty("error", error) })
    }
    return sync
}

/** Stores the zipped files named (by base name) in a SyncResponse on their records; returns how many. */
private fun StubServer.attachZip(zip: ByteArray, sync: JsonObject): Int {
    val files = HashMap<String, ByteArray>()
    ZipInputStream(ByteArrayInputStream(zip)).use { input ->
        generateSequence { input.nextEntry }.filterNot { it.isDirectory }.forEach { files[it.name.substringAfterLast('/')] = input.readBytes() }
    }
    var count = 0
    fun stored(path: String?, kind: String, use: (String) -> Unit) {
        val name = path?.substringAfterLast('/') ?: return
        files[name]?.let { use(store(kind, name, it)); count++ }
    }
    sync.arr("documentPic").objects().forEach { d -> stored(d.str("fileName"), "document") { setDocument(d.int("farmerId"), d.int("documentId"), it) } }
    sync.arr("profilePics").objects().forEach { p -> stored(p.str("profilePicPath"), "profile-picture") { name -> attach(users, p.int("userId")!!, "profilePicture") { name } } }
    sync.arr("parchaImages").objects().forEach { l -> stored(l.str("parcha"), "land_parcha") { name -> attach(lands, l.int("id")!!, "parcha") { name } } }
    sync.arr("pliImages").objects().forEach { p -> stored(p.str("supportingDocument"), "pis_document") { name -> attach(plis, p.int("id")!!, "supportingDocument") { name } } }
    return count
}
