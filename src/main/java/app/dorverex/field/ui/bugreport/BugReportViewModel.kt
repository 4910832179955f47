/*
 * Holds the bug-report sheet's state in one StateFlow and moves it through open, edit, attach and
 * send. open and attachImage run on the view-model scope and pass image work to addScreenshot,
 * which encodes off the main thread and keeps the three-screenshot cap. send checks a snapshot of
 * the state, sets isSending before launching, and posts a multipart form. On success the draft is
 * cleared and sentReference is set; on failure the draft stays and an error is shown.
 */
package app.dorverex.field.ui.bugreport

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dorverex.field.BuildConfig
import app.dorverex.field.DorveRexApplication
import app.dorverex.field.data.remote.ApiService
import app.dorverex.field.data.remote.RetrofitClient
import app.dorverex.field.data.remote.serverErrorMessage
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Maximum number of screenshots attached to one report. */
const val BUG_REPORT_MAX_SCREENSHOTS = 3

/** Minimum description length. */
const val BUG_REPORT_DESC_MIN = 10

/** Maximum description length. */
const val BUG_REPORT_DESC_MAX = 5_000

/** Support contact address. */
const val BUG_REPORT_SUPPORT_EMAIL = "support@helpdesk.example"

class BugReportViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DorveRexApplication
    private val prefs = app.userPreferences
    private val api: ApiService = RetrofitClient.apiService

    private val _uiState = MutableStateFlow(BugReportUiState())
    val uiState: StateFlow<BugReportUiState> = _uiState.asStateFlow()

    /**
     * Opens the sheet for [screenName]. When a non-blank auth token is saved, the saved account
     * email is used as the reply-to address. A non-null [capture] is attached automatically.
     */
    fun open(capture: Bitmap?, screenName: String) {
        viewModelScope.launch {
            val signedIn = !prefs.authToken.first().isNullOrBlank()
            val email = if (signedIn) prefs.userEmail.first()?.takeIf { it.isNotBlank() } else null

            // A sent report starts a blank draft, while an unsent one keeps its description,
            // category, email and screenshots, so closing and reopening loses nothing.
            _uiState.update {
                (if (it.sentReference != null) BugReportUiState() else it).copy(
                    isOpen = true,
                    accountEmail = email,
                    screenName = screenName,
                    error = null,
                    notice = null,
                    sentReference = null,
                )
            }

            // Attach the captured screen, with a notice asking the reporter to check it.
            if (capture != null && _uiState.value.screenshots.size < BUG_REPORT_MAX_SCREENSHOTS) {
                // addScreenshot checks the cap again itself, so this outer check only skips the
                // encoding work when three are already attached.
                addScreenshot(
                    notice = "Screenshot of this screen attached. Please check it shows nothing you'd rather not share.",
                    produce = { encodeScreenshot(capture) },
                )
            }
        }
    }

    /**
     * Clears the messages as well as hiding the sheet; the draft fields stay for the next open.
     */
    fun close() {
        if (_uiState.value.isSending) return // never drop a report mid-flight
        _uiState.update { it.copy(isOpen = false, error = null, notice = null) }
    }

    /**
     * Input longer than BUG_REPORT_DESC_MAX is cut to its first 5,000 characters rather than
     * rejected.
     */
    fun setDescription(value: String) =
        _uiState.update { it.copy(description = value.take(BUG_REPORT_DESC_MAX), error = null) }

    fun setCategory(value: BugCategory) = _uiState.update { it.copy(category = value) }

    /**
     * Cuts the typed address to 254 characters; its format is checked only in send.
     */
    fun setEmail(value: String) =
        _uiState.update { it.copy(email = value.take(254), error = null) }

    /**
     * An index outside the list, such as -1 or a stale index after another removal, returns the
     * state unchanged.
     */
    fun removeScreenshot(index: Int) = _uiState.update {
        if (index !in it.screenshots.indices) it
        else it.copy(screenshots = it.screenshots.toMutableList().also { list -> list.removeAt(index) }, notice = null)
    }

    fun attachImage(uri: Uri) {
        viewModelScope.launch {
            // The reporter picked this image, so no "check what you share" notice is shown.
            addScreenshot(
                notice = null,
                produce = { encodeScreenshot(decodeImage(getApplication(), uri)) },
            )
        }
    }

    /** Decode + re-encode off the main thread, then append (at most three screenshots). */
    private suspend fun addScreenshot(notice: String?, produce: () -> BugScreenshot) {
        if (_uiState.value.screenshots.size >= BUG_REPORT_MAX_SCREENSHOTS) return
        _uiState.update { it.copy(isProcessingImage = true, error = null) }
        try {
            // produce runs on Dispatchers.Default, so the bitmap decode and JPEG compression do
            // not block the main thread.
            val shot = withContext(Dispatchers.Default) { produce() }
            _uiState.update {
                // The cap is checked again because another attachment may have finished while
                // produce ran; in that case the later shot is dropped with no error.
                if (it.screenshots.size >= BUG_REPORT_MAX_SCREENSHOTS) it
                else it.copy(screenshots = it.screenshots + shot, notice = notice)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: OutOfMemoryError) {
            // A very large image can exhaust memory while decoding or encoding.
            _uiState.update { it.copy(error = "That image is too large to attach.") }
        } catch (e: Exception) {
            // OutOfMemoryError is an Error, not an Exception, so it needs the separate catch
            // above; here decodeImage's IOException supplies its own text, and a null message
            // falls back to a generic one.
            _uiState.update { it.copy(error = e.message ?: "That image could not be attached.") }
        } finally {
            _uiState.update { it.copy(isProcessingImage = false) }
        }
    }

    fun send() {
        val state = _uiState.value
        // Sending is refused while an image is still being encoded, so the snapshot below cannot
        // miss a screenshot that is still in progress.
        if (state.isSending || state.isProcessingImage) return

        val description = state.description.trim()
        // Length is counted after trimming: "  crash  " becomes 5 characters and is rejected,
        // while the untrimmed text stays in the field.
        if (description.length < BUG_REPORT_DESC_MIN) {
            _uiState.update {
                it.copy(error = "Please describe the problem in a little more detail (at least 10 characters).")
            }
            return
        }

        // Signed-in reporters send no email; otherwise the optional typed address is used.
        val email = if (state.accountEmail != null) "" else state.email.trim()
        // An empty email passes and is sent as an empty field; a signed-in reporter's typed
        // address is never checked or sent.
        if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _uiState.update {
                it.copy(error = "Please enter a valid email address, or leave it blank.")
            }
            return
        }

        // Set synchronously before launching, so a second tap sees isSending and returns at the
        // guard above.
        _uiState.update { it.copy(isSending = true, error = null, notice = null) }

        // The request is built from the snapshot taken at the tap, so edits made while sending are
        // not included.
        viewModelScope.launch {
            try {
                // Refresh the base URL from the saved setting before anything else.
                prefs.serverUrl.first()?.let(RetrofitClient::updateBaseUrl)

                // Re-read the token at send time; a blank one sends no Authorization header.
                val token = prefs.authToken.first()?.takeIf { it.isNotBlank() }

                val metrics = getApplication<Application>().resources.displayMetrics
                val plain = "text/plain".toMediaType()
                val fields = mapOf(
                    "description" to description,
                    "category" to state.category.apiValue,
                    "email" to email,
                    "platform" to "android",
                    "page_title" to state.screenName,
                    "app_version" to "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                    "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
                    "os_version" to "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                    "screen" to "${metrics.widthPixels}x${metrics.heightPixels} @${metrics.density}x",
                    "language" to Locale.getDefault().toLanguageTag(),
                    "timezone" to TimeZone.getDefault().id,
                ).mapValues { (_, value) -> value.toRequestBody(plain) }

                val jpeg = "image/jpeg".toMediaType()
                // Every screenshot goes under the same field name with a 1-based file name, so
                // three shots arrive as screenshot-1.jpg to screenshot-3.jpg.
                val parts = state.screenshots.mapIndexed { index, shot ->
                    MultipartBody.Part.createFormData(
                        "screenshots[]",
                        "screenshot-${index + 1}.jpg",
                        shot.jpeg.toRequestBody(jpeg),
                    )
                }

                // The token becomes "Bearer <token>"; without one, null is passed for the header.
                val res = api.submitBugReport(token?.let { "Bearer $it" }, fields, parts)
                val body = res.body()

                // Success needs both a 2xx response and success == true in the body; a 2xx
                // response with success false or no body counts as a failure.
                if (res.isSuccessful && body?.success == true) {
                    // The typed email is kept; a missing reference becomes an empty string, which
                    // still marks the report as sent for the next open.
                    _uiState.update {
                        it.copy(
                            isSending = false,
                            description = "",
                            screenshots = emptyList(),
                            category = BugCategory.BUG,
                            sentReference = body.reference.orEmpty(),
                        )
                    }
                } else {
                    // A 2xx failure uses the body's own message when there is one; a non-2xx
                    // response is passed to serverErrorMessage with a default text.
                    val message = when {
                        res.isSuccessful -> body?.message ?: "Your report could not be sent. Please try again."
                        else -> res.serverErrorMessage("Your report could not be sent")
                    }
                    _uiState.update { it.copy(isSending = false, error = message) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // Network failures leave the draft intact; only isSending is cleared, so the
                // reporter can retry.
                _uiState.update {
                    it.copy(
                        isSending = false,
                        error = "Couldn't reach DorveRex. Check your connection and try again — your report is still here.",
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isSending = false,
                        error = "Your report could not be sent. Please try again, or email $BUG_REPORT_SUPPORT_EMAIL.",
                    )
                }
            }
        }
    }
}
