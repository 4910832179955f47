/*
 * Drives the Collect screen by keeping one CollectUiState in a MutableStateFlow, which every
 * action replaces with an edited copy. It also exposes live fix, correction-option, receiver and
 * NTRIP flows taken from the application's position manager. When the auth token, selected project
 * or role changes, the project schema loads from the local cache and then from the server, and the
 * result passes through withValidCaptureKind, which can bring back a saved vertex draft. Points
 * come from positionManager.capture. Lines and polygons build up vertices through addVertex or a
 * track job, and each change is written to a draft file on a single-threaded IO dispatcher.
 * savePoint checks the form, builds a CollectedPointEntity, stores it, deletes the draft and
 * resets the form while keeping the project and schema.
 */
package app.dorverex.field.ui.screens.collect

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dorverex.field.DorveRexApplication
import app.dorverex.field.data.geo.FeatureGeometry
import app.dorverex.field.data.geo.GeometryKind
import app.dorverex.field.data.geo.Vertex
import app.dorverex.field.data.local.entity.CollectedPointEntity
import app.dorverex.field.data.remote.RetrofitClient
import app.dorverex.field.data.remote.dto.CorrectionSourceOption
import app.dorverex.field.data.remote.dto.ObjectTypeDto
import app.dorverex.field.data.remote.dto.StatusOptionDto
import app.dorverex.field.location.position.CaptureOutcome
import app.dorverex.field.location.position.ExternalNmeaSource
import app.dorverex.field.location.position.FixQuality
import app.dorverex.field.location.position.LiveFixStatus
import app.dorverex.field.location.position.NtripConfig
import app.dorverex.field.location.position.NtripState
import app.dorverex.field.location.position.ReceiverConnectionState
import app.dorverex.field.location.position.ReceiverDevice
import app.dorverex.field.location.position.RegionCorrectionOptions
import app.dorverex.field.location.position.formatAccuracy
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State changes only by assigning a copy to _uiState.value, so each method reads the latest state
 * and then publishes a new one; nothing mutates a state object in place.
 */
class CollectViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws unless the application class is DorveRexApplication.
     */
    private val app = application as DorveRexApplication
    private val pointsRepo = app.pointsRepository
    /**
     * Internal rather than private so that same-module code can reach it; StartTrackCollector is
     * given this whole view model in startTrack.
     */
    internal val positionManager = app.positionManager
    private val correctionDirectory = app.correctionDirectory
    private val prefs = app.userPreferences
    /**
     * Used in this class only for the project schema request in loadProjectSchema.
     */
    private val api = RetrofitClient.apiService
    /**
     * Serialises custom field values, the vertex list of a shape and the vertex draft, and parses
     * the draft back in restoreDraft.
     */
    internal val gson = Gson()

    /**
     * Internal so same-module code such as the track collector can read and replace the state
     * directly; everything else should use uiState.
     */
    internal val _uiState = MutableStateFlow(CollectUiState())
    val uiState: StateFlow<CollectUiState> = _uiState.asStateFlow()

    // Bumped when location permission is granted so the live fix flow (re)starts.
    private val liveRestart = MutableStateFlow(0)
    /**
     * Each new value of liveRestart makes flatMapLatest cancel the current
     * positionManager.liveStatus() collection and start a fresh one. The value stays null until
     * the first emission. acquireLocation and addVertex read liveStatus.value directly and pass a
     * null internal fix when nothing has been emitted.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val liveStatus: StateFlow<LiveFixStatus?> = liveRestart
        .flatMapLatest { positionManager.liveStatus() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Recomputes options whenever the live status or the correction directory changes.
     * filterNotNull drops null results, so the last real options stay visible.
     * distinctUntilChanged suppresses repeats, and the flow starts at null until a first non-null
     * result arrives.
     */
    val correctionOptions: StateFlow<RegionCorrectionOptions?> = combine(
        liveStatus,
        correctionDirectory.directory
    ) { status, directory ->
        correctionOptionsOf(status, directory)
    }.filterNotNull()
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Passed straight through from the position manager, so the UI sees the same connection and
     * NTRIP state objects this view model acts on.
     */
    val receiverState: StateFlow<ReceiverConnectionState> = positionManager.external.state
    val ntripState: StateFlow<NtripState> = positionManager.ntrip.state

    // Receivers the user has connected to before.
    val savedReceivers: StateFlow<List<ReceiverDevice>> =
        prefs.savedReceivers.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // The radio the picker is pointed at, seeded from any connection already
    // established or in progress.
    private val _selectedReceiver = MutableStateFlow(
        when (val s = positionManager.external.state.value) {
            is ReceiverConnectionState.Connected -> s.device
            is ReceiverConnectionState.Connecting -> s.device
            else -> null
        }
    )
    /**
     * Read-only view of the picker's selection; only connectReceiver, disconnectReceiver and
     * forgetReceiver change it.
     */
    val selectedReceiver = _selectedReceiver.asStateFlow()

    /**
     * Non-null exactly while a track is being recorded; startTrack uses it to refuse a second
     * collector and stopTrack nulls it after cancelling.
     */
    private var trackJob: Job? = null

    init {
        // combine emits only after all three preferences have produced a value, and that first
        // triple also triggers a load, so the schema loads when the view model is created.
        viewModelScope.launch {
            combine(
                prefs.authToken,
                prefs.selectedProjectId,
                prefs.selectedProjectRole
            ) { token, projectId, role ->
                Triple(token, projectId, role)
            }.distinctUntilChanged().collect {
                // Each distinct triple launches a new, independent load. Earlier loads are not
                // cancelled, which is why loadProjectSchema re-checks projectId after its network
                // call.
                loadProjectSchema()
            }
        }
    }

    /**
     * Public so the screen can retry after a schemaError. Each call reads the preferences afresh
     * and runs in its own coroutine.
     */
    fun loadProjectSchema() {
        viewModelScope.launch {
            // Each preference is read once with first(), so the load works from a snapshot even if
            // the preferences change while it runs.
            val projectId = prefs.selectedProjectId.first()
            val projectName = prefs.selectedProjectName.first()
            val role = prefs.selectedProjectRole.first()
            // Project identity is written before the null check. Deselecting a project therefore
            // still updates projectId, name and role, while the schema fields keep their previous
            // values.
            _uiState.value = _uiState.value.copy(
                projectId = projectId,
                projectName = projectName,
                projectRole = role
            )
            if (projectId == null) return@launch

            // Show the last-known catalogue first so Collect works offline.
            pointsRepo.getCachedSchema(projectId)?.let { cached ->
                val cachedStatuses = cached.statuses.ifEmpty { DEFAULT_STATUS_OPTIONS }
                // The cached catalogue has no capability flag here, so shape support is inferred
                // from any cached object type having a geometryType. The network path uses the
                // server's linesPolygons flag instead. The selected status is reset to the first
                // status, which falls back to the defaults when the cache stored none.
                _uiState.value = _uiState.value.copy(
                    objectTypes = cached.objectTypes,
                    customFields = cached.customFields,
                    selectedStatus = cachedStatuses.first(),
                    statuses = cachedStatuses,
                    serverSupportsShapes = cached.objectTypes.any { it.geometryType != null },
                    schemaLoaded = true
                ).withValidCaptureKind()
            }

            // Without a token the screen keeps only the cached schema: no request is sent and
            // isLoadingSchema is never set.
            val token = prefs.authToken.first() ?: return@launch
            _uiState.value = _uiState.value.copy(isLoadingSchema = true, schemaError = null)
            try {
                val schemaResponse = api.getProjectSchema("Bearer $token", projectId)
                // A reply that arrives after another project was selected is dropped.
                if (_uiState.value.projectId != projectId) return@launch

                // Success needs both a 2xx HTTP status and a body whose success is true; an HTTP
                // 200 carrying success=false takes the error branch.
                if (schemaResponse.isSuccessful && schemaResponse.body()?.success == true) {
                    val schema = schemaResponse.body()?.schema
                    val objectTypes = schema?.objectTypes.orEmpty()
                    val customFields = schema?.customFields.orEmpty()
                    // Missing or empty statuses fall back to DEFAULT_STATUS_OPTIONS, so
                    // statuses.first() below always has an element.
                    val statuses = schema?.statuses?.takeIf { it.isNotEmpty() } ?: DEFAULT_STATUS_OPTIONS
                    _uiState.value = _uiState.value.copy(
                        objectTypes = objectTypes,
                        customFields = customFields,
                        statuses = statuses,
                        selectedStatus = statuses.first(),
                        serverSupportsShapes = schema?.capabilities?.linesPolygons == true,
                        isLoadingSchema = false,
                        schemaError = null,
                        schemaLoaded = true
                    ).withValidCaptureKind()

                    // The cache is refreshed only after the state update. An exception thrown here
                    // reaches the catch below, which shows a schemaError even though the new
                    // schema is already displayed.
                    pointsRepo.cacheSchema(projectId, projectName, objectTypes, customFields, statuses)
                } else {
                    // A server-supplied message wins. Otherwise the status code picks the text,
                    // and any other code such as 500 gives "Server returned HTTP 500.".
                    val friendly = schemaResponse.body()?.message ?: when (schemaResponse.code()) {
                        401 -> "Your session has expired — sign in again on the Sync tab."
                        403 -> "You don't have access to this project."
                        404 -> "This project no longer exists."
                        else -> "Server returned HTTP ${schemaResponse.code()}."
                    }
                    // Only the loading flag and error change, so any schema already shown from the
                    // cache stays usable.
                    _uiState.value = _uiState.value.copy(
                        isLoadingSchema = false,
                        schemaError = friendly
                    )
                }
            } catch (e: Exception) {
                // A failure that arrives after the project changed is ignored. Otherwise the
                // cached schema stays and the error shows the exception message, or the
                // exception's simple class name when the message is null.
                if (_uiState.value.projectId != projectId) return@launch
                _uiState.value = _uiState.value.copy(
                    isLoadingSchema = false,
                    schemaError = e.message ?: e::class.java.simpleName
                )
            }
        }
    }

    /** Receiver permissions, surfaced for the connect screen's request launcher. */
    fun receiverPermissions(): Array<String> = ExternalNmeaSource.requiredPermissions()

    fun hasReceiverPermissions(): Boolean = positionManager.external.hasPermissions()

    fun isBluetoothAvailable(): Boolean = positionManager.external.isBluetoothAvailable

    fun isBluetoothEnabled(): Boolean = positionManager.external.isBluetoothEnabled

    /** The previously used device heads the list. */
    suspend fun pairedReceivers(): List<ReceiverDevice> {
        // Read once, so a concurrent change to the stored address does not reorder a list already
        // returned.
        val lastAddress = prefs.lastReceiverAddress.first()
        // Sorting by a Boolean descending puts true first, and the sort is stable, so paired order
        // [A, B, C] with B last used becomes [B, A, C]. When nothing matches, the order is
        // unchanged.
        return positionManager.external.pairedDevices().sortedByDescending { it.address == lastAddress }
    }

    fun connectReceiver(device: ReceiverDevice) {
        // Switching to a different receiver stops any running NTRIP corrections.
        if (_selectedReceiver.value?.address != device.address) stopNtrip()
        _selectedReceiver.value = device
        // The connection starts immediately; the two preference writes below happen afterwards in
        // a coroutine and do not delay it.
        positionManager.external.connect(device)
        viewModelScope.launch {
            prefs.saveLastReceiverAddress(device.address)
            prefs.addSavedReceiver(device)
        }
    }

    fun disconnectReceiver() {
        // The selection is cleared first, then corrections are stopped before the receiver link is
        // dropped.
        _selectedReceiver.value = null
        stopNtrip()
        positionManager.external.disconnect()
    }

    /** Remove from the saved receivers, disconnecting first if it is the selected one. */
    fun forgetReceiver(device: ReceiverDevice) {
        // Compared by address, so forgetting the receiver currently selected also disconnects it
        // and stops NTRIP.
        if (_selectedReceiver.value?.address == device.address) disconnectReceiver()
        viewModelScope.launch { prefs.removeSavedReceiver(device.address) }
    }

    /** Remembered mountpoint/username for a source — the password is never stored. */
    suspend fun savedNtripDetails(sourceId: String): Pair<String?, String?> {
        // Both values are read once and either may be null when nothing has been saved for this
        // source id.
        val mountpoint = prefs.ntripMountpoint(sourceId).first()
        val username = prefs.ntripUsername(sourceId).first()
        return mountpoint to username
    }

    /**
     * Start correcting from a chosen source. [mountpoint] and [username] are
     * remembered for this source; the password is not kept.
     */
    fun startNtrip(
        option: CorrectionSourceOption,
        mountpoint: String,
        username: String,
        password: String
    ) {
        // A source with no caster host is ignored silently: nothing starts and nothing is saved.
        val host = option.casterHost ?: return
        // Port 2101, the usual NTRIP caster port, is used when the source gives none. Mountpoint
        // and username are trimmed while the password is kept exactly as typed.
        val config = NtripConfig(
            sourceId = option.id,
            label = option.displayName,
            host = host,
            port = option.casterPort ?: 2101,
            mountpoint = mountpoint.trim(),
            username = username.trim(),
            password = password
        )
        positionManager.ntrip.start(config)
        viewModelScope.launch {
            // The trimmed values from config are saved, so what savedNtripDetails returns matches
            // what was used to connect.
            prefs.saveNtripDetails(option.id, config.mountpoint, config.username)
        }
    }

    fun stopNtrip() {
        positionManager.ntrip.stop()
    }

    fun clearError() { _uiState.value = _uiState.value.copy(errorMessage = null) }
    fun clearPermissionNeeded() { _uiState.value = _uiState.value.copy(permissionNeeded = false) }

    /** Location permission was just granted: (re)start the live fix flow. */
    fun onLocationPermissionGranted() {
        // Any new value restarts the flow, for example 0 to 1; the number itself carries no
        // meaning.
        liveRestart.value = liveRestart.value + 1
    }

    fun acquireLocation() {
        viewModelScope.launch {
            // Flags from a previous capture or save are reset before the suspend, so the UI shows
            // a clean acquiring state.
            _uiState.value = _uiState.value.copy(
                isAcquiringLocation = true,
                locationAcquired = false,
                saveSuccess = false,
                errorMessage = null
            )
            // The current live internal fix is handed to the capture.
            val currentFix = liveStatus.value?.internalFix
            // capture suspends until it yields one of three outcomes, and each branch below clears
            // isAcquiringLocation.
            when (val outcome = positionManager.capture(currentFix)) {
                is CaptureOutcome.Success -> {
                    val captured = outcome.position
                    // Every field of the captured position is copied into the form, and savePoint
                    // later writes these values into the entity for a point.
                    _uiState.value = _uiState.value.copy(
                        isAcquiringLocation = false,
                        locationAcquired = true,
                        latitude   = captured.latitude,
                        longitude  = captured.longitude,
                        accuracy   = captured.accuracyM,
                        altitude   = captured.altitude,
                        sampleCount = captured.sampleCount,
                        fixQuality = captured.fixQuality,
                        accuracyBasis = captured.accuracyBasis,
                        positionSource = captured.positionSource,
                        correctionRef = captured.correctionRef,
                        satellitesUsed = captured.satellitesUsed,
                        hdop = captured.hdop
                    )
                }
                is CaptureOutcome.PermissionDenied -> {
                    // permissionNeeded stays true until clearPermissionNeeded, letting the screen
                    // request permission and then call onLocationPermissionGranted.
                    _uiState.value = _uiState.value.copy(
                        isAcquiringLocation = false, permissionNeeded = true
                    )
                }
                is CaptureOutcome.Error -> {
                    _uiState.value = _uiState.value.copy(
                        isAcquiringLocation = false, errorMessage = outcome.message
                    )
                }
            }
        }
    }

    /**
     * Accepts null to clear the category. No geometry check happens here; savePoint rejects a
     * category meant for another kind.
     */
    fun selectObjectType(type: ObjectTypeDto?) {
        _uiState.value = _uiState.value.copy(
            selectedObjectType = type,
        )
    }

    fun selectStatus(status: StatusOptionDto) {
        _uiState.value = _uiState.value.copy(selectedStatus = status)
    }

    fun updateCustomFieldValue(fieldName: String, value: String) {
        // A blank value removes the key instead of storing it, so the required-field check and the
        // saved JSON both treat "   " as missing.
        val updated = _uiState.value.customFieldValues.toMutableMap()
        if (value.isBlank()) updated.remove(fieldName) else updated[fieldName] = value
        _uiState.value = _uiState.value.copy(customFieldValues = updated)
    }

    fun updateNotes(notes: String) {
        _uiState.value = _uiState.value.copy(notes = notes)
    }

    fun updatePhotoPath(path: String?) {
        _uiState.value = _uiState.value.copy(photoPath = path)
    }

    fun savePoint() {
        // A single snapshot is checked in order: role, vertex count, location, category kind and
        // required fields. The first failure sets errorMessage and returns before anything is
        // saved.
        val state = _uiState.value
        if (!state.canCollect) {
            _uiState.value = state.copy(errorMessage = "You have view-only access to ${state.projectName ?: "this project"}. Ask a project manager to change your role if you need to collect data.")
            return
        }
        val kind = state.captureKind
        val isShape = kind != GeometryKind.POINT
        // Shapes are checked against the kind's minVertices, and the message uses the kind's label
        // lowercased.
        if (isShape && !state.hasEnoughVertices) {
            _uiState.value = state.copy(
                errorMessage = "A ${kind.label.lowercase()} needs at least ${kind.minVertices} vertices."
            )
            return
        }
        // Only points need a captured location here; a shape takes its coordinates from its first
        // vertex.
        if (!isShape && (state.latitude == null || state.longitude == null)) {
            _uiState.value = state.copy(errorMessage = "Location not acquired yet")
            return
        }
        // The selected category must be meant for the geometry being captured.
        state.selectedObjectType?.let { type ->
            val typeKind = GeometryKind.fromWire(type.geometryType)
            // With no category selected this check is skipped. Otherwise the category's
            // geometryType must map to the current capture kind, or the save is refused with the
            // category's name.
            if (typeKind != kind) {
                _uiState.value = state.copy(
                    errorMessage = "\"${type.name}\" is for ${typeKind.label.lowercase()}s. Pick another category."
                )
                return
            }
        }
        // isRequired == true treats a null flag as optional. The first missing field in schema
        // order is the one reported.
        val missingRequired = state.customFields
            .firstOrNull { it.isRequired == true && state.customFieldValues[it.fieldName].isNullOrBlank() }
        if (missingRequired != null) {
            _uiState.value = state.copy(errorMessage = "${missingRequired.fieldLabel} is required")
            return
        }

        // The coroutine builds the record from the snapshot taken at the tap, so edits made while
        // saving are not included.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
            try {
                // An empty map saves null instead of "{}".
                val customDataJson = if (state.customFieldValues.isNotEmpty()) {
                    gson.toJson(state.customFieldValues)
                } else null

                // The 0.0 fallbacks only affect shapes that never reached finishShape, and their
                // coordinates are replaced from the first vertex below. Points arrive here with
                // both coordinates set.
                var point = CollectedPointEntity(
                    name = "",

                    latitude = state.latitude ?: 0.0,
                    longitude = state.longitude ?: 0.0,
                    accuracy = state.accuracy,
                    altitude = state.altitude,
                    fixQuality = state.fixQuality?.name,
                    accuracyBasis = state.accuracyBasis?.wire,
                    positionSource = state.positionSource?.wire,
                    correctionRef = state.correctionRef,
                    satellitesUsed = state.satellitesUsed,
                    hdop = state.hdop,
                    sampleCount = state.sampleCount,
                    objectTypeName = state.selectedObjectType?.name,
                    objectTypeId = state.selectedObjectType?.id,
                    customDataJson = customDataJson,
                    notes = state.notes.ifBlank { null },
                    photoPath = state.photoPath,
                    status = state.selectedStatus.value,
                    geometryType = kind.wire,
                )
                // For shapes the location comes from the first vertex and the whole vertex list is
                // stored as JSON. correctionRef, satellitesUsed and hdop are cleared because they
                // describe one reading, not the shape.
                if (isShape) {
                    val first = state.vertices.first()
                    // The record's own accuracy aggregates the SHAPE, not the
                    // single sample it started from — saving the first vertex's
                    // numbers would grade the whole line off one reading.
                    val summary = FeatureGeometry.summarize(state.vertices)
                    point = point.copy(
                        latitude = first.lat,
                        longitude = first.lng,
                        altitude = first.alt,
                        accuracy = summary.accuracyM,
                        fixQuality = summary.fixQuality,
                        accuracyBasis = summary.accuracyBasis,
                        positionSource = summary.positionSource,
                        correctionRef = null,
                        satellitesUsed = null,
                        hdop = null,
                        sampleCount = summary.sampleCount,
                        verticesJson = gson.toJson(state.vertices),
                    )
                }
                // The draft file is deleted only after the repository save returns. A failed save
                // leaves the draft on disk and the form intact.
                pointsRepo.savePoint(point)
                clearDraft()

                // The fresh state is built from the pre-save snapshot, so it keeps that project,
                // schema and capture settings, and saveSuccess tells the screen the save worked.
                _uiState.value = freshState(state).copy(saveSuccess = true)
            } catch (e: Exception) {
                // Only isSaving and the error change, so the user can correct the problem and tap
                // Save again with nothing lost.
                _uiState.value = _uiState.value.copy(isSaving = false, errorMessage = "Failed to save: ${e.message}")
            }
        }
    }

    /**
     * The track is stopped first so no vertex is appended after the form is cleared.
     */
    fun resetForm() {
        stopTrack()
        clearDraft()
        _uiState.value = freshState(_uiState.value)
    }

    /** A blank form that keeps the project, schema and capture settings. A shape
     *  capture preselects its category when only one fits the kind. */
    private fun freshState(state: CollectUiState): CollectUiState {
        // singleOrNull gives null for zero categories or for two or more, so a category is
        // preselected only when there is no choice to make.
        val onlyCategory = state.categoriesForKind.singleOrNull()
        // Every field not listed here returns to its CollectUiState default, including location,
        // vertices, notes, photo and custom field values.
        return CollectUiState(
            projectId = state.projectId,
            projectName = state.projectName,
            projectRole = state.projectRole,
            schemaLoaded = state.schemaLoaded,
            schemaError = state.schemaError,
            objectTypes = state.objectTypes,
            selectedObjectType = if (state.captureKind != GeometryKind.POINT) onlyCategory else null,
            customFields = state.customFields,
            statuses = state.statuses,
            selectedStatus = state.statuses.first(),
            captureKind = state.captureKind,
            trackSpacingM = state.trackSpacingM,
            vertexMaxAccuracyM = state.vertexMaxAccuracyM,
            serverSupportsShapes = state.serverSupportsShapes
        )
    }

    // ── Shape capture ─────────────────────────────────────────────────────────

    /** Where the unfinished vertex list is persisted, so it survives the app
     *  being killed mid-capture. */
    internal val draftFile get() =
        java.io.File(getApplication<Application>().filesDir, "collect_vertex_draft.json")

    /** Switch what the Collect screen captures. A running track is stopped, the
     *  previous draft is discarded and any captured location is cleared. */
    fun setCaptureKind(kind: GeometryKind) {
        val previous = _uiState.value
        // Re-selecting the current kind is a no-op, so the draft and vertices survive.
        if (kind == previous.captureKind) return
        stopTrack()
        clearDraft()
        // The sole category for the new kind wins. Otherwise the current category is kept if it
        // already fits, or else the selection becomes null. For example, two line categories and a
        // point category selected gives null.
        val objectType = previous.objectTypes
            .filter { GeometryKind.fromWire(it.geometryType) == kind }
            .singleOrNull()
            ?: previous.selectedObjectType?.takeIf {
                GeometryKind.fromWire(it.geometryType) == kind
            }
        // Only latitude, longitude and accuracy are cleared with locationAcquired here; other
        // captured fields keep their values until they are overwritten.
        _uiState.value = previous.copy(
            captureKind = kind,
            vertices = emptyList(),
            selectedObjectType = objectType,
            locationAcquired = false,
            latitude = null,
            longitude = null,
            accuracy = null,
            errorMessage = null
        )
    }

    /**
     * Stored as given with no range check; addVertex compares each new fix against it.
     */
    fun setVertexMaxAccuracy(metres: Float) {
        _uiState.value = _uiState.value.copy(vertexMaxAccuracyM = metres)
    }

    /**
     * Stored as given; the spacing is read from the state during track recording.
     */
    fun setTrackSpacing(metres: Float) {
        _uiState.value = _uiState.value.copy(trackSpacingM = metres)
    }

    /** Drop one vertex at the current location. Refuses a fix worse than the
     *  configured accuracy limit. */
    fun addVertex() {
        // Refuses overlapping adds while a capture is in flight; isAddingVertex is cleared in
        // every outcome branch below.
        if (_uiState.value.isAddingVertex) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isAddingVertex = true, errorMessage = null)
            // Uses the same capture path as acquireLocation, seeded with the latest live internal
            // fix.
            when (val outcome = positionManager.capture(liveStatus.value?.internalFix)) {
                is CaptureOutcome.Success -> {
                    val captured = outcome.position
                    val limit = _uiState.value.vertexMaxAccuracyM
                    // A null accuracy is accepted. With a limit of 2.0, a fix at 3.5 is rejected
                    // and a fix at exactly 2.0 is kept.
                    if (captured.accuracyM != null && captured.accuracyM > limit) {
                        _uiState.value = _uiState.value.copy(
                            isAddingVertex = false,
                            errorMessage = "Vertex accuracy ${formatAccuracyText(captured.accuracyM)} is " +
                                "outside your ±$limit m limit. Wait for a better fix, or raise the limit."
                        )
                    } else {
                        // appendVertex goes through setVertices, so the accepted vertex is also
                        // written to the draft file.
                        appendVertex(
                            Vertex(
                                lat = captured.latitude,
                                lng = captured.longitude,
                                alt = captured.altitude,
                                acc = captured.accuracyM,
                                fix = captured.fixQuality.name,
                                src = captured.positionSource.wire,
                                n = captured.sampleCount,
                                basis = captured.accuracyBasis?.wire
                            )
                        )
                        _uiState.value = _uiState.value.copy(isAddingVertex = false)
                    }
                }
                is CaptureOutcome.PermissionDenied ->
                    _uiState.value = _uiState.value.copy(isAddingVertex = false, permissionNeeded = true)
                is CaptureOutcome.Error ->
                    _uiState.value = _uiState.value.copy(isAddingVertex = false, errorMessage = outcome.message)
            }
        }
    }

    /** Record a vertex every [CollectUiState.trackSpacingM] metres along the walk. */
    fun startTrack() {
        // Only one track job may exist; a second call while recording does nothing.
        if (trackJob != null) return
        _uiState.value = _uiState.value.copy(isRecordingTrack = true, errorMessage = null)
        // The collection runs until stopTrack, onCleared or viewModelScope cancellation ends it,
        // handing every liveStatus value to the collector.
        trackJob = viewModelScope.launch {
            liveStatus.collect(StartTrackCollector(this@CollectViewModel))
        }
    }

    fun stopTrack() {
        // Cancelling first stops further vertices before the recording flag is cleared.
        trackJob?.cancel()
        trackJob = null
        // The flag is cleared only when set, so a stop with no track running does not emit a new
        // state.
        if (_uiState.value.isRecordingTrack) {
            _uiState.value = _uiState.value.copy(isRecordingTrack = false)
        }
    }

    fun undoVertex() {
        val current = _uiState.value.vertices
        // Undo on an empty list does nothing. Removing the last vertex leaves an empty list, which
        // makes saveDraft delete the file.
        if (current.isEmpty()) return
        setVertices(current.dropLast(1))
    }

    fun clearVertices() {
        // The track is stopped first so it cannot re-add a vertex right after the list is emptied.
        stopTrack()
        setVertices(emptyList())
    }

    /** Stop tracing and arrive at the shared form step with a draft the main
     *  Save button finalises — one save path for point, line and polygon. */
    fun finishShape() {
        val state = _uiState.value
        // Too few vertices leaves the user tracing and shows the kind's minimum.
        if (!state.hasEnoughVertices) {
            _uiState.value = state.copy(errorMessage = "Add at least ${state.captureKind.minVertices} vertices first.")
            return
        }
        stopTrack()
        // Aggregate accuracy over the whole shape so the metadata never reports
        // a perfect value copied from whichever vertex happened to come first.
        val vertices = state.vertices
        val first = vertices.first()
        val summary = FeatureGeometry.summarize(vertices)
        // Setting locationAcquired moves the screen to the form step. Altitude is not set here;
        // savePoint takes it from the first vertex.
        _uiState.value = _uiState.value.copy(
            locationAcquired = true,
            latitude = first.lat,
            longitude = first.lng,
            accuracy = summary.accuracyM,
            sampleCount = summary.sampleCount,
            fixQuality = summary.fixQuality?.let {
                // valueOf throws for a name not in FixQuality, so an unknown summary value becomes
                // null instead of crashing.
                runCatching { FixQuality.valueOf(it) }.getOrNull()
            }
        )
    }

    /** Return to tracing after the form step. */
    fun continueTracing() {
        // Only the step flag changes; vertices and the summary values from finishShape stay until
        // the shape is finished again.
        _uiState.value = _uiState.value.copy(locationAcquired = false)
    }

    /**
     * + builds a new list, so the StateFlow receives a distinct value and observers update.
     */
    internal fun appendVertex(vertex: Vertex) = setVertices(_uiState.value.vertices + vertex)

    /**
     * Every vertex change passes through here, which keeps the draft file in step with the state.
     */
    private fun setVertices(vertices: List<Vertex>) {
        _uiState.value = _uiState.value.copy(vertices = vertices)
        saveDraft()
    }

    /** Draft file writes run one at a time, off the main thread. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val draftDispatcher = Dispatchers.IO.limitedParallelism(1)

    private fun saveDraft() {
        // The state is captured on the caller's thread, so the file reflects the vertex list as it
        // was at this call.
        val state = _uiState.value
        viewModelScope.launch(draftDispatcher) {
            val file = draftFile
            // An empty list removes the file instead of writing an empty draft, so restoreDraft
            // finds nothing to bring back.
            if (state.vertices.isEmpty()) {
                file.delete()
            } else {
                // Write failures are swallowed; the draft is simply not kept and capture
                // continues.
                runCatching {
                    file.writeText(
                        gson.toJson(
                            VertexDraft(
                                kind = state.captureKind.wire,
                                projectId = state.projectId,
                                vertices = state.vertices
                            )
                        )
                    )
                }
            }
        }
    }

    private fun clearDraft() {
        // Runs on the same single-slot dispatcher as saveDraft, so it cannot overlap a pending
        // write.
        viewModelScope.launch(draftDispatcher) { runCatching { draftFile.delete() } }
    }

    /** Bring back an in-progress trace from a previous session — only for the
     *  current project, and never over a live trace. */
    private fun restoreDraft() {
        // The state checks and assignment run on Main; only the file read moves to IO.
        viewModelScope.launch(Dispatchers.Main) {
            val draft = withContext(Dispatchers.IO) {
                // A missing file or malformed JSON yields null and nothing is restored.
                runCatching { gson.fromJson(draftFile.readText(), VertexDraft::class.java) }.getOrNull()
            } ?: return@launch
            val current = _uiState.value
            val kind = GeometryKind.fromWire(draft.kind)
            // A draft from another project, or with no project, is ignored unless the current
            // projectId matches it exactly.
            if (draft.projectId != current.projectId) return@launch
            // Gson can leave a non-null Kotlin field null when the JSON omits it, hence
            // isNullOrEmpty on a non-nullable list.
            if (kind == GeometryKind.POINT || draft.vertices.isNullOrEmpty()) return@launch
            // A trace already in progress is never overwritten, and a kind the project no longer
            // offers is not restored.
            if (current.vertices.isNotEmpty() || kind !in current.availableKinds) return@launch
            // Switches to the draft's kind and preselects a category only when exactly one fits
            // it.
            _uiState.value = current.copy(
                captureKind = kind,
                vertices = draft.vertices,
                selectedObjectType = current.objectTypes
                    .filter { GeometryKind.fromWire(it.geometryType) == kind }
                    .singleOrNull(),
                errorMessage = null
            )
        }
    }

    /**
     * Falls back to point capture when the current kind is not available for the
     * project. Otherwise a saved draft is restored if nothing has been traced yet.
     */
    private fun CollectUiState.withValidCaptureKind(): CollectUiState {
        // restoreDraft is launched from inside this state builder, but its coroutine is dispatched
        // (a quick file read may not suspend), so it reads the state only after the caller has
        // assigned the returned state, and the restore checks the freshly loaded schema.
        if (captureKind in availableKinds) {
            // Only attempted while no vertices are in state, so it cannot replace an active trace.
            if (vertices.isEmpty()) restoreDraft()
            return this
        }
        // An unavailable kind falls back to POINT and drops the vertices and category; the draft
        // file itself is left on disk.
        return copy(
            captureKind = GeometryKind.POINT,
            vertices = emptyList(),
            selectedObjectType = null
        )
    }

    /**
     * Thin wrapper so the vertex error message uses the shared accuracy formatting.
     */
    private fun formatAccuracyText(m: Float): String = formatAccuracy(m)

    override fun onCleared() {
        // Stops the track collector explicitly; the coroutines launched for drafts and preferences
        // end with viewModelScope.
        trackJob?.cancel()
        super.onCleared()
    }

    /**
     * Shape of the JSON draft. kind holds the wire string that restoreDraft parses with
     * GeometryKind.fromWire, and projectId lets a restore reject drafts from other projects.
     */
    internal data class VertexDraft(
        val kind: String,
        val projectId: Long?,
        val vertices: List<Vertex>
    )
}

/** Built-in asset status vocabulary. */
val DEFAULT_STATUS_OPTIONS = listOf(
    StatusOptionDto("active", "Active", "success"),
    StatusOptionDto("inactive", "Inactive", "secondary"),
    StatusOptionDto("maintenance", "Under Maintenance", "warning"),
    StatusOptionDto("planned", "Planned", "info"),
    StatusOptionDto("decommissioned", "Decommissioned", "danger"),
)
