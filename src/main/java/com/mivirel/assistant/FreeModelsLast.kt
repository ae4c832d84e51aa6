package com.mivirel.assistant

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

/** Orders model entries so that ids ending in ":free" come after the others. */
class FreeModelsLast : Comparator<JSONObject> {
    /**
     * Non-free ids map to 0 and free ids to 1, so ties keep their order in stable sorts.
     */
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ) = compareValues(
        if (a.getString("id").endsWith(":free")) 1 else 0,
        if (b.getString("id").endsWith(":free")) 1 else 0,
    )
}
