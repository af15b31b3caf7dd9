/*
 * Groups a URI with a username and password as one immutable value.
 */
package com.prirorel.ocl.model

import java.net.URI

data class SyncGatewayConfig(
        val uri: URI,
        val username: String,
        val password: String
)
