package net.midevio.kit.core

import kotlinx.serialization.json.Json

/** The JSON configuration HTTP bodies are parsed and decoded with. */
val json: Json
    get() = kitJson
