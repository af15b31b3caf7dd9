package com.prirorel.ocl

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.prirorel.ocl.model.OCLLibMode
import com.prirorel.ocl.model.SyncGatewayConfig
import com.prirorel.ocl.ui.OCLActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.zip.GZIPInputStream

/** Runs the Sync Gateway stand-in on the sample documents and plays the host app's part. */
object TestHost {
    const val USERNAME = "ocl-user"
    const val PASSWORD = "ocl-password"
    const val MUSEUM_GUID = "586448e6-f3bb-48f2-822e-2492e3816ae1"
    const val MUSEUM_INPUT = """{"campaignGuid":"$MUSEUM_GUID","time":1700000000,"location":"52.3702,4.8952",
        "userDefinedData":[{"k":"ticket","v":"A-17","o":false},{"k":"visitors","v":"2","t":"int","o":false}]}"""

    private val port: Int by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val gateway = ProcessBuilder(java, "stubs/sync-gateway/SyncGateway.java", "$port", USERNAME, PASSWORD,
            "stubs/sync-gateway/sample-docs.json").inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { gateway.destroy() })
        waitUntil(60) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        port
    }

    fun init(mode: OCLLibMode = OCLLibMode.DEPENDENCY_MODE, password: String = PASSWORD) =
        OCLLib.init(RuntimeEnvironment.getApplication(),
            SyncGatewayConfig(URI("ws://127.0.0.1:$port/ocl"), USERNAME, password), mode)

    /** init, then waits until the replicator runs and the sample's last document has arrived. */
    fun initAndSync(mode: OCLLibMode = OCLLibMode.DEPENDENCY_MODE) {
        init(mode)
        waitUntil { OCLLib.replicator != null && vertical("EVT") != null }
    }

    fun vertical(code: String) = runBlocking { OCLLib.couchBaseManager.getVerticalByVerticalCode(code) }

    fun open(inputJson: String?): OCLActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), OCLActivity::class.java)
        inputJson?.let { intent.putExtra("input_json", it) }
        return Robolectric.buildActivity(OCLActivity::class.java, intent).setup().get()
    }

    /** The JSON in an OCL URL's d parameter: base64 of the gzipped JSON, ending at the NUL. */
    fun payload(oclUrl: String): JSONObject {
        val d = oclUrl.substringAfter("&d=").substringBefore(Character.MIN_VALUE)
        return JSONObject(GZIPInputStream(Base64.getDecoder().decode(d).inputStream()).reader().readText())
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
