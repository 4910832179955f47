// Stand-in for the project's server (auth.php, projects.php, points.php, correction-sources.php,
// bug-report.php, the registration page and point photos), for tests and local runs only. Its
// state is real: accounts, tokens, projects with roles, stored points, bug reports.
package app.dorverex.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A user account; [password] is kept as given (a stand-in, not a credential store). */
data class StubAccount(
    val id: Long,
    val firstName: String?,
    val otherNames: String?,
    val lastName: String?,
    val email: String,
    val password: String,
    val role: String?,
    val organisation: String?,
    val status: String?,
) {
    val fullname: String
        get() = listOfNotNull(firstName, otherNames, lastName).filter { it.isNotBlank() }.joinToString(" ")
}

/** A project; [members] maps user id to role ("viewer" is view-only). */
data class StubProject(
    val id: Long,
    val name: String,
    val description: String?,
    val location: String?,
    val status: String?,
    val projectType: String?,
    val objectLabel: String?,
    val objectLabelPlural: String?,
    val members: Map<Long, String>,
    /** The payload points.php?schema=1 serves. */
    val schema: JsonObject,
)

class StoredPhoto(val id: Long, val projectId: Long, val url: String, val contentType: String, val bytes: ByteArray)

/** A point as stored from points.php POST; [request] is the body as received. */
class StoredPoint(
    val id: Long,
    val projectId: Long,
    val userId: Long,
    val name: String,
    val geometryType: String,
    val objectTypeId: Long?,
    val typeName: String?,
    val collectedAt: String,
    val vertexCount: Int?,
    val lengthM: Double?,
    val areaM2: Double?,
    val photos: List<StoredPhoto>,
    val request: JsonObject,
) {
    val latitude: Double get() = request.get("latitude").asDouble
    val longitude: Double get() = request.get("longitude").asDouble
    val status: String? get() = request.str("status")
    val customData: Map<String, String>
        get() = request.obj("custom_data")?.entrySet()?.associate { it.key to it.value.asString }.orEmpty()
    val geometry: JsonObject? get() = request.obj("geometry")
    val vertexMeta: JsonArray? get() = request.arr("vertex_meta")
}

class ReceivedFile(val fieldName: String, val filename: String?, val contentType: String?, val bytes: ByteArray)

/** A kept bug report; [userId] is null for a report sent without a token. */
class BugReport(
    val reference: String,
    val userId: Long?,
    val fields: Map<String, String>,
    val screenshots: List<ReceivedFile>,
)

data class LoggedRequest(val method: String, val path: String, val authorization: String?)

/**
 * The server the app's `ApiService` talks to, on 127.0.0.1. Seed accounts and projects come from
 * `stub-accounts.json`, the correction directory from `correction-sources.json` (class path).
 */
class StubServer {

    private val gson = Gson()
    private val lock = Any()
    private val server = MockWebServer()
    private val random = SecureRandom()

    /**
     * All state lives in these in-memory collections, seeded from class-path JSON when the
     * instance is built. Unlike a deployed server, each instance therefore starts with the same
     * accounts and projects and keeps nothing after shutdown.
     */
    private val accounts = mutableListOf<StubAccount>()
    private val projects = mutableListOf<StubProject>()
    private val tokens = mutableMapOf<String, Long>()
    private val points = mutableListOf<StoredPoint>()
    private val photos = mutableMapOf<Long, StoredPhoto>()
    private val reports = mutableListOf<BugReport>()
    private val requests = mutableListOf<LoggedRequest>()
    private var nextPointId = 5001L
    private var nextPhotoId = 1L
    private var directory = JsonObject()

    /** Base URL ending with `/`, what the app's server URL setting takes. */
    lateinit var url: String
        private set

    val port: Int get() = server.port

    init {
        val seed = readResource("stub-accounts.json")
        seed.getAsJsonArray("users").forEach { accounts += accountFrom(it.asJsonObject) }
        seed.getAsJsonArray("projects").forEach { projects += projectFrom(it.asJsonObject) }
    }

