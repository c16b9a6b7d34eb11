package net.midevio.kit.core

import kotlinx.serialization.json.Json

private val kitJsonValue = Json {
    ignoreUnknownKeys = true
    explicitNulls = false      // omit nulls
    // Defaulted fields, such as ClientReport's empty strings, are still written.
    encodeDefaults = true
}

/** One shared [Json]. */
val kitJson: Json get() = kitJsonValue

/** Alias for [kitJson]. */
val json: Json get() = kitJsonValue
