/*
 * Bundles four required, mutable Dashboard values into one response object.
 */
package sk.gov.renrilio.entities

data class DashboardResponse(
     var fieldOfficers: Dashboard,
     var dataEntrys: Dashboard,
    var blockOfficers: Dashboard,
    var districtAdmins: Dashboard
)
