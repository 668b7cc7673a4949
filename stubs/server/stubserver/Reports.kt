// Part of the stand-in for the app's backend server (see StubServer.kt): dashboard counts and the farmer reports with their exports.
package stubserver

import com.google.gson.JsonObject
import com.lowagie.text.Document
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import org.dhatim.fastexcel.Workbook
import stubserver.StubServer.Companion.page
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/*
 * Dashboard counts, the five farmer reports (list, PDF and Excel export) computed from the farmers
 * held.
 */

/**
 * A report of farmers. records: the farmer's list the report looks at (null: the farmer itself),
 * dateKey: the date there that startDate/endDate bound, test: whether one record fits the filter.
 */
private class Report(
    val title: String,
    val column: String,
    val records: String?,
    val dateKey: String,
    val test: (record: JsonObject, filter: JsonObject) -> Boolean,
    val cell: (farmer: JsonObject) -> String,
)

private fun names(farmer: JsonObject, list: String, key: String) =
    farmer.arr(list).objects().mapNotNull { it.obj(key)?.str("name") }.distinct().joinToString(", ")

/** value lies within the filter's bounds (unset bounds are open); a missing value fits no bound. */
private fun within(value: Double?, filter: JsonObject, min: String, max: String): Boolean {
    val low = filter.dbl(min)
    val high = filter.dbl(max)
    if (low == null && high == null) return true
    return value != null && (low == null || value >= low) && (high == null || value <= high)
}

private fun acres(farmer: JsonObject) = farmer.arr("landDetails").objects().sumOf { it.dbl("farmSizeInAcres") ?: 0.0 }

private val REPORTS = mapOf(
    "farmers" to Report("Farmer report", "Verified", null, "registeredOn", { f, filter ->
        val term = filter.str("searchText").orEmpty().trim().lowercase()
        (filter.int("verificationStatus")?.takeIf { it == 0 || it == 1 }?.let { (f.bool("isVerified") == true) == (it == 1) } ?: true) &&
            (term.isEmpty() || listOf("${f.str("firstName")} ${f.str("lastName")}", f.str("phoneNumber"), f.str("farmerCode"))
                .any { it?.lowercase()?.contains(term) == true })
    }, { if (it.bool("isVerified") == true) "Yes" else "No" }),
    "crops" to Report("Crop report", "Crops", "cropDetails", "showingDate", { c, filter ->
        (filter.int("cropId") == null || c.obj("crop")?.int("id") == filter.int("cropId")) && within(c.dbl("yieldInKg"), filter, "minYield", "maxYield")
    }, { names(it, "cropDetails", "crop") }),
    "benefits" to Report("Benefit report", "Benefits", "benefitReceived", "receivedOn", { b, filter ->
        val schemeId = b.obj("scheme")?.int("id") ?: b.obj("benefit")?.obj("scheme")?.int("id")
        (filter.int("schemeId") == null || schemeId == filter.int("schemeId")) &&
            (filter.int("benefitId") == null || b.obj("benefit")?.int("id") == filter.int("benefitId"))
    }, { names(it, "benefitReceived", "benefit") }),
    "pis" to Report("PIS report", "PIS amounts", "productionLinkedIncentives", "receivedDate", { p, filter ->
        within(p.dbl("amount"), filter, "startAmount", "endAmount")
    }, { f -> f.arr("productionLinkedIncentives").objects().mapNotNull { it.str("amount") }.joinToString(", ") }),
    "lands" to Report("Land report", "Land (acres)", null, "registeredOn", { f, filter ->
        f.arr("landDetails").size() > 0 && within(acres(f), filter, "minQty", "maxQty")
    }, { acres(it).toString() }),
)

private val COLUMNS = listOf("Name", "Phone", "District", "Block", "GPU", "Ward")

private fun date(text: String?): LocalDate? = listOf("dd-MM-yyyy", "d-M-yyyy", "yyyy-MM-dd").firstNotNullOfOrNull { pattern ->
    runCatching { LocalDate.parse(text?.take(10)?.trim(), DateTimeFormatter.ofPattern(pattern)) }.getOrNull()
}

private fun inDates(text: String?, filter: JsonObject): Boolean {
    val start = date(filter.str("startDate"))
    val end = date(filter.str("endDate"))
    if (start == null && end == null) return true
    val day = date(text) ?: return false
    return (start == null || !day.isBefore(start)) && (end == null || !day.isAfter(end))
}

internal fun StubServer.reportRoutes() {
    route("POST", "api/dashboard") {
        val scope = places.scope(obj())
        fun group(role: String) = employees.all().filter { roleOf(it) == role && inScope(scope, employeePlaces(it)) }
            .let { json("employee" to it.map(::employeeJson), "count" to it.size) }
        json(
            "districtAdmins" to group("ROLE_DISTRICT_ADMIN"), "blockOfficers" to group("ROLE_BLOCK_OFFICER"),
            "fieldOfficers" to group("ROLE_FIELD_OFFICER"), "dataEntrys" to group("ROLE_DATA_ENTRY"),
        )
    }
    route("POST", "api/dashboard/farmers-count") {
        val scope = places.scope(obj())
        val held = farmers.all().filter { inScope(scope, farmerPlaces(it)) }
        json("registeredCount" to held.size, "verifiedCount" to held.count { it.bool("isVerified") == true })
    }
    for ((name, report) in REPORTS) {
        route("POST", "api/reports/$name") { reportRows(report, obj()).page(int("page")) }
        route("POST", "api/reports/$name/export") { json("path" to export(name, report, reportRows(report, obj()), int("type")).name) }
    }
}

/** The farmers (as the app reads them) within the filter's places that the report's test keeps. */
private fun StubServer.reportRows(report: Report, filter: JsonObject): List<JsonObject> {
    val scope = places.scope(filter)
    return farmers.all().filter { inScope(scope, farmerPlaces(it)) }.map(::farmerJson).filter { f ->
        if (report.records == null) inDates(f.str(report.dateKey), filter) && report.test(f, filter)
        else f.arr(report.records).objects().any { inDates(it.str(report.dateKey), filter) && report.test(it, filter) }
    }
}

/** Writes the rows to dataDir/downloads as PDF (type 2) or Excel (type 3). */
private fun StubServer.export(name: String, report: Report, farmers: List<JsonObject>, type: Int): File {
    val header = COLUMNS + report.column
    val rows = farmers.map { f ->
        listOf("${f.str("firstName").orEmpty()} ${f.str("lastName").orEmpty()}".trim(), f.str("phoneNumber").orEmpty()) +
            Places.LEVELS.map { f.obj(it)?.str("name").orEmpty() } + report.cell(f)
    }
    val extension = when (type) { 2 -> "pdf"; 3 -> "xlsx"; else -> throw HttpError(400, "type must be 2 (PDF) or 3 (Excel)") }
    val file = File(dataDir, "downloads").apply { mkdirs() }.resolve("$name-report-${System.currentTimeMillis()}.$extension")
    FileOutputStream(file).use { out ->
        if (type == 2) {
            val document = Document(PageSize.A4.rotate())
            PdfWriter.getInstance(document, out)
            document.open()
            document.add(Paragraph(report.title))
            document.add(PdfPTable(header.size).apply { (header + rows.flatten()).forEach { addCell(it) } })
            document.close()
        } else {
            val workbook = Workbook(out, "Renrilio", "1.0")
            val sheet = workbook.newWorksheet(report.title)
            (listOf(header) + rows).forEachIndexed { r, row -> row.forEachIndexed { c, text -> sheet.value(r, c, text) } }
            workbook.finish()
        }
    }
    return file
}
