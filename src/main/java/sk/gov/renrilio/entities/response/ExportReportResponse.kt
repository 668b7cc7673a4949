package sk.gov.renrilio.entities.response

/**
 * path is the bare file name of an exported report, downloaded from "downloads/" + path.
 */
data class ExportReportResponse(
    var path: String?
)
