/*
 * Opens one local Couchbase Lite database, looks up a single Campaign or Vertical document by a
 * key field, and runs a continuous pull replication from a Sync Gateway using the supplied
 * credentials. The constructor initializes the library and opens the database, and every later
 * query and the replicator share that one Database. Lookups and replicator setup run on the IO
 * dispatcher and must be called from a coroutine.
 */
package com.prirorel.ocl.db

import android.content.Context

import com.couchbase.lite.BasicAuthenticator
import com.couchbase.lite.CouchbaseLite
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfigurationFactory
import com.couchbase.lite.Parameters
import com.couchbase.lite.Replicator
import com.couchbase.lite.ReplicatorConfigurationFactory
import com.couchbase.lite.URLEndpoint
import com.couchbase.lite.ReplicatorType
import com.couchbase.lite.newConfig
import com.google.gson.Gson
import com.prirorel.ocl.model.Campaign
import com.prirorel.ocl.model.CampaignDao
import com.prirorel.ocl.model.SyncGatewayConfig
import com.prirorel.ocl.model.Vertical
import com.prirorel.ocl.model.VerticalDao

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CouchBaseManager(context: Context, private val syncGatewayConfig: SyncGatewayConfig) {
    private val database: Database

    companion object {
        const val DATABASE_NAME = "ocl-db"
    }

    init {
        // CouchbaseLite.init must run before any Database is constructed, so it has to come before
        // the next line.
        CouchbaseLite.init(context)
        database = Database(DATABASE_NAME, DatabaseConfigurationFactory.newConfig())
    }

    suspend fun getCampaignByGuid(campaignGuid: String): Campaign? {
        return withContext(Dispatchers.IO) {
            // SELECT * with the alias item wraps each matching document under an item key. That is
            // why the row JSON is parsed into CampaignDao and then unwrapped through .item.
            val query =
                database.createQuery("SELECT * FROM _ AS item WHERE docType=\"Campaign\" AND campaignGuid=\$campaignGuid")
            query.parameters = Parameters().setString("campaignGuid", campaignGuid)
            // If several documents match, only the first row is used; an empty result yields null.
            val results = query.execute().allResults()

            if (results.isEmpty()) {
                null
            } else {
                Gson().fromJson(results[0].toJSON(), CampaignDao::class.java).item
            }
        }
    }

    suspend fun getVerticalByVerticalCode(verticalCode: String): Vertical? {
        return withContext(Dispatchers.IO) {
            val query =
                database.createQuery("SELECT * FROM _ AS item WHERE docType=\"Vertical\" AND verticalCode=\$verticalCode")
            query.parameters = Parameters().setString("verticalCode", verticalCode)
            val results = query.execute().allResults()

            if (results.isEmpty()) {
                null
            } else {
                Gson().fromJson(results[0].toJSON(), VerticalDao::class.java).item
            }
        }
    }

    suspend fun startReplication(): Replicator {
        return withContext(Dispatchers.IO) {
            // The replicator is pull-only, so local changes are never pushed. Being continuous, it
            // keeps listening after catching up.
            val config = ReplicatorConfigurationFactory.newConfig(
                target = URLEndpoint(syncGatewayConfig.uri),
                collections = mapOf(database.collections to null),
                type = ReplicatorType.PULL,
                continuous = true,
                authenticator = BasicAuthenticator(syncGatewayConfig.username, syncGatewayConfig.password.toCharArray())
            )

            val replicator = Replicator(config)
            // The listener only prints each status change and any error code to standard output;
            // it never stops or restarts the replicator.
            replicator.addChangeListener { change ->
                println("**** ${change.status}")
                change.status.error?.let { error ->
                    println("**** Error code ::  ${error.code}$error")
                }
            }
            // Passing true resets the checkpoint, so each start pulls changes again from the
            // beginning instead of resuming.
            replicator.start(true)
            replicator
        }
    }
}
