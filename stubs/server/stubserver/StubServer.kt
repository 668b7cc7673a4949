/*
 * Stand-in for the app's backend server, which can't be had here: a small working server for
 * every member of sk.gov.renrilio.network.ApiService, written from the app's callers. It keeps
 * what the app sends in memory (files under dataDir), answers from what it holds, sends OTPs by
 * printing them as an SMS gateway would deliver them, and starts from seed.json.
 */
package stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.commons.fileupload.FileItem
import org.apache.commons.fileupload.FileUpload
import org.apache.commons.fileupload.RequestContext
import org.apache.commons.fileupload.disk.DiskFileItemFactory
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** One request: path and query parameters, body, multipart parts and the user its token names. */
class Req(
    private val params: Map<String, String>,
    private val query: Map<String, String>,
    private val body: ByteArray,
    private val contentType: String?,
    val userId: Int?,
) {
    fun json(): JsonElement = if (body.isEmpty()) JsonNull.INSTANCE else JsonParser().parse(String(body, Charsets.UTF_8))

    fun obj(): JsonObject = json().takeIf { it.isJsonObject }?.asJsonObject ?: throw HttpError(400, "A JSON object is expected")

    fun arg(name: String): String? = params[name] ?: query[name]

    fun intOrNull(name: String): Int? = arg(name)?.toIntOrNull()

    fun int(name: String): Int = intOrNull(name) ?: throw HttpError(400, "$name must be a number")

    private val parts: Map<String, FileItem> by lazy {
        val context = object : RequestContext {
            override fun getCharacterEncoding(): String = "UTF-8"
            override fun getContentType(): String? = this@Req.contentType
            override fun getContentLength(): Int = body.size
            override fun getInputStream(): InputStream = ByteArrayInputStream(body)
        }
        FileUpload(DiskFileItemFactory(Int.MAX_VALUE, null)).parseRequest(context).associateBy { it.fieldName }
    }

    fun part(name: String): FileItem = parts[name] ?: throw HttpError(400, "Part \"$name\" is missing")
}

private class Route(val method: String, path: String, val public: Boolean, val handler: Req.() -> Any?) {
    val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
    val regex = Regex("/" + path.replace(Regex("\\{\\w+}"), "([^/]+)"))
}

class StubServer(private val requestedPort: Int = 0, val dataDir: File = Files.createTempDirectory("stubserver").toFile()) {

    private val routes = ArrayList<Route>()
    private var http: HttpServer? = null
    val port: Int get() = http!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Every OTP sent, by phone (the last one), as the SMS gateway delivered it. */
    val sentOtps = ConcurrentHashMap<String, String>()
    private val pendingOtps = HashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, Int>()
    private val random = SecureRandom()
    private val fileSeq = AtomicInteger()
    internal val nestedIds = AtomicInteger(1000)

    internal val config: JsonObject
    internal val places: Places
    internal val users = Table("User")
    internal val employees = Table("Employee")
    internal val farmers = Table("Farmer")
    internal val lands = Table("Land detail")
    internal val crops = Table("Crop detail")
    internal val plis = Table("PIS")
    internal val benefits = Table("Benefit detail")
    internal val banks = Table("Bank detail")
    internal val insurances = Table("Insurance detail")
    internal val family = Table("Family member")
    internal val livestock = Table("Livestock detail")
    internal val documents = Table("Document detail")
    internal val growerGroups = Table("Grower group")
    internal val posts = Table("Post")
    internal val messages = Table("Message")
    internal val notifications = Table("Notification")
    /** Role assignments (AssignedPlace2) by user id. */
    internal val assignments = HashMap<Int, JsonObject>()
    /** Paths (or parts of them) whose next request is answered with the given error status, as a failing backend would. */
    private val failures = ConcurrentHashMap<String, Int>()

    init {
        val seed = JsonParser().parse(javaClass.getResource("/seed.json")!!.readText()).asJsonObject
        config = seed.obj("configuration")!!
        places = Places(config.arr("districts"))
        config.add("benefits", jsonArray(config.arr("schemes").objects().flatMap { scheme ->
            scheme.arr("benefit").objects().map { json("id" to it.int("id"), "name" to it.str("name"), "scheme" to json("id" to scheme.int("id"), "name" to scheme.str("name"))) }
        }))
        config.add("roles", jsonArray(ROLES))
        seed.arr("growerGroups").objects().forEach { growerGroups.save(it) }
        seed.arr("employees").objects().forEach { e ->
            val role = e.remove("role").asString
            registerEmployee(e)
            assign(employees.all().last(), role, null)
        }
        seed.arr("farmers").objects().forEach { createFarmer(it, null) }
        notifications.rows.clear()

        sessionRoutes()
        employeeRoutes()
        farmerRoutes()
        recordRoutes()
        syncRoutes()
        feedRoutes()
        reportRoutes()
        profileRoutes()
        socialRoutes()
        route("GET", "uploads/{kind}/{name}", public = true) { stored("uploads/${arg("kind")}", arg("name")!!) }
        route("GET", "downloads/{name}") { stored("downloads", arg("name")!!) }
    }

    /** Adds a handler; public ones need no token. The handler's result is sent as JSON (a File as its bytes). */
    internal fun route(method: String, path: String, public: Boolean = false, handler: Req.() -> Any?) {
        routes += Route(method, path, public, handler)
    }

