package com.renbebex.data

import org.json.JSONObject

/**
 * The text "null" is treated the same as a missing or blank value, so callers get null for all
 * three.
 */
internal fun JSONObject.optNullableString(name: String): String? {
    return optString(name).takeIf { it.isNotBlank() && it != "null" }
}
