/*
 * Stand-in for Couchbase Lite's pull replicator, which no registry here serves: it reads a Sync
 * Gateway's _changes feed over HTTP with basic auth and stores each document under its _id.
 */
package com.couchbase.lite

import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Pulls documents by polling a Sync Gateway _changes feed over plain HTTP and saving each one
 * under its _id, where Couchbase Lite replicates over a WebSocket connection. A continuous
 * replicator polls every 500 ms. Any answer other than 200 stops it, with the HTTP status as the
 * error code.
 */
class URLEndpoint(val url: URI)

class BasicAuthenticator(val username: String, val password: CharArray)

enum class ReplicatorType { PULL }

class ReplicatorConfiguration internal constructor(
    val target: URLEndpoint,
    val collections: Set<Collection>,
    val type: ReplicatorType,
    val isContinuous: Boolean,
    val authenticator: BasicAuthenticator?
)

object ReplicatorConfigurationFactory

/**
 * This stub ignores the per-collection configurations given as map values, which the library
 * applies, such as channels and filters.
 */
fun ReplicatorConfigurationFactory.newConfig(
    target: URLEndpoint,
    collections: Map<out kotlin.collections.Collection<Collection>, Any?>,
    type: ReplicatorType,
    continuous: Boolean,
    authenticator: BasicAuthenticator?
) = ReplicatorConfiguration(target, collections.keys.flatten().toSet(), type, continuous, authenticator)

enum class ReplicatorActivityLevel { STOPPED, OFFLINE, CONNECTING, IDLE, BUSY }

/** error.code is the HTTP status for a refused request (401 for wrong credentials). */
data class ReplicatorStatus(val activityLevel: ReplicatorActivityLevel, val error: CouchbaseLiteException? = null)

class ReplicatorChange internal constructor(val status: ReplicatorStatus)

class Replicator(private val config: ReplicatorConfiguration) {
    private val listeners = CopyOnWriteArrayList<(ReplicatorChange) -> Unit>()
    private var status = ReplicatorStatus(ReplicatorActivityLevel.STOPPED)
    private var lastSequence = "0"

    @Volatile
    private var worker: Thread? = null

    fun addChangeListener(listener: (ReplicatorChange) -> Unit) {
        listeners.add(listener)
    }

    fun start(resetCheckpoint: Boolean) {
        if (resetCheckpoint) lastSequence = "0"
        val next = thread(start = false, isDaemon = true, name = "replicator") { run(Thread.currentThread()) }
        worker = next
        next.start()
    }

    fun stop() {
        worker?.interrupt()
        worker = null
    }

    private fun run(self: Thread) {
        val target = config.target.url
        val scheme = if (target.scheme == "wss") "https" else "http"
        val changes = URI(scheme, null, target.host, target.port, target.path.trimEnd('/') + "/_changes", null, null)
        setStatus(ReplicatorActivityLevel.CONNECTING)
        while (worker === self) {
            try {
                val connection = URI("$changes?include_docs=true&since=$lastSequence").toURL()
                    .openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                config.authenticator?.let {
                    val credentials = "${it.username}:${String(it.password)}".toByteArray()
                    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials))
                }
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    worker = null
                    setStatus(ReplicatorActivityLevel.STOPPED, CouchbaseLiteException("HTTP $code from $changes", code))
                    return
                }
                val feed = JsonParser.parseString(connection.inputStream.reader().use { it.readText() }).asJsonObject
                val documents = feed.getAsJsonArray("results").map { it.asJsonObject }.filter { it.has("doc") }
                    .associate { it.getAsJsonObject("doc").let { doc -> doc.get("_id").asString to doc } }
                if (documents.isNotEmpty()) {
                    setStatus(ReplicatorActivityLevel.BUSY)
                    config.collections.forEach { it.database.save(documents) }
                }
                lastSequence = feed.get("last_seq").asString
                setStatus(ReplicatorActivityLevel.IDLE)
            } catch (e: IOException) {
                setStatus(ReplicatorActivityLevel.OFFLINE, CouchbaseLiteException(e.toString()))
            }
            if (!config.isContinuous) break
            try {
                Thread.sleep(POLL_INTERVAL_MS)
            } catch (e: InterruptedException) {
                break
            }
        }
        setStatus(ReplicatorActivityLevel.STOPPED)
    }

    private fun setStatus(level: ReplicatorActivityLevel, error: CouchbaseLiteException? = null) {
        val next = ReplicatorStatus(level, error)
        if (next == status) return
        status = next
        listeners.forEach { it(ReplicatorChange(next)) }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
        const val POLL_INTERVAL_MS = 500L
    }
}
