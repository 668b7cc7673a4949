package stubserver

/*
 * Employee profile: the employee looked up by its own id (ViewEmployeeProfileActivity's "eid").
 */

internal fun StubServer.profileRoutes() {
    route("GET", "api/employees/by-id/{id}") { employeeJson(employees.need(int("id"))) }
}
