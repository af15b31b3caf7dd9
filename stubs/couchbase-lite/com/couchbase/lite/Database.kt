/*
 * Stand-in for Couchbase Lite's database and query API, which no registry here serves: a local
 * document store kept in one JSON file, and queries of the shape
 * SELECT * FROM _ AS <alias> WHERE <property>=<"string" or $parameter> [AND ...].
 */
package com.couchbase.lite

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Keeps a database's documents in one JSON file, and every Database opened on the same file shares
 * one map of them; Couchbase Lite instead stores a database in SQLite under a .cblite2 directory.
 * Queries accept only SELECT * FROM _ AS alias WHERE property = "string" or $parameter, joined by
 * AND, and match only string values, where the library's SQL++ handles far more.
 */
class CouchbaseLiteException(message: String, val code: Int = 0) : Exception(message)

class DatabaseConfiguration(val directory: File)

object DatabaseConfigurationFactory

fun DatabaseConfigurationFactory.newConfig(): DatabaseConfiguration =
    DatabaseConfiguration(CouchbaseLite.directory)

/** The default collection of a database: the replicator stores pulled documents into it. */
class Collection internal constructor(internal val database: Database)

class Database(name: String, config: DatabaseConfiguration) {
    private val file = File(config.directory, "$name.cblite2.json").canonicalFile

    // Databases opened on the same file share one map of document id to body.
    private val documents = synchronized(openFiles) {
        openFiles.getOrPut(file) {
            if (!file.exists()) mutableMapOf()
            else JsonParser.parseString(file.readText()).asJsonObject.entrySet()
                .associateTo(mutableMapOf()) { it.key to it.value.asJsonObject }
        }
    }

    val collections: Set<Collection> = setOf(Collection(this))

    fun createQuery(query: String): Query = Query(this, query)

    internal fun save(docs: Map<String, JsonObject>) = synchronized(documents) {
        documents.putAll(docs)
        val json = JsonObject()
        documents.forEach { (id, doc) -> json.add(id, doc) }
        file.writeText(json.toString())
    }

    internal fun allDocuments(): List<JsonObject> = synchronized(documents) { documents.values.toList() }

    private companion object {
        val openFiles = HashMap<File, MutableMap<String, JsonObject>>()
    }
}

class Parameters {
    internal val values = HashMap<String, String>()

    fun setString(name: String, value: String): Parameters {
        values[name] = value
        return this
    }
}

class Query internal constructor(private val database: Database, statement: String) {
    var parameters: Parameters? = null
    private val alias: String
    private val conditions: List<MatchResult>

    init {
        val select = SELECT.matchEntire(statement.trim())
            ?: throw CouchbaseLiteException("Unsupported query: $statement")
        alias = select.groupValues[1]
        conditions = select.groupValues[2].split(AND).map {
            CONDITION.matchEntire(it.trim()) ?: throw CouchbaseLiteException("Unsupported condition: $it")
        }
    }

    fun execute(): ResultSet {
        val values = parameters?.values.orEmpty()
        return ResultSet(database.allDocuments().filter { doc ->
            conditions.all { condition ->
                val (property, literal, parameter) = condition.destructured
                val expected = if (parameter.isEmpty()) literal else values[parameter]
                val actual = doc.get(property)
                actual != null && actual.isJsonPrimitive && actual.asJsonPrimitive.isString && actual.asString == expected
            }
        }.map { Result(alias, it) })
    }

    private companion object {
        val SELECT = Regex("SELECT \\* FROM _ AS (\\w+) WHERE (.+)", RegexOption.IGNORE_CASE)
        val AND = Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)
        val CONDITION = Regex("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|\\$(\\w+))")
    }
}

class ResultSet internal constructor(private val results: List<Result>) {
    fun allResults(): List<Result> = results
}

class Result internal constructor(private val alias: String, private val document: JsonObject) {
    fun toJSON(): String = JsonObject().apply { add(alias, document) }.toString()
}
