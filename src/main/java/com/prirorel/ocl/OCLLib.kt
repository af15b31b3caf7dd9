package com.prirorel.ocl

import android.content.Context
import com.couchbase.lite.Replicator
import com.prirorel.ocl.db.CouchBaseManager
import com.prirorel.ocl.model.OCLLibMode
import com.prirorel.ocl.model.SyncGatewayConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The host app must initialize the library in order to use it.
 * To initialize, call [OCLLib].init() with the appropriate parameters before invoking any method on any service or manager.
 */

object OCLLib {
    private var _couchBaseManager: CouchBaseManager? = null
    /**
     * Reading this before init throws IllegalStateException, so every service must run after init.
     */
    val couchBaseManager: CouchBaseManager
        get() =
            _couchBaseManager
                ?: throw IllegalStateException("Initialize OCL library by invoking OCLLib.init().")

    var libMode: OCLLibMode = OCLLibMode.DEPENDENCY_MODE

    /**
     * Scope on Dispatchers.Main in which the replicator is started.
     */

    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Replicator started by [init] and stopped by [destroy].
     */
    internal var replicator: Replicator? = null

    /**
     *The synchronized annotation prevents threads from reading inconsistent couchbase manager instance (though unlikely to happen).
     */
    @Synchronized
    fun init(
        context: Context,
        syncGatewayConfig: SyncGatewayConfig,
        oclLibMode: OCLLibMode = OCLLibMode.DEPENDENCY_MODE
    ) {
        // The two-argument overload never touches libMode, so the mode has to be set here before
        // delegating.
        libMode = oclLibMode
        init(context, syncGatewayConfig)
    }

    @Synchronized
    fun init(context: Context, syncGatewayConfig: SyncGatewayConfig) {
        // Holding the application context keeps a passed-in Activity from being retained.
        _couchBaseManager = CouchBaseManager(context.applicationContext, syncGatewayConfig)
        coroutineScope.launch {
            // replicator stays null until this coroutine runs on the main thread; a destroy before
            // then stops nothing. A replicator of an earlier init is stopped first.
            replicator?.stop()
            replicator = couchBaseManager.startReplication()
        }
    }

    fun destroy() {
        // Only the scope's running launches are cancelled, so a later init starts replication again.
        coroutineScope.coroutineContext.cancelChildren()
        replicator?.stop()
    }
}