    /** Starts on 127.0.0.1:[port] (0 picks a free one); local NTRIP sources name [casterPort]. */
    fun start(port: Int = 0, casterPort: Int = DEFAULT_CASTER_PORT) {
        directory = readResource("correction-sources.json").getAsJsonObject("directory")
        directory.getAsJsonArray("regions")?.forEach { region ->
            region.asJsonObject.arr("sources")?.forEach { source ->
                val s = source.asJsonObject
                if (s.str("casterHost") == "127.0.0.1") s.addProperty("casterPort", casterPort)
            }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "http://127.0.0.1:${server.port}/api/"
    }

    fun shutdown() = server.shutdown()

    // ── What tests read ──────────────────────────────────────────────────────────────────────────
    fun account(email: String): StubAccount? = synchronized(lock) { accounts.firstOrNull { it.email.equals(email, true) } }

    fun project(id: Long): StubProject? = synchronized(lock) { projects.firstOrNull { it.id == id } }

    /** Stored points of a project, oldest first. */
    fun points(projectId: Long): List<StoredPoint> = synchronized(lock) { points.filter { it.projectId == projectId } }

    fun bugReports(): List<BugReport> = synchronized(lock) { reports.toList() }

    /** Tokens currently valid for the account. */
    fun tokensFor(email: String): Set<String> = synchronized(lock) {
        val id = accounts.firstOrNull { it.email.equals(email, true) }?.id
        tokens.filterValues { it == id }.keys.toSet()
    }

    fun requestLog(): List<LoggedRequest> = synchronized(lock) { requests.toList() }

    // ── Routing ──────────────────────────────────────────────────────────────────────────────────
    private fun handle(request: RecordedRequest): MockResponse {
        val httpUrl = request.requestUrl ?: return fail(400, "Bad request")
        val method = request.method ?: ""
        synchronized(lock) { requests += LoggedRequest(method, request.path ?: "", request.getHeader("Authorization")) }
        val segments = httpUrl.pathSegments
        if (segments.size != 2 || segments[0] != "api") return fail(404, "Not found")
        return try {
            when (segments[1]) {
                "auth.php" -> if (method == "POST") auth(request, httpUrl) else fail(405, "Method not allowed")
                "projects.php" -> if (method == "GET") getProjects(request) else fail(405, "Method not allowed")
                "points.php" -> when (method) {
                    "GET" -> getPoints(request, httpUrl)
                    "POST" -> createPoint(request)
                    else -> fail(405, "Method not allowed")
                }
                "correction-sources.php" ->
                    if (method == "GET") ok(mapOf("success" to true, "directory" to directory)) else fail(405, "Method not allowed")
                "bug-report.php" -> if (method == "POST") bugReport(request) else fail(405, "Method not allowed")
                "photo.php" -> if (method == "GET") photo(request, httpUrl) else fail(405, "Method not allowed")
                "register.php" -> registerPage(request, httpUrl)
                else -> fail(404, "Not found")
            }
        } catch (e: RuntimeException) {
            // Malformed JSON, wrong value types, broken multipart bodies.
            fail(400, "Malformed request: ${e.message}")
        }
    }

    // ── auth.php ─────────────────────────────────────────────────────────────────────────────────
    private fun auth(request: RecordedRequest, httpUrl: HttpUrl): MockResponse =
        when (httpUrl.queryParameter("action")) {
            "login" -> login(request)
            "logout" -> {
                val token = bearer(request)
                val known = token != null && synchronized(lock) { tokens.remove(token) != null }
                if (known) ok(mapOf("success" to true, "message" to "Logged out")) else unauthorized(request)
            }
            else -> fail(400, "Unknown action")
        }

    private fun login(request: RecordedRequest): MockResponse {
        val body = jsonBody(request)
        val email = body.str("email")?.trim()
        val password = body.str("password")
        if (email.isNullOrEmpty() || password.isNullOrEmpty()) return fail(400, "Email and password are required")
        val account = account(email)
        if (account == null || account.password != password) return fail(401, "Invalid email or password")
        val token = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        synchronized(lock) { tokens[token] = account.id }
        return ok(
            mapOf(
                "success" to true,
                "message" to "Login successful",
                "token" to token,
                "user" to mapOf(
                    "id" to account.id,
                    "first_name" to account.firstName,
                    "other_names" to account.otherNames,
                    "last_name" to account.lastName,
                    "fullname" to account.fullname,
                    "email" to account.email,
                    "role" to account.role,
                    "organisation" to account.organisation,
                    "status" to account.status,
                )
            )
        )
    }

    private fun bearer(request: RecordedRequest): String? =
        request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    private fun caller(request: RecordedRequest): StubAccount? {
        val token = bearer(request) ?: return null
        return synchronized(lock) { tokens[token]?.let { id -> accounts.firstOrNull { it.id == id } } }
    }

    private fun unauthorized(request: RecordedRequest): MockResponse =
        fail(401, if (request.getHeader("Authorization") == null) "Authentication required" else "Invalid or expired token")

    // ── projects.php ─────────────────────────────────────────────────────────────────────────────
    private fun getProjects(request: RecordedRequest): MockResponse {
        val user = caller(request) ?: return unauthorized(request)
        val list = synchronized(lock) {
            projects.filter { user.id in it.members }.map { p ->
                mapOf(
                    "id" to p.id,
                    "name" to p.name,
                    "description" to p.description,
                    "location" to p.location,
                    "status" to p.status,
                    "project_type" to p.projectType,
                    "object_label" to p.objectLabel,
                    "object_label_plural" to p.objectLabelPlural,
                    "member_count" to p.members.size,
                    "point_count" to points.count { it.projectId == p.id },
                    "effective_role" to p.members.getValue(user.id),
                )
            }
        }
        return ok(mapOf("success" to true, "projects" to list, "count" to list.size))
    }

    /** The project and the caller's role on it, or the error response. */
    private fun access(projectId: Long?, user: StubAccount): Pair<StubProject?, MockResponse?> {
        if (projectId == null) return null to fail(400, "project_id is required")
        val project = project(projectId) ?: return null to fail(404, "Project not found")
        if (user.id !in project.members) return null to fail(403, "You don't have access to this project")
        return project to null
    }

    // ── points.php ───────────────────────────────────────────────────────────────────────────────
    private fun getPoints(request: RecordedRequest, httpUrl: HttpUrl): MockResponse {
        val user = caller(request) ?: return unauthorized(request)
        val (project, error) = access(httpUrl.queryParameter("project_id")?.toLongOrNull(), user)
        if (project == null) return error!!
        if (httpUrl.queryParameter("schema") == "1") return ok(mapOf("success" to true, "schema" to project.schema))
        val limitParam = httpUrl.queryParameter("limit")
        val limit = if (limitParam == null) 100 else limitParam.toIntOrNull()?.coerceIn(1, 1000)
            ?: return fail(400, "limit must be a number")
        val (page, total) = synchronized(lock) {
            val all = points.filter { it.projectId == project.id }
            all.sortedByDescending { it.id }.take(limit).map { pointJson(it) } to all.size
        }
        return ok(mapOf("success" to true, "points" to page, "total" to total))
    }

    private fun pointJson(p: StoredPoint): Map<String, Any?> = mapOf(
        "id" to p.id,
        "name" to p.name,
        "latitude" to p.latitude,
        "longitude" to p.longitude,
        "accuracy" to p.request.get("accuracy")?.takeIf { !it.isJsonNull }?.asDouble,
        "altitude" to p.request.get("altitude")?.takeIf { !it.isJsonNull }?.asDouble,
        "notes" to p.request.str("notes"),
        "status" to p.status,
        "object_type_id" to p.objectTypeId,
        "type_name" to p.typeName,
        "collector_name" to account(p.userId)?.fullname,
        "collected_at" to p.collectedAt,
        "photos" to p.photos.map { it.url },
        "geometry_type" to p.geometryType,
        "length_m" to p.lengthM,
        "area_m2" to p.areaM2,
        "vertex_count" to p.vertexCount,
    )

    private fun account(id: Long): StubAccount? = synchronized(lock) { accounts.firstOrNull { it.id == id } }

    private fun createPoint(request: RecordedRequest): MockResponse {
        val user = caller(request) ?: return unauthorized(request)
        val body = jsonBody(request)
        val (project, error) = access(body.get("project_id")?.takeIf { !it.isJsonNull }?.asLong, user)
        if (project == null) return error!!
        if (project.members[user.id] == "viewer") return fail(403, "You have view-only access to this project")

        val lat = body.get("latitude")?.takeIf { !it.isJsonNull }?.asDouble
        val lng = body.get("longitude")?.takeIf { !it.isJsonNull }?.asDouble
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            return fail(422, "A valid latitude and longitude are required")
        }

        val schema = project.schema
        val objectTypeId = body.get("object_type_id")?.takeIf { !it.isJsonNull }?.asLong
        val type = objectTypeId?.let { id ->
            schema.arr("object_types")?.map { it.asJsonObject }?.firstOrNull { it.get("id").asLong == id }
                ?: return fail(422, "Unknown object type $id for this project")
        }
        val geometryType = body.str("geometry_type") ?: "point"
        val minVertices = when (geometryType) {
            "point" -> 1
            "line" -> 2
            "polygon" -> 3
            else -> return fail(422, "Unknown geometry type '$geometryType'")
        }
        val typeGeometry = type?.str("geometry_type")
        if (typeGeometry != null && typeGeometry != geometryType) {
            return fail(422, "${type.str("name")} is a $typeGeometry type, not a $geometryType")
        }
        // [lng, lat] pairs of a line or of the polygon's outer ring, closing vertex dropped.
        val vertices = if (geometryType == "point") emptyList() else {
            val coords = body.obj("geometry")?.arr("coordinates")
                ?: return fail(422, "A $geometryType needs its geometry")
            val list = (if (geometryType == "polygon") coords.firstOrNull()?.asJsonArray ?: JsonArray() else coords)
                .map { c -> c.asJsonArray.let { it[0].asDouble to it[1].asDouble } }
            if (geometryType == "polygon" && list.size > 1 && list.first() == list.last()) list.dropLast(1) else list
        }
        if (geometryType != "point" && vertices.size < minVertices) {
            return fail(422, "A $geometryType needs at least $minVertices vertices")
        }

        val custom = body.obj("custom_data")
        schema.arr("custom_fields")?.map { it.asJsonObject }?.forEach { field ->
            val label = field.str("field_label") ?: field.str("field_name")
            val value = custom?.str(field.str("field_name") ?: "")
            val required = field.get("is_required")?.let { !it.isJsonNull && (it.asString == "true" || it.asString == "1") } == true
            if (value.isNullOrBlank()) {
                if (required) return fail(422, "$label is required")
                return@forEach
            }
            val options = field.arr("options")?.map { it.asString }
            if (field.str("field_type") == "select" && options != null && value !in options) {
                return fail(422, "$label must be one of: ${options.joinToString(", ")}")
            }
            if (field.str("field_type") == "number" && value.trim().toDoubleOrNull() == null) {
                return fail(422, "$label must be a number")
            }
        }
        val statuses = schema.arr("statuses")?.map { it.asJsonObject.str("value") }.orEmpty()
        val status = body.str("status") ?: "active"
        if (statuses.isNotEmpty() && status !in statuses) return fail(422, "Unknown status '$status'")

        val decoded = body.arr("photos")?.mapIndexed { i, element ->
            val dataUrl = element.asString
            val comma = dataUrl.indexOf(',')
            val header = if (comma > 0) dataUrl.substring(0, comma) else ""
            if (!header.startsWith("data:") || !header.endsWith(";base64")) {
                return fail(422, "Photo ${i + 1} is not a base64 data URL")
            }
            val bytes = try {
                Base64.getMimeDecoder().decode(dataUrl.substring(comma + 1))
            } catch (e: IllegalArgumentException) {
                return fail(422, "Photo ${i + 1} is not valid base64")
            }
            header.removePrefix("data:").removeSuffix(";base64").ifBlank { "application/octet-stream" } to bytes
        }.orEmpty()

        val collectedAt = body.get("collected_at")?.takeIf { !it.isJsonNull }?.asLong ?: System.currentTimeMillis()
        val stored = synchronized(lock) {
            val id = nextPointId++
            val sequence = points.count { it.projectId == project.id } + 1
            val kindLabel = when (geometryType) { "line" -> "Line"; "polygon" -> "Area"; else -> "Point" }
            val point = StoredPoint(
                id = id,
                projectId = project.id,
                userId = user.id,
                name = body.str("name")?.takeIf { it.isNotBlank() } ?: "${type?.str("name") ?: kindLabel} $sequence",
                geometryType = geometryType,
                objectTypeId = objectTypeId,
                typeName = type?.str("name"),
                collectedAt = TIMESTAMP.get().format(Date(collectedAt)),
                vertexCount = if (geometryType == "point") null else vertices.size,
                lengthM = if (geometryType == "point") null else lengthM(vertices, closed = geometryType == "polygon"),
                areaM2 = if (geometryType == "polygon") areaM2(vertices) else null,
                photos = decoded.map { (contentType, bytes) ->
                    val photoId = nextPhotoId++
                    StoredPhoto(photoId, project.id, "${url}photo.php?id=$photoId", contentType, bytes)
                        .also { photos[photoId] = it }
                },
                request = body,
            )
            points += point
            point
        }
        return ok(mapOf("success" to true, "message" to "Point created", "point" to pointJson(stored)), code = 201)
    }