    fun start(): StubServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    /** Answers the next request whose path contains [pathPart] with the error status [code]. */
    fun failNext(pathPart: String, code: Int = 500) {
        failures[pathPart] = code
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(exchange: HttpExchange) {
        var code = 200
        val result: Any? = try {
            val path = exchange.requestURI.rawPath
            failures.keys.firstOrNull { path.contains(it) }?.let { throw HttpError(failures.remove(it)!!, "Failed") }
            val match = routes.firstNotNullOfOrNull { r -> r.regex.matchEntire(path)?.takeIf { r.method == exchange.requestMethod }?.let { r to it } }
                ?: throw HttpError(404, "No ${exchange.requestMethod} $path")
            val (route, found) = match
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val userId = token?.let { tokens[it] }
            if (!route.public && userId == null) throw HttpError(401, "Unauthorized")
            val params = route.names.zip(found.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val req = Req(params, query, exchange.requestBody.readBytes(), exchange.requestHeaders.getFirst("Content-Type"), userId)
            route.handler(req)
        } catch (e: HttpError) {
            code = e.code
            json("error" to e.message, "status" to false, "message" to e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            code = if (e is IllegalStateException || e is UnsupportedOperationException || e is com.google.gson.JsonParseException) 400 else 500
            json("error" to e.toString(), "status" to false)
        }
        val bytes = if (result is File) result.readBytes() else gson.toJson(toJson(result ?: JsonObject())).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (result is File) "application/octet-stream" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // Files

    /** Stores an upload under dataDir/uploads/kind and returns its new bare file name. */
    internal fun store(kind: String, originalName: String?, bytes: ByteArray): String {
        val ext = originalName?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 } ?: "bin"
        val name = "${System.currentTimeMillis()}-${fileSeq.incrementAndGet()}.$ext"
        File(dataDir, "uploads/$kind").apply { mkdirs() }.resolve(name).writeBytes(bytes)
        return name
    }

    internal fun Req.upload(partName: String, kind: String): String = part(partName).let { store(kind, it.name, it.get()) }

    private fun stored(dir: String, name: String): File {
        if ("$dir/$name".split('/').any { it == ".." } || name.contains('/')) throw HttpError(400, "Bad file name")
        return File(dataDir, "$dir/$name").takeIf { it.isFile } ?: throw HttpError(404, "$name not found")
    }

    // Session: configuration, OTP login, the user's place

    private fun sessionRoutes() {
        route("GET", "api/configuration", public = true) { config }
        route("POST", "api/otp", public = true) { sendOtp(obj().str("phone").orEmpty()) }
        route("POST", "api/login", public = true) { login(obj()) }
        route("GET", "api/users/{userId}/assigned-place") { assignedPlace(employeeOfUser(int("userId"))) }
        route("GET", "api/users/{userId}/officers") { officers(int("userId")) }
        route("GET", "api/app/apk", public = true) { File(dataDir, "app/app.apk").takeIf { it.isFile } ?: throw HttpError(404, "No update available") }
    }

    internal fun userByPhone(phone: String?): JsonObject? = users.all().find { phone != null && it.str("phone") == phone }

    private fun sendOtp(phone: String): JsonObject {
        userByPhone(phone) ?: throw HttpError(401, "Phone number $phone is not registered")
        val otp = "%06d".format(random.nextInt(1_000_000))
        pendingOtps[phone] = otp
        sentOtps[phone] = otp
        println("SMS to $phone: $otp")
        return json("message" to "OTP sent to $phone")
    }

    private fun login(body: JsonObject): JsonObject {
        val phone = body.str("username")
        val user = userByPhone(phone)
        val otp = pendingOtps[phone]
        if (user == null || otp == null || body.str("password") != md5(otp)) throw HttpError(401, "Incorrect OTP")
        pendingOtps.remove(phone)
        val token = UUID.randomUUID().toString()
        tokens[token] = user.int("id")!!
        return json("token" to token, "roles" to user.arr("roles"), "user" to user.int("id"), "status" to true, "message" to "Logged in")
    }

    internal fun userJson(id: Int?): JsonObject? = users[id]?.copy()

    internal fun notificationCount(userId: Int?) = notifications.where("userId", userId).count { it.bool("hasRead") != true }

    /** Tells a user something; the count comes back as notificationCount. */
    internal fun notify(userId: Int?, text: String) {
        if (users[userId] != null) notifications.save(json("userId" to userId, "text" to text, "hasRead" to false, "date" to now()))
    }

    companion object {
        val ROLES = listOf(
            "ROLE_SUPER_ADMIN", "ROLE_DISTRICT_ADMIN", "ROLE_BLOCK_OFFICER", "ROLE_FIELD_OFFICER", "ROLE_DATA_ENTRY",
            "ROLE_EXECUTIVES", "ROLE_APPROVING_AUTHORITY", "ROLE_ORGANIC_ADMIN", "ROLE_ORGANIC_DATA_ENTRY", "ROLE_EMPLOYEE", "ROLE_FARMER",
        )
        const val PAGE_SIZE = 10

        fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        fun today(): String = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        fun <T> List<T>.page(page: Int): List<T> = drop((page - 1).coerceAtLeast(0) * PAGE_SIZE).take(PAGE_SIZE)
        fun status(message: String, vararg more: Pair<String, Any?>) = json("status" to true, "message" to message, *more)
    }
}

/** Starts the server by itself: port args[0] (default 8080), data directory args[1] (default a new temporary one). */
fun main(args: Array<String>) {
    val dataDir = args.getOrNull(1)?.let { File(it).apply { mkdirs() } } ?: Files.createTempDirectory("stubserver").toFile()
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080, dataDir).start()
    println("Stand-in server at ${server.baseUrl} (files in $dataDir)")
}
