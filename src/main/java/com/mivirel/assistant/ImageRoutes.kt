package com.mivirel.assistant

/** The image routes of PhoneServer; null when the route is not one of them. */
internal fun PhoneServer.imageRoute(method: String, route: String, body: ByteArray): Reply? = null
