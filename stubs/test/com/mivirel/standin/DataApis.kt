// Placeholder for the stand-in of LiveCards' public data APIs (helper "cards" replaces it):
// answers nothing yet, so every data-API path gets the network stand-in's 404.
package com.mivirel.standin

object DataApis {
    /** Status and body for a data-API request, or null when the host/path is not one of theirs. */
    fun answer(host: String, path: String, query: String): Pair<Int, String>? = null
}
