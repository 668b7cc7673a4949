// Part of the stand-in for the app's backend server (see StubServer.kt): the employee profile by id.
package stubserver

/*
 * Employee profile: the employee looked up by its own id (ViewEmployeeProfileActivity's "eid").
 */

internal fun StubServer.profileRoutes() {
    route("GET", "api/employees/by-id/{id}") { employeeJson(employees.need(int("id"))) }
}
