/*
 * Plain JVM tests of the networking rules. They check serverErrorMessage on Retrofit error
 * responses, and the shared RetrofitClient.apiService against two MockWebServers. The second test
 * shows the service follows base-URL changes made after it was obtained, and how loosely it reads
 * boolean values.
 */
package app.dorverex.field.data

import app.dorverex.field.data.remote.RetrofitClient
import app.dorverex.field.data.remote.serverErrorMessage
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response

/** The rules the server calls rest on: error messages, lenient booleans, the base-URL proxy. */
class RemoteRulesTest {

    /**
     * Builds an error Response with this status and body and asks for its message with "Sync
     * failed" as the prefix.
     */
    private fun error(code: Int, body: String, type: String = "application/json") =
        Response.error<Any>(code, body.toResponseBody(type.toMediaType())).serverErrorMessage("Sync failed")

    @Test fun serverErrorMessagePrefersTheBodyThenTheStatus() {
        // A non-blank body message is returned as is, without the prefix. Otherwise
        // status-specific wording is used, with "(HTTP code)" for other statuses. A blank message
        // counts as absent, as with 502.
        assertEquals("Project not found", error(404, """{"success":false,"message":"Project not found"}"""))
        assertEquals("Sync failed: invalid email or password.", error(401, ""))
        assertEquals("Sync failed: access denied.", error(403, """{"success":false}"""))
        assertEquals("Too many attempts. Please wait a few minutes and try again.", error(429, "<html>slow down</html>", "text/html"))
        assertEquals("Sync failed: the server had a problem (HTTP 502). Please try again later.", error(502, """{"message":" "}"""))
        assertEquals("Sync failed (HTTP 404).", error(404, "not json", "text/plain"))
    }

    @Test fun liveProxyFollowsTheBaseUrlAndReadsBooleansLeniently() {
        val first = MockWebServer()
        val second = MockWebServer()
        try {
            // Obtained before any URL change; every later call follows the current base URL.
            val api = RetrofitClient.apiService
            // No trailing slash here, yet the request path below still begins /api/.
            RetrofitClient.updateBaseUrl(first.url("/api").toString())
            first.enqueue(MockResponse().setBody("""{"success": 1, "message": "Logged out"}"""))
            assertTrue(runBlocking { api.logout("Bearer a") }.body()!!.success)
            assertEquals("/api/auth.php?action=logout", first.takeRequest().path)

            RetrofitClient.updateBaseUrl(second.url("/v2/").toString())
            second.enqueue(
                MockResponse().setBody(
                    """{"success": "1", "points": [
                    {"id": 1, "geometry_repaired": true}, {"id": 2, "geometry_repaired": 2},
                    {"id": 3, "geometry_repaired": " TRUE "}, {"id": 4, "geometry_repaired": "yes"},
                    {"id": 5, "geometry_repaired": 0}, {"id": 6, "geometry_repaired": "0"},
                    {"id": 7, "geometry_repaired": {"a": [1, true]}, "name": "after"},
                    {"id": 8, "geometry_repaired": null}]}"""
                )
            )
            val body = runBlocking { api.getPoints("Bearer b", 101) }.body()!!
            assertEquals("/v2/points.php?project_id=101&limit=100", second.takeRequest().path)
            // The later call reached only the second server.
            assertEquals(1, first.requestCount)
            assertTrue(body.success)
            // true, 2 and " TRUE " read as true; "yes", 0 and "0" as false; an object or null as
            // null.
            assertEquals(listOf(true, true, true, false, false, false, null, null), body.points!!.map { it.geometryRepaired })
            // An unreadable value does not stop the rest of that element being parsed.
            assertEquals("after", body.points!![6].name)
        } finally {
            first.shutdown()
            second.shutdown()
        }
    }
}
