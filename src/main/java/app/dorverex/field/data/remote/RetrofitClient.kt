/*
 * Builds and caches the Retrofit ApiService for a changeable base URL, and hands out one dynamic
 * proxy that forwards every call to the service built for the current URL. updateBaseUrl
 * normalises the URL and clears the cache. The next proxied call then rebuilds Retrofit with a
 * fresh OkHttp client and a Gson that reads booleans leniently. The cache fields are guarded by
 * the object's monitor, both in currentService and in the block inside updateBaseUrl.
 */
package app.dorverex.field.data.remote

import app.dorverex.field.BuildConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /**
     * Ends with a slash, which Retrofit requires of a base URL that has a path.
     */
    private const val DEFAULT_BASE_URL = "https://cloud.example/api/"

    /**
     * Readable anywhere but written only by updateBaseUrl, which always stores it with a trailing
     * slash.
     */
    var baseUrl: String = DEFAULT_BASE_URL
        private set

    private var retrofit: Retrofit? = null
    private var realService: ApiService? = null
    /**
     * Records which baseUrl realService was built for; currentService compares the two to decide
     * whether to rebuild.
     */
    private var builtForUrl: String? = null

    // Lenient booleans: accept JSON booleans, numbers (0/1) and the string
    // forms "true"/"1".
    private val lenientBoolean = object : TypeAdapter<Boolean?>() {
        override fun write(out: JsonWriter, value: Boolean?) {
            if (value == null) out.nullValue() else out.value(value)
        }

        // For example, numbers 1 and 2 read true and 0 reads false; strings "TRUE" and " 1 " read
        // true, "yes" false; arrays or objects give null.
        override fun read(reader: JsonReader): Boolean? = when (reader.peek()) {
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NUMBER -> reader.nextInt() != 0
            JsonToken.STRING -> {
                val s = reader.nextString().trim()
                s.equals("true", true) || s == "1"
            }
            JsonToken.NULL -> {
                reader.nextNull(); null
            }
            else -> {
                // skipValue consumes the whole unexpected value, so the reader stays aligned for
                // the next field.
                reader.skipValue(); null
            }
        }
    }

    /**
     * Registering for both the primitive and boxed Boolean types applies the adapter to Boolean
     * and Boolean? properties alike.
     */
    private fun buildGson(): Gson = GsonBuilder()
        .registerTypeAdapter(Boolean::class.javaPrimitiveType, lenientBoolean)
        .registerTypeAdapter(Boolean::class.javaObjectType, lenientBoolean)
        .create()

    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            // The bug-report upload endpoint gets longer read/write timeouts.
            .addInterceptor { chain ->
                val request = chain.request()
                val timedChain = if (request.url.encodedPath.endsWith("/bug-report.php")) {
                    chain.withReadTimeout(90, TimeUnit.SECONDS)
                        .withWriteTimeout(90, TimeUnit.SECONDS)
                } else {
                    chain
                }
                timedChain.proceed(request)
            }

        // Body-level logging is added only in debug builds, and the Authorization value is
        // redacted from the log output.
        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging.redactHeader("Authorization")
            builder.addInterceptor(logging)
        }

        return builder.build()
    }

    /** The live Retrofit service, rebuilt only when [baseUrl] has changed. */
    @Synchronized
    private fun currentService(): ApiService {
        val existing = realService
        // Reuses the cached service only while it was built for the current baseUrl; the null
        // builtForUrl left by updateBaseUrl forces a rebuild.
        if (existing != null && builtForUrl == baseUrl) return existing

        // Each rebuild creates a new OkHttpClient and a new Gson instead of reusing the previous
        // ones.
        val newRetrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(buildClient())
            .addConverterFactory(GsonConverterFactory.create(buildGson()))
            .build()

        retrofit = newRetrofit
        builtForUrl = baseUrl
        realService = newRetrofit.create(ApiService::class.java)
        return realService!!
    }

    /**
     * Long-lived proxy that resolves the API base URL at call time, so a
     * service handed out earlier always targets whatever base URL is
     * configured now.
     */
    private val serviceProxy: ApiService =
        Proxy.newProxyInstance(
            ApiService::class.java.classLoader,
            arrayOf(ApiService::class.java)
        ) { _, method, args ->
            try {
                // args is null for parameterless methods, so it is spread only when present; a
                // suspend method's Continuation arrives as its last argument and is passed along
                // unchanged.
                if (args == null) method.invoke(currentService())
                else method.invoke(currentService(), *args)
            } catch (e: InvocationTargetException) {
                // Surface the real API error (e.g. an IOException) instead of
                // a reflection wrapper.
                throw e.targetException
            }
        } as ApiService

    /**
     * Always the same proxy instance, so callers can hold it once and still follow later base URL
     * changes.
     */
    val apiService: ApiService
        get() = serviceProxy

    fun updateBaseUrl(newUrl: String) {
        val normalized = if (newUrl.endsWith("/")) newUrl else "$newUrl/"
        if (normalized == baseUrl) return
        baseUrl = normalized
        // Clears the cache under the same lock that currentService holds, so the next proxied call
        // rebuilds Retrofit for the new baseUrl.
        synchronized(this) {
            retrofit = null
            realService = null
            builtForUrl = null
        }
    }
}
