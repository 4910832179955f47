/*
 * Builds the process-wide components once in onCreate and exposes them as read-only lateinit
 * properties, so other code may read them only after onCreate has run. A coroutine scope with a
 * supervisor job on the default dispatcher runs two background jobs. One applies the saved server
 * URL and then refreshes the correction-source directory. The other mirrors the auth-token flow
 * into a volatile field. Coil takes its image loader from this class, and that loader's OkHttp
 * interceptor reads the field synchronously, adding a bearer header only when a request's host
 * matches the current API base URL's host.
 */
package app.dorverex.field

import android.app.Application
import app.dorverex.field.data.local.AppDatabase
import app.dorverex.field.data.preferences.UserPreferences
import app.dorverex.field.data.remote.RetrofitClient
import app.dorverex.field.data.repository.AuthRepository
import app.dorverex.field.data.repository.PointsRepository
import app.dorverex.field.location.LocationHelper
import app.dorverex.field.location.position.CorrectionSourceDirectory
import app.dorverex.field.location.position.PositionManager
import coil.ImageLoader
import coil.ImageLoaderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

class DorveRexApplication : Application(), ImageLoaderFactory {

    /**
     * Reading any of these lateinit properties before onCreate assigns them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: AppDatabase
        private set

    lateinit var userPreferences: UserPreferences
        private set

    lateinit var locationHelper: LocationHelper
        private set

    lateinit var positionManager: PositionManager
        private set

    lateinit var pointsRepository: PointsRepository
        private set

    lateinit var authRepository: AuthRepository
        private set

    lateinit var correctionDirectory: CorrectionSourceDirectory
        private set

    // Coil 인터셉터가 동기로 읽는 인증 토큰 캐시.
    @Volatile
    private var authToken: String? = null

    // 앱 프로세스 수명과 같은 코루틴 스코프
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()

        // 수동 DI 컨테이너 — 컴포넌트는 여기서 1회 생성, 앱 전반이 공유
        database = AppDatabase.getInstance(this)
        userPreferences = UserPreferences(this)
        locationHelper = LocationHelper(this)
        // One API instance is shared by the points and auth repositories and the correction
        // directory.
        val api = RetrofitClient.apiService
        pointsRepository = PointsRepository(
            dao = database.collectedPointDao(),
            schemaDao = database.projectSchemaDao(),
            api = api,
            context = applicationContext
        )
        authRepository = AuthRepository(api, userPreferences)
        positionManager = PositionManager(
            context = this,
            locationHelper = locationHelper,
            appScope = appScope
        )

        // 보정 소스 목록을 백그라운드에서 갱신한다.
        correctionDirectory = CorrectionSourceDirectory(
            api = api,
            prefs = userPreferences
        )
        // serverUrl.first() reads only the currently stored value; when it is null, updateBaseUrl
        // is skipped and the refresh goes to whatever base URL RetrofitClient already holds.
        appScope.launch {
            // The saved server URL is applied first, so the refresh goes to the configured server.
            userPreferences.serverUrl.first()?.let(RetrofitClient::updateBaseUrl)
            correctionDirectory.refresh()
        }

        // 인증 토큰을 메모리에 캐시 — Coil 인터셉터는 동기로 붙어야 한다
        appScope.launch {
            // collectLatest overwrites the cache on every emission, so a later null emission
            // clears it and images stop getting the header; until the first emission the cache is
            // null and no header is added.
            userPreferences.authToken.collectLatest { authToken = it }
        }
    }

    // DorveRex 가 아닌 호스트 요청에는 토큰을 붙이지 않는다 — 토큰이 외부
    // 서비스로 유출되는 것을 막는다.
    override fun newImageLoader(): ImageLoader {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                val token = authToken
                // The host is read on every request rather than captured when the loader is built;
                // if the base URL does not parse, the host is null and no header is attached.
                val dorverexHost = RetrofitClient.baseUrl.toHttpUrlOrNull()?.host
                // All three must hold; for example, with a token cached, an image on a different
                // host goes out unchanged.
                val finalRequest = if (token != null && dorverexHost != null && request.url.host == dorverexHost) {
                    request.newBuilder()
                        .header("Authorization", "Bearer $token")
                        .build()
                } else {
                    request
                }
                chain.proceed(finalRequest)
            }
            .build()

        return ImageLoader.Builder(this)
            .okHttpClient(client)
            .crossfade(true)
            .build()
    }
}
