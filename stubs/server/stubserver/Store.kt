// Part of the stand-in for the app's backend server (see StubServer.kt): the in-memory tables, the place tree and JSON helpers.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** An error answered as {"error": message} with the given HTTP status. */
class HttpError(val code: Int, message: String) : RuntimeException(message)

/**
 * The rows of one kind of record, as the app's JSON, by id. save: id 0 or null creates with a new
 * id, another id updates the row with the fields sent.
 */
class Table(private val what: String) {
    val rows = LinkedHashMap<Int, JsonObject>()
    private var lastId = 0

    fun all(): List<JsonObject> = rows.values.toList()

    operator fun get(id: Int?): JsonObject? = id?.let { rows[it] }

    fun need(id: Int?): JsonObject = get(id) ?: throw HttpError(404, "$what $id not found")

    fun where(key: String, value: Int?): List<JsonObject> = rows.values.filter { it.int(key) == value }

    fun save(row: JsonObject): JsonObject {
        val id = row.int("id") ?: 0
        if (id == 0) {
            row.addProperty("id", ++lastId)
            rows[lastId] = row
            return row
        }
        val old = need(id)
        row.entrySet().forEach { (key, value) -> old.add(key, value) }
        return old
    }

    fun delete(id: Int) {
        need(id)
        rows.remove(id)
    }
}

/** A place in the district > block > GPU > ward tree; null below the level it names. */
data class Place(val district: Int?, val block: Int?, val gpu: Int?, val ward: Int?) {
    private val ids get() = listOf(district, block, gpu, ward)

    /** True when other lies at or under this place. */
    fun contains(other: Place) = ids.zip(other.ids).all { (mine, theirs) -> mine == null || mine == theirs }
}

/**
 * The place tree of the configuration. Reads places from the app's JSON: objects (or ids) under
 * "district", "block", "gpu", "ward", lists under "districts", "blocks", "gpus", "wards", or
 * FilterCriteria's "districtId" ... "wardId" (0 = unset).
 */
class Places(districts: JsonArray) {
    private val parent = HashMap<Pair<Int, Int>, Int>()
    private val names = HashMap<Pair<Int, Int>, String>()

    init {
        fun walk(level: Int, nodes: JsonArray, up: Int?) {
            for (node in nodes.objects()) {
                val id = node.int("id")!!
                names[level to id] = node.str("name").orEmpty()
                if (up != null) parent[level to id] = up
                if (level < 3) walk(level + 1, node.arr(LISTS[level + 1]), id)
            }
        }
        walk(0, districts, null)
    }

    fun place(level: Int, id: Int): Place {
        val ids = arrayOfNulls<Int>(4)
        ids[level] = id
        for (l in level downTo 1) ids[l - 1] = ids[l]?.let { parent[l to it] }
        return Place(ids[0], ids[1], ids[2], ids[3])
    }

    /** The finest single place o names, or null. */
    fun of(o: JsonObject): Place? = (3 downTo 0).firstNotNullOfOrNull { level ->
        (o.idOf(LEVELS[level]) ?: o.int(LEVELS[level] + "Id"))?.takeIf { it != 0 }?.let { place(level, it) }
    }

    /** The places o covers: its finest non-empty list, else its single place; none for head office. */
    fun placesOf(o: JsonObject): List<Place> {
        if (o.bool("isHeadOffice") == true) return emptyList()
        for (level in 3 downTo 0) {
            val ids = o.arr(LISTS[level]).objects().mapNotNull { it.int("id") }
            if (ids.isNotEmpty()) return ids.map { place(level, it) }
        }
        return listOfNotNull(of(o))
    }

    /** A filter's scope; null = everywhere (head office, or no place given). */
    fun scope(filter: JsonObject?): List<Place>? =
        if (filter == null || filter.bool("isHeadOffice") == true) null else placesOf(filter).ifEmpty { null }

    fun ref(level: Int, id: Int?): JsonObject? =
        id?.let { json("id" to it, "name" to (names[level to it] ?: throw HttpError(400, "Unknown ${LEVELS[level]} $it"))) }

    /** Writes p into o as "district" ... "ward" objects without their child lists. */
    fun put(o: JsonObject, p: Place?) {
        listOf(p?.district, p?.block, p?.gpu, p?.ward).forEachIndexed { level, id ->
            val ref = ref(level, id)
            if (ref == null) o.remove(LEVELS[level]) else o.add(LEVELS[level], ref)
        }
    }

    /** Rewrites o's place as put does, from the finest place it names. */
    fun normalize(o: JsonObject): Place? = of(o).also { put(o, it) }

    /** A place list as AssignedPlace2 holds it: district object and block, GPU and ward lists. */
    fun assignment(places: List<Place>, headOffice: Boolean): JsonObject {
        val assignment = json("isHeadOffice" to headOffice)
        places.firstOrNull()?.district?.let { assignment.add("district", ref(0, it)) }
        listOf(places.mapNotNull { it.block }, places.mapNotNull { it.gpu }, places.mapNotNull { it.ward })
            .forEachIndexed { i, ids -> assignment.add(LISTS[i + 1], JsonArray().apply { ids.distinct().forEach { add(ref(i + 1, it)) } }) }
        return assignment
    }

    companion object {
        val LEVELS = listOf("district", "block", "gpu", "ward")
        val LISTS = listOf("districts", "blocks", "gpus", "wards")
    }
}

fun inScope(scope: List<Place>?, places: List<Place>) = scope == null || places.any { p -> scope.any { it.contains(p) } }

// JSON helpers

internal val gson = Gson()

fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (key, value) -> add(key, toJson(value)) } }

/** value as JSON; lists and JsonElements inside them kept as they are. */
fun toJson(value: Any?): JsonElement = when (value) {
    is JsonElement -> value
    is Iterable<*> -> JsonArray().apply { value.forEach { add(toJson(it)) } }
    else -> gson.toJsonTree(value)
}

fun JsonObject.value(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }

fun JsonObject.str(key: String): String? = value(key)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject.int(key: String): Int? = str(key)?.toDoubleOrNull()?.toInt()

fun JsonObject.dbl(key: String): Double? = str(key)?.trim()?.toDoubleOrNull()

fun JsonObject.bool(key: String): Boolean? = value(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let {
    if (it.isBoolean) it.asBoolean else it.asString.toBoolean()
}

fun JsonObject.obj(key: String): JsonObject? = value(key)?.takeIf { it.isJsonObject }?.asJsonObject

fun JsonObject.arr(key: String): JsonArray = value(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

/** The id of the object under key, or the number there. */
fun JsonObject.idOf(key: String): Int? = obj(key)?.int("id") ?: int(key)

fun JsonArray.objects(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }

fun jsonArray(items: Iterable<Any?>) = toJson(items) as JsonArray

fun JsonObject.copy(): JsonObject = deepCopy()