    // ── photo.php ────────────────────────────────────────────────────────────────────────────────
    private fun photo(request: RecordedRequest, httpUrl: HttpUrl): MockResponse {
        val user = caller(request) ?: return unauthorized(request)
        val photo = httpUrl.queryParameter("id")?.toLongOrNull()?.let { synchronized(lock) { photos[it] } }
            ?: return fail(404, "Photo not found")
        val (_, error) = access(photo.projectId, user)
        if (error != null) return error
        return MockResponse().setResponseCode(200)
            .setHeader("Content-Type", photo.contentType)
            .setBody(Buffer().write(photo.bytes))
    }

    // ── correction-sources.php is served from [directory] in handle() ───────────────────────────

    // ── bug-report.php ───────────────────────────────────────────────────────────────────────────
    private fun bugReport(request: RecordedRequest): MockResponse {
        // Reports may be sent signed out; a token that is sent must be valid.
        val user = if (request.getHeader("Authorization") == null) null else caller(request) ?: return unauthorized(request)
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()
            ?.takeIf { it.type == "multipart" }?.parameter("boundary")
            ?: return fail(400, "Expected a multipart/form-data body")
        val fields = linkedMapOf<String, String>()
        val files = mutableListOf<ReceivedFile>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                if (filename != null) {
                    files += ReceivedFile(name, filename, part.headers["Content-Type"], part.body.readByteArray())
                } else {
                    fields[name] = part.body.readUtf8()
                }
            }
        }
        if (fields["description"].orEmpty().trim().length < 10) {
            return fail(422, "Please describe the problem in at least 10 characters.")
        }
        val reference = synchronized(lock) {
            "BR-%05d".format(reports.size + 1).also {
                reports += BugReport(it, user?.id, fields, files.filter { f -> f.fieldName == "screenshots[]" })
            }
        }
        return ok(mapOf("success" to true, "message" to "Thanks, your report was received.", "reference" to reference))
    }

    // ── register.php (the page RegisterWebViewScreen opens) ──────────────────────────────────────
    private fun registerPage(request: RecordedRequest, httpUrl: HttpUrl): MockResponse =
        when (httpUrl.queryParameter("page")) {
            "register" -> when (request.method) {
                "GET" -> html(200, registerForm(emptyMap(), null))
                "POST" -> register(formBody(request))
                else -> fail(405, "Method not allowed")
            }
            "login" -> html(
                200,
                page(
                    "Sign in",
                    "<h1>Sign in</h1><p>Sign in with your email and password in the DorveRex Field app.</p>" +
                        "<p>No account yet? <a href=\"register.php?page=register\">Create one</a></p>"
                )
            )
            else -> html(404, page("Not found", "<h1>Page not found</h1>"))
        }

    private fun register(form: Map<String, String>): MockResponse {
        val first = form["first_name"].orEmpty().trim()
        val last = form["last_name"].orEmpty().trim()
        val email = form["email"].orEmpty().trim()
        val password = form["password"].orEmpty()
        val problem = when {
            first.isEmpty() || last.isEmpty() -> "Please enter your first and last name."
            !EMAIL.matches(email) -> "Please enter a valid email address."
            password.length < 8 -> "The password must have at least 8 characters."
            else -> null
        }
        if (problem != null) return html(422, registerForm(form, problem))
        val created = synchronized(lock) {
            if (accounts.any { it.email.equals(email, true) }) return@synchronized false
            accounts += StubAccount(
                id = (accounts.maxOfOrNull { it.id } ?: 0) + 1,
                firstName = first,
                otherNames = null,
                lastName = last,
                email = email,
                password = password,
                role = "user",
                organisation = form["organisation"]?.trim()?.ifEmpty { null },
                status = "active",
            )
            true
        }
        if (!created) return html(409, registerForm(form, "An account with this email already exists."))
        return html(
            200,
            page(
                "Account created",
                "<h1>Account created</h1><p>You can now sign in as ${esc(email)}.</p>" +
                    "<p><a href=\"register.php?page=login\">Sign in</a></p>" +
                    // Gson escapes <, >, & and quotes, so the email is a safe JS string literal.
                    "<script>if (window.AndroidDorveRex) { window.AndroidDorveRex.onRegisterSuccess(${gson.toJson(email)}); }</script>"
            )
        )
    }

    private fun registerForm(values: Map<String, String>, error: String?): String {
        fun input(label: String, name: String, type: String = "text") =
            "<p><label>$label<br><input type=\"$type\" name=\"$name\" value=\"${esc(if (type == "password") "" else values[name].orEmpty())}\"></label></p>"
        return page(
            "Create account",
            "<h1>Create your account</h1>" +
                (error?.let { "<p class=\"error\" style=\"color:#DC3545\">${esc(it)}</p>" } ?: "") +
                "<form method=\"post\" action=\"register.php?page=register\">" +
                input("First name", "first_name") + input("Last name", "last_name") +
                input("Organisation (optional)", "organisation") + input("Email", "email", "email") +
                input("Password (at least 8 characters)", "password", "password") +
                "<p><button type=\"submit\">Create account</button></p></form>" +
                "<p>Already have an account? <a href=\"register.php?page=login\">Sign in</a></p>"
        )
    }

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>$title</title></head>" +
            "<body>$body</body></html>"

    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    private fun formBody(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            val value = if ('=' in pair) pair.substringAfter('=') else ""
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    // ── Responses and JSON ───────────────────────────────────────────────────────────────────────
    private fun ok(body: Any, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(body))

    /** The error shape the app's `serverErrorMessage` reads: `{"success": false, "message": …}`. */
    private fun fail(code: Int, message: String): MockResponse =
        ok(mapOf("success" to false, "message" to message), code)

    private fun html(code: Int, body: String): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody(body)

    private fun jsonBody(request: RecordedRequest): JsonObject =
        JsonParser.parseString(request.body.readUtf8()).asJsonObject

    private fun readResource(name: String): JsonObject {
        val stream = StubServer::class.java.classLoader.getResourceAsStream(name)
            ?: error("$name is not on the class path (stubs/data/ is a test resource root)")
        return stream.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
    }

    private fun accountFrom(o: JsonObject) = StubAccount(
        id = o.get("id").asLong,
        firstName = o.str("first_name"),
        otherNames = o.str("other_names"),
        lastName = o.str("last_name"),
        email = o.get("email").asString,
        password = o.get("password").asString,
        role = o.str("role"),
        organisation = o.str("organisation"),
        status = o.str("status"),
    )

    private fun projectFrom(o: JsonObject) = StubProject(
        id = o.get("id").asLong,
        name = o.get("name").asString,
        description = o.str("description"),
        location = o.str("location"),
        status = o.str("status"),
        projectType = o.str("project_type"),
        objectLabel = o.str("object_label"),
        objectLabelPlural = o.str("object_label_plural"),
        members = o.getAsJsonArray("members").associate {
            it.asJsonObject.get("user_id").asLong to it.asJsonObject.get("role").asString
        },
        schema = o.getAsJsonObject("schema"),
    )

    companion object {
        /** The usual NTRIP caster port, used when start() is not given one. */
        const val DEFAULT_CASTER_PORT = 2101

        private const val EARTH_RADIUS_M = 6_371_008.8
        private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
        private val TIMESTAMP = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }

        /** Great-circle length of [lngLat] vertices; [closed] adds the last-to-first edge. */
        private fun lengthM(lngLat: List<Pair<Double, Double>>, closed: Boolean): Double {
            val edges = lngLat.zipWithNext() + if (closed && lngLat.size >= 3) listOf(lngLat.last() to lngLat.first()) else emptyList()
            return edges.sumOf { (a, b) ->
                val rad = Math.PI / 180
                val dLat = (b.second - a.second) * rad
                val dLng = (b.first - a.first) * rad
                val h = sin(dLat / 2) * sin(dLat / 2) + cos(a.second * rad) * cos(b.second * rad) * sin(dLng / 2) * sin(dLng / 2)
                2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(h)))
            }
        }

        /** Spherical area of the ring [lngLat] (open traverse). */
        private fun areaM2(lngLat: List<Pair<Double, Double>>): Double {
            if (lngLat.size < 3) return 0.0
            val rad = Math.PI / 180
            var sum = 0.0
            for (i in lngLat.indices) {
                val (lng1, lat1) = lngLat[i]
                val (lng2, lat2) = lngLat[(i + 1) % lngLat.size]
                sum += (lng2 - lng1) * rad * (2 + sin(lat1 * rad) + sin(lat2 * rad))
            }
            return abs(sum * EARTH_RADIUS_M * EARTH_RADIUS_M / 2)
        }
    }
}

private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

private fun JsonObject.arr(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray
