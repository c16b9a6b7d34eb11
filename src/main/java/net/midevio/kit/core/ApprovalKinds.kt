package net.midevio.kit.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Event kinds that get a one-off Approve/Deny prompt per send instead of a
 * standing signer grant.
 */
val APPROVAL_SIGN_KINDS: List<Int> = listOf(30078)

/**
 * Whether signing [unsignedEventJson] (the kit signer wire form,
 * `{created_at, kind, tags, content}`) is an approval-kind send. Returns true
 * when the kind can't be determined (fail safe = prompt).
 */
fun isApprovalKindEvent(unsignedEventJson: String): Boolean {
    // Malformed JSON, a non-object, a missing kind or a non-integer kind all end up as null here,
    // and null means a prompt.
    val kind = runCatching {
        val event = Json.parseToJsonElement(unsignedEventJson) as? JsonObject
        (event?.get("kind") as? JsonPrimitive)?.content?.toIntOrNull()
    }.getOrNull()
    // Can't determine → treat as approval (prompt is the safer default).
    return kind == null || kind in APPROVAL_SIGN_KINDS
}
