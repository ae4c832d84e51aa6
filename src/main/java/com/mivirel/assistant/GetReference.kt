/*
 * Exposes a PhoneServer as a plain string function that forwards each query to its get.
 */
package com.mivirel.assistant

internal class GetReference(private val server: PhoneServer) : (String) -> String { override fun invoke(query: String): String = server.get(query) }
