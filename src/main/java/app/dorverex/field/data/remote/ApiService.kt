/*
 * Declares the remote API's Retrofit endpoints as suspend functions returning raw Response
 * wrappers, so callers must check the status and read errorBody themselves. Most calls send the
 * session token in the Authorization header. Login and the correction-sources catalogue send no
 * token, and the bug report's token may be null, in which case Retrofit omits the header. Every
 * path is relative to the base URL that RetrofitClient supplies.
 */
package app.dorverex.field.data.remote

import app.dorverex.field.data.remote.dto.ApiResponse
import app.dorverex.field.data.remote.dto.BugReportResponse
import app.dorverex.field.data.remote.dto.CorrectionDirectoryResponse
import app.dorverex.field.data.remote.dto.CreatePointRequest
import app.dorverex.field.data.remote.dto.CreatePointResponse
import app.dorverex.field.data.remote.dto.LoginRequest
import app.dorverex.field.data.remote.dto.LoginResponse
import app.dorverex.field.data.remote.dto.PointsListResponse
import app.dorverex.field.data.remote.dto.ProjectsResponse
import app.dorverex.field.data.remote.dto.SchemaResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

interface ApiService {

    /**
     * The action is fixed in the path string, so login and logout share auth.php and differ only
     * by that query; body() is parsed as LoginResponse only for 2xx responses.
     */
    @POST("auth.php?action=login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("auth.php?action=logout")
    suspend fun logout(@Header("Authorization") token: String): Response<ApiResponse>

    @GET("projects.php")
    suspend fun getProjects(@Header("Authorization") token: String): Response<ProjectsResponse>

    /** Catalogue of correction info sources (unauthenticated). */
    @GET("correction-sources.php")
    suspend fun getCorrectionSources(): Response<CorrectionDirectoryResponse>

    /**
     * limit defaults to 100 when omitted, giving a request such as
     * points.php?project_id=7&limit=100.
     */
    @GET("points.php")
    suspend fun getPoints(
        @Header("Authorization") token: String,
        @Query("project_id") projectId: Long,
        @Query("limit") limit: Int = 100
    ): Response<PointsListResponse>

    /**
     * Same path as getPoints; the request differs only by the schema query parameter (default 1)
     * in place of limit, and the body is parsed as SchemaResponse.
     */
    @GET("points.php")
    suspend fun getProjectSchema(
        @Header("Authorization") token: String,
        @Query("project_id") projectId: Long,
        @Query("schema") schema: Int = 1
    ): Response<SchemaResponse>

    /**
     * The request object is serialized to the JSON body by the Gson converter configured in
     * RetrofitClient.
     */
    @POST("points.php")
    suspend fun createPoint(
        @Header("Authorization") token: String,
        @Body request: CreatePointRequest
    ): Response<CreatePointResponse>

    /**
     * Sends a bug report. Text fields travel as plain form parts; screenshots
     * travel as file parts.
     */
    @Multipart
    @POST("bug-report.php")
    suspend fun submitBugReport(
        @Header("Authorization") token: String?,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part screenshots: List<@JvmSuppressWildcards MultipartBody.Part>
    ): Response<BugReportResponse>
}
