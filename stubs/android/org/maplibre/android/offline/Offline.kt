// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// offline regions kept in memory per application. A region set active counts the tiles of its pyramid
// (web mercator, zoom levels inclusive) and completes them; it fetches no tile data, so its size is that
// of the style resource stored for it with putResourceWithUrl.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.geometry.LatLngBounds

private val main = Handler(Looper.getMainLooper())

class OfflineTilePyramidRegionDefinition(
    val styleURL: String?,
    val bounds: LatLngBounds?,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
) {
    /** The tiles that cover [bounds] on each zoom level from [minZoom] to [maxZoom]. */
    internal fun tiles(): Long {
        val b = bounds ?: return 0
        fun x(lon: Double, n: Double) = floor((lon + 180) / 360 * n).toLong()
        fun y(lat: Double, n: Double) = Math.toRadians(lat).let { floor((1 - ln(tan(it) + 1 / cos(it)) / PI) / 2 * n).toLong() }
        return (minZoom.toInt()..maxZoom.toInt()).sumOf { z ->
            val n = 2.0.pow(z)
            (x(b.longitudeEast, n) - x(b.longitudeWest, n) + 1) * (y(b.latitudeSouth, n) - y(b.latitudeNorth, n) + 1)
        }
    }
}

class OfflineRegionStatus(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long,
) {
    val isComplete get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError(val reason: String, private val message: String) {
    fun getMessage() = message
}

class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
) {
    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    private var state = STATE_INACTIVE
    private var observer: OfflineRegionObserver? = null
    private var completed = 0L
    private var size = 0L
    private val required get() = definition.tiles() + 1 // the style and its tiles

    private fun status() = OfflineRegionStatus(state, completed, size, required)

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        main.post { if (id in manager.regions) callback.onStatus(status()) else callback.onError("Region $id was deleted") }
    }

    /** Going active downloads on the main thread: over the tile limit the region stops there. */
    fun setDownloadState(state: Int) {
        this.state = state
        if (state != STATE_ACTIVE) return
        main.post {
            if (this.state != STATE_ACTIVE || id !in manager.regions) return@post
            if (definition.tiles() > OfflineManager.TILE_LIMIT) {
                observer?.mapboxTileCountLimitExceeded(OfflineManager.TILE_LIMIT)
                return@post
            }
            completed = required
            size = definition.styleURL?.let { manager.resources[it]?.size?.toLong() } ?: 0L
            observer?.onStatusChanged(status())
        }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        main.post { if (manager.regions.remove(id) != null) callback.onDelete() else callback.onError("Region $id was deleted") }
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}

class OfflineManager private constructor(private val context: Context) {
    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<out OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    internal val regions = LinkedHashMap<Long, OfflineRegion>()
    internal val resources = HashMap<String, ByteArray>()
    private var nextId = 1L

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        val list = regions.values.toTypedArray()
        main.post { callback.onList(list) }
    }

    fun createOfflineRegion(definition: OfflineTilePyramidRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        val r = OfflineRegion(this, nextId++, definition, metadata)
        regions[r.id] = r
        main.post { callback.onCreate(r) }
    }

    /** Stores a resource under [url], as if it had been downloaded. */
    fun putResourceWithUrl(url: String, data: ByteArray, modified: Long, expires: Long, etag: String?, mustRevalidate: Boolean) {
        resources[url] = data
    }

    companion object {
        /** The most tiles a region may have (this stand-in's own limit). */
        const val TILE_LIMIT = 5000L

        private var instance: OfflineManager? = null

        fun getInstance(context: Context): OfflineManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: OfflineManager(app).also { instance = it }
        }
    }
}
