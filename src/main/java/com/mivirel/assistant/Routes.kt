package com.mivirel.assistant

/** PhoneServer's other page routes; null when the route is not one of them. */
internal fun PhoneServer.otherRoute(method: String, route: String, body: ByteArray): Reply? = null
