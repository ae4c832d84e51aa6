package com.mivirel.assistant

/**
 * The address to use for an outside host. When the system property `orlon.net` is set (a
 * stand-in network for tests and local runs), `https://HOST/PATH?QUERY` becomes
 * `ORLON_NET/HOST/PATH?QUERY`; when it is unset, as on a phone, the URL is returned unchanged.
 */
fun outsideUrl(url: String): String {
    val net = System.getProperty("orlon.net")?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return url
    if (!url.startsWith("https://")) return url
    return net + "/" + url.removePrefix("https://")
}
