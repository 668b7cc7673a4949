// Part of the stand-in for the app's backend server (see StubServer.kt): employees, their role assignments and the officers of a farmer.
package stubserver

import com.google.gson.JsonObject
import stubserver.StubServer.Companion.page
import stubserver.StubServer.Companion.status

/*
 * Employees: registration, lists and filters, role assignments (what downloadAssignedPlace2
 * returns), and the officers responsible for a farmer.
 */

internal fun StubServer.employeeRoutes() {
    route("POST", "api/employees/register", public = true) { registerEmployee(obj()) }
    route("GET", "api/employees/phone-available", public = true) { available(userByPhone(arg("phone")) == null, "Phone number") }
    route("GET", "api/employees/aadhar-available", public = true) {
        available(employees.all().none { it.str("aadharHash") == arg("hash") }, "Aadhaar number")
    }
    route("GET", "api/employees") { employees.all().page(int("page")).map(::employeeJson) }
    route("GET", "api/employees/head-office") { employees.all().filter { assignmentOf(it).bool("isHeadOffice") == true }.map(::employeeJson) }
    route("POST", "api/employees/filter") { filterEmployees(obj()).page(int("page")).map(::employeeJson) }
    route("GET", "api/employees/by-user/{uid}") { employeeJson(employeeOfUser(int("uid"))) }
    route("POST", "api/roles") {
        val body = obj()
        val sent = body.obj("employee") ?: throw HttpError(400, "employee is required")
        val employee = employees.need(sent.int("id"))
        val place = places.of(sent) ?: throw HttpError(400, "A place is required")
        assign(employee, body.str("role"), places.assignment(listOf(place), false))
        status("Role assigned")
    }
    route("POST", "api/roles/places") {
        val body = obj()
        val employee = employees.need(body.int("employeeId"))
        val headOffice = body.bool("isHeadOffice") == true
        assign(employee, body.str("role"), places.assignment(places.placesOf(body), headOffice))
        status("Role assigned")
    }
}

private fun available(free: Boolean, what: String) =
    json("status" to free, "message" to if (free) "$what is available" else "$what is already registered")

/** addEmployee: id null creates the employee and its user (ROLE_EMPLOYEE); another id updates. */
internal fun StubServer.registerEmployee(e: JsonObject): JsonObject {
    e.remove("user")
    places.normalize(e)
    val id = e.int("id") ?: 0
    if (id == 0) {
        val phone = e.str("phoneNumber")
        if (phone.isNullOrBlank() || e.str("name").isNullOrBlank()) return json("status" to false, "message" to "Name and phone number are required")
        if (userByPhone(phone) != null) return json("status" to false, "message" to "Phone number $phone is already registered")
        if (e.str("aadharHash") != null && employees.all().any { it.str("aadharHash") == e.str("aadharHash") }) {
            return json("status" to false, "message" to "Aadhaar number is already registered")
        }
        val user = users.save(json("firstName" to e.str("name"), "phone" to phone, "roles" to listOf("ROLE_EMPLOYEE")))
        e.addProperty("userId", user.int("id"))
    }
    val saved = employees.save(e)
    return json("status" to true, "message" to if (id == 0) "Registration successful" else "Employee updated", "uid" to saved.int("userId"))
}

internal fun StubServer.employeeOfUser(userId: Int?): JsonObject =
    employees.all().find { it.int("userId") == userId } ?: throw HttpError(404, "No employee for user $userId")

/** Gives the employee's user this one role, at the places given (null: where the employee is posted). */
internal fun StubServer.assign(employee: JsonObject, role: String?, assignment: JsonObject?) {
    if (role !in StubServer.ROLES || role == "ROLE_FARMER") throw HttpError(400, "Unknown role $role")
    val userId = employee.int("userId")!!
    users.need(userId).add("roles", jsonArray(listOf(role)))
    if (assignment != null) assignments[userId] = assignment
    notify(userId, "You have been assigned the role ${role!!.removePrefix("ROLE_").lowercase().replace('_', ' ')}")
}

/** The employee's assignment, else its posting (placeOfPosting 0 = head office). */
internal fun StubServer.assignmentOf(e: JsonObject): JsonObject =
    assignments[e.int("userId")] ?: places.assignment(listOfNotNull(places.of(e)), (e.int("placeOfPosting") ?: 0) == 0)

internal fun StubServer.employeePlaces(e: JsonObject) = places.placesOf(assignmentOf(e))

internal fun StubServer.roleOf(e: JsonObject): String? = users[e.int("userId")]?.arr("roles")?.firstOrNull()?.asString

/**
 * downloadAssignedPlace2's AssignedPlace2, which the app also reads as AssignedPlace: block, gpu and
 * selectedWard come from the finest level whose list names one place, the levels above from its parents.
 */
internal fun StubServer.assignedPlace(e: JsonObject): JsonObject = assignmentOf(e).copy().apply {
    addProperty("employeeId", e.int("id"))
    addProperty("role", roleOf(e))
    addProperty("notificationCount", notificationCount(e.int("userId")))
    val single = (3 downTo 1).firstNotNullOfOrNull { level ->
        arr(Places.LISTS[level]).objects().singleOrNull()?.int("id")?.let { places.place(level, it) }
    }
    listOf("block" to single?.block, "gpu" to single?.gpu, "selectedWard" to single?.ward).forEachIndexed { i, (key, id) ->
        places.ref(i + 1, id)?.let { add(key, it) }
    }
}

internal fun StubServer.employeeJson(e: JsonObject): JsonObject = e.copy().apply {
    add("user", userJson(e.int("userId")))
    val assignment = assignmentOf(e)
    add("assignedBlocks", assignment.arr("blocks"))
    add("assignedGpus", assignment.arr("gpus"))
    add("assignWards", assignment.arr("wards"))
}

/** filterEmployee: head-office employees, or those posted within the filter's places; searchTerm on name and phone. */
internal fun StubServer.filterEmployees(f: JsonObject): List<JsonObject> {
    val term = f.str("searchTerm").orEmpty().trim().lowercase()
    val scope = places.scope(f)
    return employees.all().filter { e ->
        (if (f.bool("headOfficeEmployee") == true) assignmentOf(e).bool("isHeadOffice") == true else inScope(scope, employeePlaces(e))) &&
            (term.isEmpty() || listOf(e.str("name"), e.str("phoneNumber")).any { it?.lowercase()?.contains(term) == true })
    }
}

/** downloadOfficersId's FarmerConfiguration: the farmer's place and the employees whose places hold it. */
internal fun StubServer.officers(userId: Int): JsonObject {
    val farmer = farmers.all().find { it.int("userId") == userId } ?: throw HttpError(404, "No farmer for user $userId")
    val place = places.of(farmer) ?: throw HttpError(404, "The farmer has no place")
    val officers = employees.all().filter { e -> employeePlaces(e).any { it.contains(place) } }
    return json("notificationCount" to notificationCount(userId), "officers" to officers.map(::employeeJson)).apply { places.put(this, place) }
}
